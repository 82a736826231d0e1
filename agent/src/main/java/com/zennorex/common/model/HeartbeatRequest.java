/*
 * Carries a heartbeat's route states as string pairs, capability values of any type and an
 * environment id. Under NON_NULL, Jackson drops whichever of these is null.
 */
package com.zennorex.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class HeartbeatRequest {

    private Map<String, String> routeStates;
    private Map<String, Object> capabilities;
    private String environmentId;

    public HeartbeatRequest() {}

    /**
     * Keeps the passed maps by reference without copying, so later changes to them appear in what
     * is serialized.
     */
    public HeartbeatRequest(Map<String, String> routeStates, Map<String, Object> capabilities, String environmentId) {
        this.routeStates = routeStates;
        this.capabilities = capabilities;
        this.environmentId = environmentId;
    }

    public Map<String, String> getRouteStates() { return routeStates; }
    public void setRouteStates(Map<String, String> routeStates) { this.routeStates = routeStates; }
    public Map<String, Object> getCapabilities() { return capabilities; }
    public void setCapabilities(Map<String, Object> capabilities) { this.capabilities = capabilities; }
    public String getEnvironmentId() { return environmentId; }
    public void setEnvironmentId(String environmentId) { this.environmentId = environmentId; }
}
