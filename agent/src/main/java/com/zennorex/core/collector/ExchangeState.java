/*
 * Holds the per-exchange record of one tracked exchange. Identity and timing fields are fixed at
 * construction. Counters, the record queue and the maps are concurrent types that several threads
 * can update, and volatile fields hold values set later, such as status, trace ids, error and
 * snapshots.
 */
package com.zennorex.core.collector;

import com.zennorex.common.model.ErrorInfo;
import com.zennorex.common.model.ExchangeSnapshot;
import com.zennorex.common.model.ExecutionStatus;
import com.zennorex.common.model.FlatProcessorRecord;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

class ExchangeState {
    final String exchangeId;
    volatile String routeId;
    final String correlationId;
    final Instant startTime;
    /**
     * startNanos comes from the caller for measuring durations, while startTime is wall-clock time
     * read in the constructor, so the two are taken at slightly different moments.
     */
    final long startNanos;
    final String engineLevel;
    final AtomicInteger seqCounter = new AtomicInteger(0);
    final ConcurrentLinkedQueue<FlatProcessorRecord> buffer = new ConcurrentLinkedQueue<>();
    /**
     * Kept beside the queue because ConcurrentLinkedQueue.size() walks every node.
     */
    final AtomicInteger bufferCount = new AtomicInteger(0);
    final AtomicInteger estimatedBufferSize = new AtomicInteger(0);
    final AtomicInteger chunkSeq = new AtomicInteger(0);
    final Map<Integer, String> seqToProcessorId = new ConcurrentHashMap<>();
    final Map<String, String> attributes = new ConcurrentHashMap<>();
    /**
     * Every state begins as RUNNING.
     */
    volatile ExecutionStatus status = ExecutionStatus.RUNNING;
    volatile String traceId;
    volatile String spanId;
    volatile String originalExchangeId;
    volatile String replayExchangeId;
    volatile ErrorInfo errorInfo;
    volatile ExchangeSnapshot inputSnapshot;
    volatile ExchangeSnapshot outputSnapshot;

    ExchangeState(String exchangeId, String routeId, String correlationId, String engineLevel, long startNanos) {
        this.exchangeId = exchangeId;
        this.routeId = routeId;
        this.correlationId = correlationId;
        this.engineLevel = engineLevel;
        this.startNanos = startNanos;
        this.startTime = Instant.now();
    }
}
