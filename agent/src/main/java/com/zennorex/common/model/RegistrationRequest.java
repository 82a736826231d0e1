/*
 * Bean that registers an agent instance. It carries identity, environment, version, a list of
 * route ids and a free-form capability map. Null fields are left out of its JSON.
 */
package com.zennorex.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * Body of POST /api/v1/agents/register.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegistrationRequest {

    private String instanceId;
    private String applicationId;
    private String environmentId;
    private String version;
    /**
     * Kept by reference, not copied, so changes to the caller's list alter the request until it is
     * serialised.
     */
    private List<String> routeIds;
    /**
     * The values are typed Object, so nested maps, lists, numbers and booleans serialise as their
     * own JSON kinds.
     */
    private Map<String, Object> capabilities;

    public RegistrationRequest() {}

    /**
     * Stores all six arguments as given, without copying the list or the map.
     */
    public RegistrationRequest(String instanceId, String applicationId, String environmentId,
                               String version, List<String> routeIds, Map<String, Object> capabilities) {
        this.instanceId = instanceId;
        this.applicationId = applicationId;
        this.environmentId = environmentId;
        this.version = version;
        this.routeIds = routeIds;
        this.capabilities = capabilities;
    }

    public String getInstanceId() { return instanceId; }
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

    public String getApplicationId() { return applicationId; }
    public void setApplicationId(String applicationId) { this.applicationId = applicationId; }

    public String getEnvironmentId() { return environmentId; }
    public void setEnvironmentId(String environmentId) { this.environmentId = environmentId; }

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    public List<String> getRouteIds() { return routeIds; }
    public void setRouteIds(List<String> routeIds) { this.routeIds = routeIds; }

    public Map<String, Object> getCapabilities() { return capabilities; }
    public void setCapabilities(Map<String, Object> capabilities) { this.capabilities = capabilities; }
}
