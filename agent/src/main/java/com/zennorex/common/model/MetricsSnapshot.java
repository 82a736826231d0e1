/*
 * Bean for a single named metric reading, with its instance, collection time and string tags. Null
 * fields are left out of its JSON. metricValue is a primitive, so it is always written.
 */
package com.zennorex.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.Map;

/**
 * One metric value of one collection round, tagged like "routeId" or "area".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetricsSnapshot {

    private String instanceId;
    private Instant collectedAt;
    private String metricName;
    /**
     * A primitive double, so it is never null. It is 0.0 when the JSON omits it.
     */
    private double metricValue;
    /**
     * Kept by reference. A null map means no tags and is omitted from the JSON.
     */
    private Map<String, String> tags;

    public MetricsSnapshot() {}

    /**
     * Stores every argument as given; it copies nothing and checks nothing.
     */
    public MetricsSnapshot(String instanceId, Instant collectedAt, String metricName,
                           double metricValue, Map<String, String> tags) {
        this.instanceId = instanceId;
        this.collectedAt = collectedAt;
        this.metricName = metricName;
        this.metricValue = metricValue;
        this.tags = tags;
    }

    public String getInstanceId() { return instanceId; }
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

    public Instant getCollectedAt() { return collectedAt; }
    public void setCollectedAt(Instant collectedAt) { this.collectedAt = collectedAt; }

    public String getMetricName() { return metricName; }
    public void setMetricName(String metricName) { this.metricName = metricName; }

    public double getMetricValue() { return metricValue; }
    public void setMetricValue(double metricValue) { this.metricValue = metricValue; }

    public Map<String, String> getTags() { return tags; }
    public void setTags(Map<String, String> tags) { this.tags = tags; }
}
