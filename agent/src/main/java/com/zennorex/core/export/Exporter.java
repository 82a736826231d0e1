package com.zennorex.core.export;

import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.model.AgentEvent;
import com.zennorex.common.model.ExecutionChunk;
import com.zennorex.common.model.LogEntry;
import com.zennorex.common.model.MetricsSnapshot;

import java.util.List;

/**
 * Transport abstraction for Zennorex data export.
 * <p>
 * Implementations handle the actual delivery of diagrams, metrics, chunks,
 * events, and log entries to the Zennorex Server (or log output).
 */
public interface Exporter {

    /**
     * Exports route diagram graphs.
     *
     * @param graphs the route graphs to export
     */
    default void exportDiagrams(List<RouteGraph> graphs) {
    }

    /**
     * Exports metrics snapshots.
     *
     * @param snapshots the metrics snapshots to export
     */
    default void exportMetrics(List<MetricsSnapshot> snapshots) {
    }

    /**
     * Exports an agent event.
     *
     * @param event the agent event to export
     */
    default void exportEvent(AgentEvent event) {
    }

    /**
     * Exports an execution chunk.
     *
     * @param chunk the execution chunk to export
     */
    default void exportChunk(ExecutionChunk chunk) {
    }

    /**
     * Exports log entries.
     *
     * @param entries the log entries to export
     */
    default void exportLogs(List<LogEntry> entries) {
    }

    /**
     * Releases any resources held by this exporter.
     */
    default void close() {
    }
}
