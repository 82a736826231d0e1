/*
 * Bean for one named event with a string-to-string detail map. A null type or null details are
 * left out of its JSON.
 */
package com.zennorex.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * A lifecycle event of the agent or of the application's routes, such as AGENT_STARTED or
 * ROUTE_STOPPED, with string details.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AgentEvent {

    private String type;
    private Map<String, String> details;

    public AgentEvent() {}

    /**
     * Keeps the given map by reference, without copying it, so later changes to that map show up
     * in this event.
     */
    public AgentEvent(String type, Map<String, String> details) {
        this.type = type;
        this.details = details;
    }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public Map<String, String> getDetails() { return details; }
    public void setDetails(Map<String, String> details) { this.details = details; }
}
