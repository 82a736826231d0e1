package com.zennorex.core.export;

import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.json.ZennorexJson;
import com.zennorex.common.model.AgentEvent;
import com.zennorex.common.model.ExecutionChunk;
import com.zennorex.common.model.LogEntry;
import com.zennorex.common.model.MetricsSnapshot;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * Exporter that writes all exported data to the log.
 * <p>
 * Each export method serializes its argument to JSON and logs it with
 * a fixed prefix:
 * <ul>
 *   <li>{@code ZENNOREX_CHUNK} &mdash; execution chunk data</li>
 *   <li>{@code ZENNOREX_DIAGRAM} &mdash; route diagram graph data</li>
 *   <li>{@code ZENNOREX_METRICS} &mdash; metrics snapshot data</li>
 *   <li>{@code ZENNOREX_EVENT} &mdash; agent event data</li>
 *   <li>{@code ZENNOREX_LOGS} &mdash; application log entries</li>
 * </ul>
 */
public class LogExporter implements Exporter {

    private static final Logger log = LoggerFactory.getLogger(LogExporter.class);
    /**
     * Each export runs synchronously on the caller's thread and writes exactly one INFO line per
     * call; nothing is queued or dropped for volume.
     */
    private static final ObjectMapper MAPPER = ZennorexJson.mapper();

    @Override
    public void exportChunk(ExecutionChunk chunk) {
        try {
            // Jackson serializes the object directly here, with no list wrapping.
            String json = MAPPER.writeValueAsString(chunk);
            log.info("ZENNOREX_CHUNK: {}", json);
        } catch (JsonProcessingException e) {
            // Only the exception message is logged. The chunk is discarded and later calls are
            // unaffected.
            log.warn("Zennorex: Failed to serialize chunk: {}", e.getMessage());
        }
    }

    @Override
    public void exportDiagrams(List<RouteGraph> graphs) {
        try {
            // Lists serialize as a JSON array, so one call produces one line however many graphs
            // it holds; an empty list logs "[]".
            String json = MAPPER.writeValueAsString(graphs);
            log.info("ZENNOREX_DIAGRAM: {}", json);
        } catch (JsonProcessingException e) {
            log.warn("Zennorex: Failed to serialize diagrams: {}", e.getMessage());
        }
    }

    @Override
    public void exportMetrics(List<MetricsSnapshot> snapshots) {
        try {
            String json = MAPPER.writeValueAsString(snapshots);
            log.info("ZENNOREX_METRICS: {}", json);
        } catch (JsonProcessingException e) {
            log.warn("Zennorex: Failed to serialize metrics: {}", e.getMessage());
        }
    }

    @Override
    public void exportEvent(AgentEvent event) {
        try {
            String json = MAPPER.writeValueAsString(event);
            log.info("ZENNOREX_EVENT: {}", json);
        } catch (JsonProcessingException e) {
            log.warn("Zennorex: Failed to serialize event: {}", e.getMessage());
        }
    }

    @Override
    public void exportLogs(List<LogEntry> entries) {
        try {
            // All entries from one call go into a single log line.
            String json = MAPPER.writeValueAsString(entries);
            log.info("ZENNOREX_LOGS: {}", json);
        } catch (JsonProcessingException e) {
            log.warn("Zennorex: Failed to serialize log entries: {}", e.getMessage());
        }
    }
}
