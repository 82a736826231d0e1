/*
 * Holds one application's settings as a mutable bean that Jackson reads and writes. Under
 * NON_NULL, any reference field left unset is omitted from the JSON, while the primitive fields
 * are always written. Partial objects are built with the no-arg constructor plus setters, and the
 * nine-argument constructor fills only the first group of fields. Collections are stored and
 * returned by reference and are never copied.
 */
package com.zennorex.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Per-application configuration.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApplicationConfig {

    private String application;
    /**
     * A primitive, so an unset version reads as 0 and is still serialized, unlike the reference
     * fields.
     */
    private int version;
    private Instant updatedAt;
    private String engineLevel;
    private String payloadCaptureMode;
    /**
     * Defaults to true for objects built with the no-arg constructor, so JSON that lacks this
     * field leaves metrics on.
     */
    private boolean metricsEnabled = true;
    /**
     * Defaults to 1.0 under the same rule; the nine-argument constructor overwrites both defaults
     * with its arguments.
     */
    private double samplingRate = 1.0;
    private Map<String, String> tracedProcessors;
    private String applicationLogLevel;
    private List<TapDefinition> taps;
    /**
     * Kept apart from version and, like it, reads as 0 when never set.
     */
    private int tapVersion;
    private Map<String, Boolean> routeRecording;
    /**
     * Boxed so it can be null: an unset value is left out of the JSON instead of being sent as
     * false.
     */
    private Boolean compressSuccess;
    private String agentLogLevel;
    private Map<String, Double> routeSamplingRates;
    private List<String> sensitiveKeys;

    public ApplicationConfig() {}

    /**
     * Leaves taps, routeRecording, compressSuccess, agentLogLevel, routeSamplingRates and
     * sensitiveKeys null and tapVersion 0, so those must be filled through setters afterwards.
     */
    public ApplicationConfig(String application, int version, Instant updatedAt,
                             String engineLevel, String payloadCaptureMode,
                             boolean metricsEnabled, double samplingRate,
                             Map<String, String> tracedProcessors,
                             String applicationLogLevel) {
        this.application = application;
        this.version = version;
        this.updatedAt = updatedAt;
        this.engineLevel = engineLevel;
        this.payloadCaptureMode = payloadCaptureMode;
        this.metricsEnabled = metricsEnabled;
        this.samplingRate = samplingRate;
        this.tracedProcessors = tracedProcessors;
        this.applicationLogLevel = applicationLogLevel;
    }

    public String getApplication() { return application; }
    public void setApplication(String application) { this.application = application; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public Instant getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Instant updatedAt) { this.updatedAt = updatedAt; }

    public String getEngineLevel() { return engineLevel; }
    public void setEngineLevel(String engineLevel) { this.engineLevel = engineLevel; }

    public String getPayloadCaptureMode() { return payloadCaptureMode; }
    public void setPayloadCaptureMode(String payloadCaptureMode) { this.payloadCaptureMode = payloadCaptureMode; }

    public boolean isMetricsEnabled() { return metricsEnabled; }
    public void setMetricsEnabled(boolean metricsEnabled) { this.metricsEnabled = metricsEnabled; }

    public double getSamplingRate() { return samplingRate; }
    public void setSamplingRate(double samplingRate) { this.samplingRate = samplingRate; }

    public Map<String, String> getTracedProcessors() { return tracedProcessors; }
    /**
     * Stores the caller's map itself, so later changes by the caller show through
     * getTracedProcessors; the other collection setters behave the same way.
     */
    public void setTracedProcessors(Map<String, String> tracedProcessors) { this.tracedProcessors = tracedProcessors; }

    public String getApplicationLogLevel() { return applicationLogLevel; }
    public void setApplicationLogLevel(String applicationLogLevel) { this.applicationLogLevel = applicationLogLevel; }

    public List<TapDefinition> getTaps() { return taps; }
    public void setTaps(List<TapDefinition> taps) { this.taps = taps; }

    public int getTapVersion() { return tapVersion; }
    public void setTapVersion(int tapVersion) { this.tapVersion = tapVersion; }

    public Map<String, Boolean> getRouteRecording() { return routeRecording; }
    public void setRouteRecording(Map<String, Boolean> routeRecording) { this.routeRecording = routeRecording; }

    public Boolean getCompressSuccess() { return compressSuccess; }
    public void setCompressSuccess(Boolean compressSuccess) { this.compressSuccess = compressSuccess; }

    public String getAgentLogLevel() { return agentLogLevel; }
    public void setAgentLogLevel(String agentLogLevel) { this.agentLogLevel = agentLogLevel; }

    public Map<String, Double> getRouteSamplingRates() { return routeSamplingRates; }
    public void setRouteSamplingRates(Map<String, Double> routeSamplingRates) { this.routeSamplingRates = routeSamplingRates; }

    public List<String> getSensitiveKeys() { return sensitiveKeys; }
    public void setSensitiveKeys(List<String> sensitiveKeys) { this.sensitiveKeys = sensitiveKeys; }
}
