/*
 * Bean for one processor run as FlatExecutionCollector records it. The record is created RUNNING
 * when the processor starts, with seq, parent, depth and iteration fixed at that moment. When the
 * processor ends, it is completed with duration, status, endpoint, error, snapshots and tap
 * attributes. Only parentSeq links one record to another, so a reader rebuilds the tree by
 * matching each parentSeq to a seq.
 */
package com.zennorex.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.Map;

/**
 * One run of one processor within an exchange. Records are flat: nesting is given by parentSeq
 * (the seq of the enclosing processor, or of the split/multicast/loop container) and depth, and
 * iteration holds the split item or loop index the run belongs to.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FlatProcessorRecord {

    /**
     * Unique within one root exchange, sub-exchanges included, because all of them draw on the
     * root's counter. It is assigned at start, so it is always larger than the seq of the
     * enclosing open record.
     */
    private int seq;
    /**
     * Null for a top-level run of the root exchange. It is -1 for a top-level run of a
     * sub-exchange that was matched while no container frame was open.
     */
    private Integer parentSeq;
    /**
     * 0 at top level. Otherwise one more than the parent's depth, or the container's depth plus
     * one for a sub-exchange's top-level runs.
     */
    private int depth;
    /**
     * Null outside loops and sub-exchanges. A run inherits its parent's value, except a run
     * directly under a loop, which takes that loop's current index.
     */
    private Integer iteration;
    private String processorId;
    private String processorType;
    private ExecutionStatus status;
    private Instant startTime;
    /**
     * Truncated to whole microseconds: 2,500 ns gives 2. It stays 0 while the run is RUNNING.
     */
    private long durationMicros;
    /**
     * The endpoint reported when the run ended. If none was reported, the dynamic URI captured for
     * the exchange is used; otherwise it is null.
     */
    private String endpointUri;
    /**
     * Decided at start by isErrorHandlerProcessor, from the processor id.
     */
    private boolean errorHandler;
    private ErrorInfo error;
    private ExchangeSnapshot inputSnapshot;
    private ExchangeSnapshot outputSnapshot;
    /**
     * Values from taps on this processor, with INPUT and OUTPUT results merged. An OUTPUT value
     * overwrites an INPUT value of the same name.
     */
    private Map<String, String> tapAttributes;

    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }

    public Integer getParentSeq() { return parentSeq; }
    public void setParentSeq(Integer parentSeq) { this.parentSeq = parentSeq; }

    public int getDepth() { return depth; }
    public void setDepth(int depth) { this.depth = depth; }

    public Integer getIteration() { return iteration; }
    public void setIteration(Integer iteration) { this.iteration = iteration; }

    public String getProcessorId() { return processorId; }
    public void setProcessorId(String processorId) { this.processorId = processorId; }

    public String getProcessorType() { return processorType; }
    public void setProcessorType(String processorType) { this.processorType = processorType; }

    public ExecutionStatus getStatus() { return status; }
    public void setStatus(ExecutionStatus status) { this.status = status; }

    public Instant getStartTime() { return startTime; }
    public void setStartTime(Instant startTime) { this.startTime = startTime; }

    public long getDurationMicros() { return durationMicros; }
    public void setDurationMicros(long durationMicros) { this.durationMicros = durationMicros; }

    public String getEndpointUri() { return endpointUri; }
    public void setEndpointUri(String endpointUri) { this.endpointUri = endpointUri; }

    public boolean isErrorHandler() { return errorHandler; }
    public void setErrorHandler(boolean errorHandler) { this.errorHandler = errorHandler; }

    public ErrorInfo getError() { return error; }
    public void setError(ErrorInfo error) { this.error = error; }

    public ExchangeSnapshot getInputSnapshot() { return inputSnapshot; }
    public void setInputSnapshot(ExchangeSnapshot inputSnapshot) { this.inputSnapshot = inputSnapshot; }

    public ExchangeSnapshot getOutputSnapshot() { return outputSnapshot; }
    public void setOutputSnapshot(ExchangeSnapshot outputSnapshot) { this.outputSnapshot = outputSnapshot; }

    public Map<String, String> getTapAttributes() { return tapAttributes; }
    public void setTapAttributes(Map<String, String> tapAttributes) { this.tapAttributes = tapAttributes; }
}
