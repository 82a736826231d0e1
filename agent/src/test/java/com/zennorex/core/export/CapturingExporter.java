/*
 * Exporter for tests that records every exported chunk, event, diagram, metrics snapshot and log
 * entry in public lists instead of sending them anywhere, so tests can poll and assert on what the
 * agent exported.
 */
package com.zennorex.core.export;

import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.model.AgentEvent;
import com.zennorex.common.model.ExecutionChunk;
import com.zennorex.common.model.LogEntry;
import com.zennorex.common.model.MetricsSnapshot;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: keeps everything exported. */
public class CapturingExporter implements Exporter {
    /**
     * Copy-on-write lists let exports arrive from background threads while a test thread reads or
     * streams the same lists without locking or ConcurrentModificationException.
     */
    public final List<ExecutionChunk> chunks = new CopyOnWriteArrayList<>();
    public final List<AgentEvent> events = new CopyOnWriteArrayList<>();
    public final List<RouteGraph> diagrams = new CopyOnWriteArrayList<>();
    public final List<MetricsSnapshot> metrics = new CopyOnWriteArrayList<>();
    public final List<LogEntry> logs = new CopyOnWriteArrayList<>();

    @Override public void exportChunk(ExecutionChunk chunk) { chunks.add(chunk); }
    @Override public void exportEvent(AgentEvent event) { events.add(event); }
    @Override public void exportDiagrams(List<RouteGraph> graphs) { diagrams.addAll(graphs); }
    @Override public void exportMetrics(List<MetricsSnapshot> snapshots) { metrics.addAll(snapshots); }
    @Override public void exportLogs(List<LogEntry> entries) { logs.addAll(entries); }

    /**
     * Keeps chunks flagged final for the given route, in export order; calling equals on routeId
     * means a chunk with no route id is skipped rather than failing.
     */
    public List<ExecutionChunk> finalChunks(String routeId) {
        return chunks.stream().filter(c -> c.isFinalChunk() && routeId.equals(c.getRouteId())).toList();
    }
}
