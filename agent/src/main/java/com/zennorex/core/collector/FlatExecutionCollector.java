/*
 * Turns Camel exchange and processor callbacks into flat processor records, grouped under each
 * root exchange. onExchangeCreated makes the sampling decision and creates an ExchangeState plus a
 * Tracking entry. Sub-exchanges are attached to the parent's state by trackSubExchange.
 * onProcessorStart pushes a frame and assigns seq, parent and depth under the Tracking's lock.
 * finishProcessor pops the frame, fills in timings and payloads and buffers the record, flushing a
 * partial chunk when a limit is reached. exportFinal runs from finishExchange or the reaper; the
 * state's status lets only one final chunk out, after which every Tracking sharing that state is
 * dropped.
 */
package com.zennorex.core.collector;

import com.zennorex.common.model.EngineLevel;
import com.zennorex.common.model.ErrorInfo;
import com.zennorex.common.model.ExchangeSnapshot;
import com.zennorex.common.model.ExecutionChunk;
import com.zennorex.common.model.ExecutionStatus;
import com.zennorex.common.model.FlatProcessorRecord;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.ZennorexAgentConfig.PayloadCaptureMode;
import com.zennorex.core.export.Exporter;
import com.zennorex.core.otel.OtelBridge;
import com.zennorex.core.tap.TapEvaluator;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.apache.camel.Exchange;

/**
 * Records each sampled exchange as a flat list of processor runs and exports it as
 * {@link ExecutionChunk}s: partial chunks while the exchange's buffer fills, then a final chunk
 * with its outcome. Records of split, multicast and recipient-list sub-exchanges and of loop
 * iterations land in the parent exchange under the container's seq with their index.
 */
public class FlatExecutionCollector extends ExecutionCollector {

    private static final Logger LOG = LoggerFactory.getLogger(FlatExecutionCollector.class);

    /**
     * Read when an exchange is created. The header's value becomes the correlation id; without it,
     * the exchange id is used.
     */
    static final String CORRELATION_HEADER = "X-Zennorex-CorrelationId";
    /**
     * Only the exact string "true" marks a replay. "TRUE" or "yes" does not.
     */
    static final String REPLAY_HEADER = "X-Zennorex-Replay";
    static final String ORIGINAL_EXCHANGE_HEADER = "X-Zennorex-OriginalExchangeId";
    /** A partial chunk is exported once an exchange's buffer holds this many records... */
    static final int MAX_BUFFERED_RECORDS = 100;
    /** ...or roughly this many bytes. */
    static final int MAX_BUFFERED_BYTES = 256 * 1024;

    /**
     * Processor types that may make sub-exchanges. A copied exchange is recorded only while one of
     * these is the innermost open frame on the exchange it was copied from.
     */
    private static final Set<String> CONTAINER_TYPES = Set.of("split", "multicast", "recipientList");

    private final ZennorexAgentConfig config;
    private final PayloadCapture payloadCapture;
    private final String instanceId;
    /** Root exchanges being recorded, by exchange id. */
    private final Map<String, ExchangeState> states = new ConcurrentHashMap<>();
    /** Every exchange id whose records are taken, root or sub-exchange. */
    private final Map<String, Tracking> tracking = new ConcurrentHashMap<>();
    /** Correlation id to the end of its deep trace. */
    private final Map<String, Instant> deepTraces = new ConcurrentHashMap<>();
    /**
     * A single daemon thread that runs reapStale, so it does not keep the JVM alive.
     */
    private final ScheduledExecutorService reaper;

    /** Processor runs in progress on one exchange, innermost last. */
    private static final class Tracking {
        /**
         * The root's state, shared by every sub-exchange of that root. They therefore number
         * records from one seq counter and add to one buffer.
         */
        final ExchangeState state;
        /**
         * Null for the root's own Tracking. finishExchange relies on this to tell a root from a
         * sub-exchange.
         */
        final SubExchangeContext sub;
        /**
         * The depth given to a sub-exchange's top-level records: the container's depth plus one,
         * or 0 when no container frame was open.
         */
        final int baseDepth;
        /**
         * A sub-exchange copies this from its parent.
         */
        final boolean deepTrace;
        /** False when the exchange arrived without its route (a producer template's): sampled at its end. */
        final boolean routeKnown;
        /**
         * Open frames, innermost last. finishProcessor searches it from the end by processor id.
         */
        final Deque<Frame> stack = new ArrayDeque<>();
        /**
         * Loops currently open on this exchange, innermost last. Each entry is tied to the seq of
         * its loop record.
         */
        final Deque<LoopTrackingState> loops = new ArrayDeque<>();

