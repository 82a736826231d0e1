/*
 * Bean for one chunk of an exchange's execution record. FlatExecutionCollector's newChunk fills
 * it, and it is exported as JSON with nulls omitted. Every chunk of an exchange repeats the same
 * identity fields: exchange, correlation, route, instance, application, engine level, start time
 * and trace ids. A partial chunk adds only RUNNING status and processor records. The final chunk
 * adds end time, duration, error, snapshots and attributes.
 */
package com.zennorex.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * Part of the record of one exchange. Partial chunks (finalChunk false) carry processor records
 * as the buffer fills; the final chunk carries the outcome, timings, error and payloads.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExecutionChunk {

    private String exchangeId;
    private String correlationId;
    private String routeId;
    private String instanceId;
    private String applicationId;
    private String engineLevel;
    /**
     * Taken from the exchange's counter with getAndIncrement, so each chunk gets the next number.
     * No partial chunk can follow the final chunk, so the final one holds the highest number.
     */
    private int chunkSeq;
    /**
     * At most one chunk per exchange has this set, because exportFinal only proceeds while the
     * status is still RUNNING.
     */
    private boolean finalChunk;
    /**
     * RUNNING on partial chunks. On the final chunk it is COMPLETED, FAILED or ABANDONED.
     */
    private ExecutionStatus status;
    private Instant startTime;
    private Instant endTime;
    /**
     * Boxed so the field can be absent. Only the final chunk sets it, as whole milliseconds from
     * nanoTime, truncated: 1,999,999 ns gives 1.
     */
    private Long durationMs;
    /**
     * Copied from the OpenTelemetry bridge's trace info when a bridge is present. Otherwise it is
     * null and omitted.
     */
    private String traceId;
    private String spanId;
    /**
     * Set only for a replayed exchange, from the X-Zennorex-OriginalExchangeId header. In that
     * case replayExchangeId is the exchange's own id.
     */
    private String originalExchangeId;
    private String replayExchangeId;
    /**
     * Set only on the final chunk of a failed exchange.
     */
    private ErrorInfo error;
    /**
     * Set on the final chunk when input capture is on or a deep trace is active.
     */
    private ExchangeSnapshot inputSnapshot;
    /**
     * Set on the final chunk when output capture is on or a deep trace is active.
     */
    private ExchangeSnapshot outputSnapshot;
    /**
     * Tap values gathered over the whole exchange. When two taps write the same attribute name,
     * the later value overwrites the earlier one.
     */
    private Map<String, String> attributes;
    /**
     * Sorted by seq within each chunk. On the final chunk it is null when no records are left. It
     * is also null when success compression is on and the exchange completed, which drops the
     * records still buffered at that point.
     */
    private List<FlatProcessorRecord> processors;

    public String getExchangeId() { return exchangeId; }
    public void setExchangeId(String exchangeId) { this.exchangeId = exchangeId; }

    public String getCorrelationId() { return correlationId; }
    public void setCorrelationId(String correlationId) { this.correlationId = correlationId; }

    public String getRouteId() { return routeId; }
    public void setRouteId(String routeId) { this.routeId = routeId; }

    public String getInstanceId() { return instanceId; }
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }

    public String getApplicationId() { return applicationId; }
    public void setApplicationId(String applicationId) { this.applicationId = applicationId; }

    public String getEngineLevel() { return engineLevel; }
    public void setEngineLevel(String engineLevel) { this.engineLevel = engineLevel; }

    public int getChunkSeq() { return chunkSeq; }
    public void setChunkSeq(int chunkSeq) { this.chunkSeq = chunkSeq; }

    public boolean isFinalChunk() { return finalChunk; }
    public void setFinalChunk(boolean finalChunk) { this.finalChunk = finalChunk; }

    public ExecutionStatus getStatus() { return status; }
    public void setStatus(ExecutionStatus status) { this.status = status; }

    public Instant getStartTime() { return startTime; }
    public void setStartTime(Instant startTime) { this.startTime = startTime; }

    public Instant getEndTime() { return endTime; }
    public void setEndTime(Instant endTime) { this.endTime = endTime; }

    public Long getDurationMs() { return durationMs; }
    public void setDurationMs(Long durationMs) { this.durationMs = durationMs; }

    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }

    public String getSpanId() { return spanId; }
    public void setSpanId(String spanId) { this.spanId = spanId; }

    public String getOriginalExchangeId() { return originalExchangeId; }
    public void setOriginalExchangeId(String originalExchangeId) { this.originalExchangeId = originalExchangeId; }

    public String getReplayExchangeId() { return replayExchangeId; }
    public void setReplayExchangeId(String replayExchangeId) { this.replayExchangeId = replayExchangeId; }

    public ErrorInfo getError() { return error; }
    public void setError(ErrorInfo error) { this.error = error; }

    public ExchangeSnapshot getInputSnapshot() { return inputSnapshot; }
    public void setInputSnapshot(ExchangeSnapshot inputSnapshot) { this.inputSnapshot = inputSnapshot; }

    public ExchangeSnapshot getOutputSnapshot() { return outputSnapshot; }
    public void setOutputSnapshot(ExchangeSnapshot outputSnapshot) { this.outputSnapshot = outputSnapshot; }

    public Map<String, String> getAttributes() { return attributes; }
    public void setAttributes(Map<String, String> attributes) { this.attributes = attributes; }

    public List<FlatProcessorRecord> getProcessors() { return processors; }
    public void setProcessors(List<FlatProcessorRecord> processors) { this.processors = processors; }
}
