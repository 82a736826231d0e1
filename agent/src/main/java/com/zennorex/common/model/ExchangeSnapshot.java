/*
 * Bean holding an exchange's body, headers and properties as strings. Any part that is null is
 * left out of its JSON.
 */
package com.zennorex.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * Payload of an exchange at one point: body (possibly truncated), headers and properties with
 * sensitive values masked.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExchangeSnapshot {

    private String body;
    private Map<String, String> headers;
    private Map<String, String> properties;

    public ExchangeSnapshot() {}

    /**
     * Only stores the given values. This constructor masks and truncates nothing.
     */
    public ExchangeSnapshot(String body, Map<String, String> headers, Map<String, String> properties) {
        this.body = body;
        this.headers = headers;
        this.properties = properties;
    }

    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }

    public Map<String, String> getHeaders() { return headers; }
    public void setHeaders(Map<String, String> headers) { this.headers = headers; }

    public Map<String, String> getProperties() { return properties; }
    public void setProperties(Map<String, String> properties) { this.properties = properties; }
}