        Tracking(ExchangeState state, SubExchangeContext sub, int baseDepth, boolean deepTrace,
                 boolean routeKnown) {
            this.state = state;
            this.sub = sub;
            this.baseDepth = baseDepth;
            this.deepTrace = deepTrace;
            this.routeKnown = routeKnown;
        }
    }

    /**
     * One open processor run. It holds the record, the start nanoTime used when no duration is
     * supplied, and the capture mode chosen at start, so the output side follows the same choice.
     */
    private record Frame(FlatProcessorRecord record, long startNanos, PayloadCaptureMode capture) {}

    public FlatExecutionCollector(ZennorexAgentConfig config, Exporter exporter) {
        super(config, exporter);
        this.config = config;
        this.payloadCapture = new PayloadCapture(config);
        this.instanceId = config.getInstanceId();
        // The thread factory names the reaper thread and marks it as a daemon.
        this.reaper = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "zennorex-collector-reaper");
            t.setDaemon(true);
            return t;
        });
        // The sweep period is the stale TTL clamped to 1..30 seconds. A TTL of 300 gives 30, a TTL
        // of 10 gives 10, and a TTL of 0 gives 1.
        long period = Math.max(1, Math.min(config.getStaleTtlSeconds(), 30));
        // The first sweep runs one period after construction, then one every period.
        reaper.scheduleAtFixedRate(this::reapStale, period, period, TimeUnit.SECONDS);
    }

    // --- deep trace ---

    @Override
    public void enableDeepTrace(String correlationId, Duration duration) {
        // Calling again for the same correlation id replaces its end time. A shorter duration can
        // therefore cut a running deep trace short.
        deepTraces.put(correlationId, Instant.now().plus(duration));
        LOG.info("Zennorex: Deep trace enabled for correlationId={} until {}", correlationId,
                deepTraces.get(correlationId));
    }

    @Override
    public boolean isDeepTraceActive(String correlationId) {
        if (correlationId == null) return false;
        Instant until = deepTraces.get(correlationId);
        if (until == null) return false;
        // Expiry is checked lazily: an expired entry is removed the first time it is looked up
        // after its end.
        if (Instant.now().isBefore(until)) return true;
        // The two-argument remove drops the entry only if it still holds this end time. A renewal
        // that enableDeepTrace made in the meantime therefore survives.
        deepTraces.remove(correlationId, until);
        return false;
    }

    // --- exchange callbacks ---

    @Override
    public void onExchangeCreated(Exchange exchange) {
        String exchangeId = exchange.getExchangeId();
        // Returns early for an exchange that is already tracked, and for a copy that
        // trackSubExchange has just registered under a tracked parent. Neither gets its own state
        // or sampling decision.
        if (tracking.containsKey(exchangeId) || trackSubExchange(exchange) != null) {
            return;
        }
        // May be null. isSampled then applies the global rate now, and finishExchange samples
        // again once the route is known.
        String routeId = exchange.getFromRouteId();
        String correlationId = exchange.getIn().getHeader(CORRELATION_HEADER, String.class);
        if (correlationId == null) {
            correlationId = exchangeId;
        }
        // A deep trace bypasses sampling here and also forces input and output snapshots.
        boolean deep = isDeepTraceActive(correlationId);
        if (!deep && !isSampled(routeId)) {
            return;
        }

        ExchangeState state = new ExchangeState(exchangeId, routeId, correlationId,
                config.getEngineLevel().name(), System.nanoTime());
        if ("true".equals(exchange.getIn().getHeader(REPLAY_HEADER, String.class))) {
            state.replayExchangeId = exchangeId;
            state.originalExchangeId = exchange.getIn().getHeader(ORIGINAL_EXCHANGE_HEADER, String.class);
        }
        if (deep || payloadCapture.shouldCaptureInput()) {
            state.inputSnapshot = snapshot(exchange);
        }
        OtelBridge otel = getOtelBridge();
        if (otel != null) {
            OtelBridge.TraceInfo trace = otel.onExchangeCreated(exchange,
                    routeId != null ? routeId : "unknown", correlationId);
            if (trace != null) {
                state.traceId = trace.traceId();
                state.spanId = trace.spanId();
            }
        }
        // Only root exchanges enter states. The reaper scans that map alone, so a sub-exchange is
        // never reaped on its own.
        states.put(exchangeId, state);
        // A root's Tracking has no sub context and base depth 0. routeKnown is false when the
        // route id was null.
        tracking.put(exchangeId, new Tracking(state, null, 0, deep, routeId != null));
    }

    private boolean isSampled(String routeId) {
        // A route with recording switched off is never sampled. A null route skips this check and
        // uses the global rate.
        if (routeId != null && !config.isRouteRecordingEnabled(routeId)) {
            return false;
        }
        double rate = routeId != null ? config.getRouteSamplingRate(routeId) : config.getSamplingRate();
        // A rate of 1.0 or more always samples without drawing a number. A rate of 0.25 samples
        // about one exchange in four. A rate of 0 or less never samples, because nextDouble is
        // never below 0.
        return rate >= 1.0 || ThreadLocalRandom.current().nextDouble() < rate;
    }

    /**
     * A copy made by a split, multicast or recipient list of a recorded exchange records into
     * that exchange, under the container processor that is running there.
     */
    private Tracking trackSubExchange(Exchange exchange) {
        // On a copy, Camel's CORRELATION_ID property holds the id of the exchange it was copied
        // from. That exchange must itself be tracked for the copy to be recorded.
        String parentId = exchange.getProperty(Exchange.CORRELATION_ID, String.class);
        Tracking parent = parentId != null ? tracking.get(parentId) : null;
        if (parent == null) {
            return null;
        }
        // SPLIT_INDEX is read first; MULTICAST_INDEX is used when it is absent.
        Integer index = exchange.getProperty(Exchange.SPLIT_INDEX, Integer.class);
        if (index == null) {
            index = exchange.getProperty(Exchange.MULTICAST_INDEX, Integer.class);
        }
        Tracking sub;
        // Locks the parent Tracking, the same monitor that onProcessorStart and finishProcessor
        // hold while changing its stack.
        synchronized (parent) {
            // The innermost open processor on the parent is treated as the container that made the
            // copy.
            Frame container = parent.stack.peekLast();
            if (container == null) {
                // No processor callbacks (MINIMAL): the copy's index alone tells a sub-exchange.
                if (index == null) {
                    return null;
                }
                // Uses parent container seq -1 and depth 0, because there is no container record
                // to attach to.
                sub = new Tracking(parent.state, new SubExchangeContext(-1, null, index), 0, parent.deepTrace, true);
            } else if (CONTAINER_TYPES.contains(container.record().getProcessorType())) {
                FlatProcessorRecord containerRecord = container.record();
                sub = new Tracking(parent.state,
                        new SubExchangeContext(containerRecord.getSeq(), containerRecord.getProcessorId(),
                                index != null ? index : -1),
                        containerRecord.getDepth() + 1, parent.deepTrace, true);
            } else {
                // Copies made while any other processor type is innermost are not recorded.
                return null;
            }
        }
        // When two callbacks race for the same copy, the first Tracking registered wins and both
        // callers return it.
        Tracking existing = tracking.putIfAbsent(exchange.getExchangeId(), sub);
        return existing != null ? existing : sub;
    }

    @Override
    public void onExchangeCompleted(Exchange exchange) {
        finishExchange(exchange, false);
    }

    @Override
    public void onExchangeFailed(Exchange exchange) {
        finishExchange(exchange, true);
    }

    private void finishExchange(Exchange exchange, boolean failed) {
        String exchangeId = exchange.getExchangeId();
        // Removed first, so any later callback for this exchange finds no Tracking and is ignored.
        Tracking t = tracking.remove(exchangeId);
        ConcurrentHashMap<String, String> captured = getCapturedDynamicUris();
        if (captured != null) {
            // The captured dynamic URI is cleared for every exchange that ends, whether tracked or
            // not.
            captured.remove(exchangeId);
        }
        // When a sub-exchange ends, only its Tracking is removed. Its records are already in the
        // root's buffer, and the root exports them.
        if (t == null || t.sub != null) {
            return;
        }
        ExchangeState state = t.state;
        Exception exception = exchange.getException();
        OtelBridge otel = getOtelBridge();
        if (otel != null) {
            if (failed) {
                // Passes the exception's message, or "failed" when the exchange has no exception.
                otel.onExchangeFailed(exchange, exception != null ? exception.getMessage() : "failed");
            } else {
                otel.onExchangeCompleted(exchange);
            }
        }
        if (state.routeId == null) {
            state.routeId = exchange.getFromRouteId();
        }
        // An exchange created without a route was sampled against the global rate. Now that the
        // route is known, that route's enablement and rate apply too. A rejected exchange is
        // forgotten along with all its Trackings, and no final chunk is exported.
        if (!t.routeKnown && !t.deepTrace && !isSampled(state.routeId)) {
            states.remove(exchangeId);
            tracking.values().removeIf(x -> x.state == state);
            return;
        }
        if (failed) {
            // Error details are recorded only for a failure, from the exchange's exception.
            state.errorInfo = ErrorInfo.fromThrowable(exception);
        }
        if (t.deepTrace || payloadCapture.shouldCaptureOutput()) {
            state.outputSnapshot = snapshot(exchange);
        }
        // exportFinal ignores this call if the reaper has already exported the exchange as
        // ABANDONED.
        exportFinal(state, failed ? ExecutionStatus.FAILED : ExecutionStatus.COMPLETED);
    }

    // --- processor callbacks ---

    @Override
    public void onProcessorStart(Exchange exchange, String processorId, String processorType, long startNanos) {
        Tracking t = tracking.get(exchange.getExchangeId());
        if (t == null) {
            // An exchange still untracked at a processor gets one more chance here to be matched
            // as a copy, now that a container frame may be open.
            t = trackSubExchange(exchange);
            if (t == null) return;
        }
        ExchangeState state = t.state;
        // The route may first become known at a processor. Once set, it is kept.
        if (state.routeId == null) {
            state.routeId = exchange.getFromRouteId();
        }

        FlatProcessorRecord record = new FlatProcessorRecord();
        record.setProcessorId(processorId);
        record.setProcessorType(processorType);
        record.setStatus(ExecutionStatus.RUNNING);
        record.setStartTime(Instant.now());
        record.setErrorHandler(isErrorHandlerProcessor(processorId));
        // The capture mode is decided once and stored in the frame, so input and output capture
        // for the same run agree.
        PayloadCaptureMode capture = processorCapture(t, processorId);
        if (capture == PayloadCaptureMode.INPUT || capture == PayloadCaptureMode.BOTH) {
            record.setInputSnapshot(snapshot(exchange));
        }
        // INPUT taps run before the lock is taken and before the record has a seq.
        evaluateTaps(record, state, processorId, exchange, "INPUT");

        // Seq assignment, parent lookup and the push happen under one lock on the Tracking.
        // seqCounter is atomic because sub-exchange Trackings share it while holding different
        // locks.
        synchronized (t) {
            int seq = state.seqCounter.incrementAndGet();
            state.seqToProcessorId.put(seq, processorId);
            record.setSeq(seq);
            Frame parent = t.stack.peekLast();
            if (parent != null) {
                FlatProcessorRecord parentRecord = parent.record();
                record.setParentSeq(parentRecord.getSeq());
                record.setDepth(parentRecord.getDepth() + 1);
                LoopTrackingState loop = t.loops.peekLast();
                // A run directly under the open loop takes the loop's current index. When
                // LOOP_INDEX moves, say from 0 to 1, the iteration count goes up by one and later
                // runs record 1.
                if (loop != null && loop.loopSeq == parentRecord.getSeq()) {
                    Integer index = exchange.getProperty(Exchange.LOOP_INDEX, Integer.class);
                    if (index != null && index != loop.currentIndex) {
                        loop.currentIndex = index;
                        loop.iterationCount++;
                    }
                    record.setIteration(loop.currentIndex);
                } else {
                    // Deeper runs inherit the parent's iteration, so a step two levels inside a
                    // loop or split still carries its index.
                    record.setIteration(parentRecord.getIteration());
                }
            } else if (t.sub != null) {
                // A sub-exchange's top-level run hangs under the container record and carries the
                // copy's index.
                record.setParentSeq(t.sub.parentContainerSeq);
                record.setDepth(t.baseDepth);
                record.setIteration(t.sub.iteration);
            }
            if ("loop".equals(processorType)) {
                // The loop entry is added before the loop's own frame is pushed. The stack size
                // recorded with it is therefore the number of frames outside the loop.
                t.loops.addLast(new LoopTrackingState(seq, processorId, t.stack.size()));
            }
            t.stack.addLast(new Frame(record, startNanos, capture));
        }

        OtelBridge otel = getOtelBridge();
        if (otel != null) {
            otel.onProcessorStart(exchange, processorId, processorType);
        }
    }

    @Override
    public void onProcessorComplete(Exchange exchange, String processorId, long durationNanos,
                                    String resolvedEndpointUri) {
        finishProcessor(exchange, processorId, durationNanos, resolvedEndpointUri, null);
    }

    @Override
    public void onProcessorFailed(Exchange exchange, String processorId, Exception exception,
                                  String resolvedEndpointUri) {
        // A failure passes -1 as the duration, so finishProcessor measures from the frame's start
        // time instead.
        finishProcessor(exchange, processorId, -1, resolvedEndpointUri, exception);
    }

    private void finishProcessor(Exchange exchange, String processorId, long durationNanos,
                                 String endpointUri, Exception exception) {
        Tracking t = tracking.get(exchange.getExchangeId());
        if (t == null) return;
        Frame frame = null;
        synchronized (t) {
            // Searches from the innermost frame for the first one with this processor id. If the
            // same id is open twice, the inner frame is closed; frames above it stay open.
            Iterator<Frame> it = t.stack.descendingIterator();
            while (it.hasNext()) {
                Frame f = it.next();
                if (f.record().getProcessorId().equals(processorId)) {
                    frame = f;
                    it.remove();
                    break;
                }
            }
            // An end with no matching open frame, for example for a processor started before
            // tracking began, is ignored.
            if (frame == null) return;
            LoopTrackingState loop = t.loops.peekLast();
            // The loop entry is closed together with the loop's own frame.
            if (loop != null && loop.loopSeq == frame.record().getSeq()) {
                t.loops.removeLast();
            }
        }

        FlatProcessorRecord record = frame.record();
        // For example, durationNanos 1,234,567 gives 1,234 µs. With -1, the time elapsed since
        // startNanos is used.
        long nanos = durationNanos >= 0 ? durationNanos : System.nanoTime() - frame.startNanos();
        record.setDurationMicros(nanos / 1000);
        if (endpointUri == null) {
            ConcurrentHashMap<String, String> captured = getCapturedDynamicUris();
            // Without a reported URI, the URI stored for this exchange in the captured map is
            // taken and removed, so only one record can use it.
            endpointUri = captured != null ? captured.remove(exchange.getExchangeId()) : null;
        }
        record.setEndpointUri(endpointUri);
        if (exception != null) {
            record.setStatus(ExecutionStatus.FAILED);
            record.setError(ErrorInfo.fromThrowable(exception));
        } else {
            record.setStatus(ExecutionStatus.COMPLETED);
        }
        if (frame.capture() == PayloadCaptureMode.OUTPUT || frame.capture() == PayloadCaptureMode.BOTH) {
            record.setOutputSnapshot(snapshot(exchange));
        }
        ExchangeState state = t.state;
        evaluateTaps(record, state, processorId, exchange, "OUTPUT");

        // A record is buffered only once its run has ended. A run that never ends stays on the
        // stack and is never exported.
        state.buffer.add(record);
        int count = state.bufferCount.incrementAndGet();
        int size = state.estimatedBufferSize.addAndGet(estimateSize(record));
        // Flushes when either limit is reached. That happens at the 100th record, or sooner if
        // large snapshots push the estimate to 262,144 bytes.
        if (count >= MAX_BUFFERED_RECORDS || size >= MAX_BUFFERED_BYTES) {
            exportPartial(state);
        }

        OtelBridge otel = getOtelBridge();
        if (otel != null) {
            if (exception != null) {
                otel.onProcessorFailed(exchange, processorId, exception);
            } else {
                otel.onProcessorComplete(exchange, processorId);
            }
        }
    }

    /**
     * Processor-level payload capture: the traced processors' own mode, else the global mode at
     * COMPLETE or under deep trace, else none.
     */
    private PayloadCaptureMode processorCapture(Tracking t, String processorId) {
        // A processor with its own mode in the traced set uses that mode, even if deep trace or
        // COMPLETE would choose a different one.
        PayloadCaptureMode traced = config.getTracedProcessors().get(processorId);
        if (traced != null) {
            return traced;
        }
        // Compares by enum name, because the state stores the engine level as text.
        if (t.deepTrace || EngineLevel.COMPLETE.name().equals(t.state.engineLevel)) {
            return config.getPayloadCapture();
        }
        return PayloadCaptureMode.NONE;
    }

    private void evaluateTaps(FlatProcessorRecord record, ExchangeState state, String processorId,
                              Exchange exchange, String target) {
        TapEvaluator evaluator = getTapEvaluator();
        // Nothing is evaluated unless the evaluator has a tap for this processor.
        if (evaluator == null || !evaluator.hasTaps(processorId)) {
            return;
        }
        Map<String, String> values = evaluator.evaluate(processorId, exchange, target);
        if (!values.isEmpty()) {
            // The record's map is created on first use. INPUT values survive unless OUTPUT
            // produces the same names.
            Map<String, String> attributes = record.getTapAttributes() != null
                    ? record.getTapAttributes() : new LinkedHashMap<>();
            attributes.putAll(values);
            record.setTapAttributes(attributes);
            // Also merged into the exchange-wide attributes that the final chunk carries.
            state.attributes.putAll(values);
        }
    }

    private ExchangeSnapshot snapshot(Exchange exchange) {
        return new ExchangeSnapshot(payloadCapture.captureBody(exchange),
                payloadCapture.captureHeaders(exchange), payloadCapture.captureProperties(exchange));
    }

    private static int estimateSize(FlatProcessorRecord record) {
        // A rough size: a base of 200, plus each body's length in chars, plus 40 per header or
        // property, plus the error stack trace length. An input snapshot with a 1,000-char body
        // and 5 headers gives 200 + 1,000 + 200 = 1,400.
        int size = 200;
        for (ExchangeSnapshot s : new ExchangeSnapshot[]{record.getInputSnapshot(), record.getOutputSnapshot()}) {
            if (s != null) {
                size += s.getBody() != null ? s.getBody().length() : 0;
                size += s.getHeaders() != null ? s.getHeaders().size() * 40 : 0;
                size += s.getProperties() != null ? s.getProperties().size() * 40 : 0;
            }
        }
        if (record.getError() != null && record.getError().getErrorStackTrace() != null) {
            size += record.getError().getErrorStackTrace().length();
        }
        return size;
    }

    // --- export ---

    private List<FlatProcessorRecord> drain(ExchangeState state) {
        // Polls until the buffer is empty, subtracting the same estimate from the counters for
        // each record. It then sorts by seq, because records are buffered in completion order and
        // a parent ends after its children.
        List<FlatProcessorRecord> records = new ArrayList<>();
        FlatProcessorRecord r;
        while ((r = state.buffer.poll()) != null) {
            records.add(r);
            state.bufferCount.decrementAndGet();
            state.estimatedBufferSize.addAndGet(-estimateSize(r));
        }
        records.sort(Comparator.comparingInt(FlatProcessorRecord::getSeq));
        return records;
    }

    private ExecutionChunk newChunk(ExchangeState state) {
        ExecutionChunk chunk = new ExecutionChunk();
        chunk.setExchangeId(state.exchangeId);
        chunk.setCorrelationId(state.correlationId);
        chunk.setRouteId(state.routeId);
        chunk.setInstanceId(instanceId);
        chunk.setApplicationId(config.getApplicationId());
        chunk.setEngineLevel(state.engineLevel);
        // getAndIncrement gives this chunk the counter's current value and moves the counter on
        // for the next chunk.
        chunk.setChunkSeq(state.chunkSeq.getAndIncrement());
        chunk.setStartTime(state.startTime);
        chunk.setTraceId(state.traceId);
        chunk.setSpanId(state.spanId);
        chunk.setOriginalExchangeId(state.originalExchangeId);
        chunk.setReplayExchangeId(state.replayExchangeId);
        return chunk;
    }

    private void exportPartial(ExchangeState state) {
        ExecutionChunk chunk;
        synchronized (state) {
            // No partial chunk is sent once the final one has gone out. An empty buffer, for
            // instance one just drained by a concurrent flush, exports nothing.
            if (state.status != ExecutionStatus.RUNNING) return;
            List<FlatProcessorRecord> records = drain(state);
            if (records.isEmpty()) return;
            chunk = newChunk(state);
            chunk.setStatus(ExecutionStatus.RUNNING);
            chunk.setProcessors(records);
        }
        // Exported after the lock is released, so a slow exporter does not hold up other flushes
        // for this exchange.
        export(chunk);
    }

    private void exportFinal(ExchangeState state, ExecutionStatus status) {
        ExecutionChunk chunk;
        synchronized (state) {
            // Status leaves RUNNING only here. The first caller, whether exchange end or reaper,
            // exports the final chunk, and any later call returns.
            if (state.status != ExecutionStatus.RUNNING) return;
            state.status = status;
            states.remove(state.exchangeId);
            List<FlatProcessorRecord> records = drain(state);
            chunk = newChunk(state);
            chunk.setFinalChunk(true);
            chunk.setStatus(status);
            chunk.setEndTime(Instant.now());
            // Elapsed time in whole milliseconds: 2,500,000,000 ns gives 2500.
            chunk.setDurationMs((System.nanoTime() - state.startNanos) / 1_000_000L);
            chunk.setError(state.errorInfo);
            chunk.setInputSnapshot(state.inputSnapshot);
            chunk.setOutputSnapshot(state.outputSnapshot);
            // Copied, so that later tap writes do not change the exported map. An empty map
            // becomes null and is omitted.
            chunk.setAttributes(state.attributes.isEmpty() ? null : new LinkedHashMap<>(state.attributes));
            boolean compress = status == ExecutionStatus.COMPLETED && config.isCompressSuccess();
            // With success compression on, a completed exchange's remaining records are left out
            // of the final chunk. Records already sent in partial chunks are not affected.
            chunk.setProcessors(compress || records.isEmpty() ? null : records);
        }
        // Drops the root's Tracking and any sub-exchange Tracking still sharing this state, so
        // late callbacks for them are ignored.
        tracking.values().removeIf(t -> t.state == state);
        export(chunk);
    }

    private void export(ExecutionChunk chunk) {
        // With no exporter, the chunk is dropped.
        Exporter exporter = getExporter();
        if (exporter != null) {
            exporter.exportChunk(chunk);
        }
    }

    /** Exports exchanges still running after the stale TTL as ABANDONED and forgets them. */
    void reapStale() {
        try {
            long ttlNanos = TimeUnit.SECONDS.toNanos(config.getStaleTtlSeconds());
            long now = System.nanoTime();
            for (ExchangeState state : states.values()) {
                // Age is measured from the exchange's start, not from its last activity. With a
                // 60-second TTL, an exchange started 61 seconds ago is abandoned even if it is
                // still busy.
                if (now - state.startNanos > ttlNanos) {
                    LOG.debug("Zennorex: Exchange {} still running after {}s, exported as ABANDONED",
                            state.exchangeId, config.getStaleTtlSeconds());
                    exportFinal(state, ExecutionStatus.ABANDONED);
                }
            }
            Instant nowInstant = Instant.now();
            // Also removes expired deep-trace entries that were never looked up again.
            deepTraces.values().removeIf(until -> !nowInstant.isBefore(until));
        } catch (Exception e) {
            LOG.warn("Zennorex: Stale exchange sweep failed: {}", e.getMessage());
        }
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts a sweep in progress. Exchanges still open at this point are not
        // exported here.
        reaper.shutdownNow();
        OtelBridge otel = getOtelBridge();
        if (otel != null) {
            otel.close();
        }
        super.shutdown();
    }
}
