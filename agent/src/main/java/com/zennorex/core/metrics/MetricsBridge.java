package com.zennorex.core.metrics;

import com.zennorex.common.model.MetricsSnapshot;
import com.zennorex.core.export.Exporter;

import java.util.List;

/**
 * Abstraction for collecting Camel metrics.
 * Implementations may use the CamelContext Management API via ManagementAgent.
 */
public interface MetricsBridge {
    /**
     * The record methods below default to no-ops, so an implementation only overrides the counters
     * it tracks.
     */
    void start();
    void stop();
    List<MetricsSnapshot> getLatestSnapshots();
    boolean isAvailable();
    /**
     * Replaces the export target used by later exports.
     */
    void setExporter(Exporter exporter);

    /** Record an exported chunk. */
    default void recordChunkExported() {}

    /** Record a chunk drop with reason (queue_full, server_error, backpressure). */
    default void recordChunkDropped(String reason) {}

    /** Record heartbeat round-trip latency in milliseconds. */
    default void recordHeartbeatLatency(long durationMs) {}

    /** Record an SSE reconnection. */
    default void recordSseReconnect() {}

    /** Record a tap evaluation. */
    default void recordTapEvaluated() {}

    /** Record a tap evaluation error. */
    default void recordTapError(String tapId) {}

    /** Record a metrics export round. */
    default void recordMetricsExported() {}
}
