package com.zennorex.core.collector;

import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.export.Exporter;
import com.zennorex.core.otel.OtelBridge;
import com.zennorex.core.tap.TapEvaluator;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.camel.Exchange;

/**
 * Collector stub holding the exporter, tap evaluator, OTel bridge and
 * error-handler processor registry. Lifecycle callbacks are no-ops.
 * <p>
 * Retains: constructor(config, exporter), setExporter, getExporter,
 * setCapturedDynamicUris, setTapEvaluator, getTapEvaluator,
 * setOtelBridge, registerErrorHandlerProcessor, isErrorHandlerProcessor,
 * enableDeepTrace, isDeepTraceActive, and no-op lifecycle methods. FlatExecutionCollector
 * records for real and reaches the OTel bridge and captured URIs through the protected getters.
 */
public class ExecutionCollector {

    /**
     * AtomicReferences make a collaborator set from one thread visible to callbacks on others.
     */
    private final AtomicReference<Exporter> exporter = new AtomicReference<>();
    private final AtomicReference<TapEvaluator> tapEvaluator = new AtomicReference<>();
    private final AtomicReference<OtelBridge> otelBridge = new AtomicReference<>();
    /**
     * Starts as an empty map, so it is non-null until a setter passes null.
     */
    private final AtomicReference<ConcurrentHashMap<String, String>> capturedDynamicUris =
            new AtomicReference<>(new ConcurrentHashMap<>());
    /**
     * Processor IDs registered as belonging to error handler paths.
     */
    private final Set<String> errorHandlerProcessorIds = ConcurrentHashMap.newKeySet();

    /**
     * config is accepted but not kept.
     */
    public ExecutionCollector(ZennorexAgentConfig config, Exporter exporter) {
        this.exporter.set(exporter);
    }

    public Exporter getExporter() {
        return exporter.get();
    }

    public void setExporter(Exporter exporter) {
        this.exporter.set(exporter);
    }

    public void setCapturedDynamicUris(ConcurrentHashMap<String, String> capturedDynamicUris) {
        this.capturedDynamicUris.set(capturedDynamicUris);
    }

    public void setTapEvaluator(TapEvaluator tapEvaluator) {
        this.tapEvaluator.set(tapEvaluator);
    }

    public TapEvaluator getTapEvaluator() {
        return tapEvaluator.get();
    }

    public void setOtelBridge(OtelBridge otelBridge) {
        this.otelBridge.set(otelBridge);
    }

    protected OtelBridge getOtelBridge() {
        return otelBridge.get();
    }

    protected ConcurrentHashMap<String, String> getCapturedDynamicUris() {
        return capturedDynamicUris.get();
    }

    /**
     * Register a processor ID that belongs to an error handler path.
     */
    public void registerErrorHandlerProcessor(String processorId) {
        // A set: registering the same id twice has no effect. A null id throws, since the backing
        // concurrent set rejects null.
        errorHandlerProcessorIds.add(processorId);
    }

    /**
     * Check if a processor ID belongs to an error handler path.
     */
    public boolean isErrorHandlerProcessor(String processorId) {
        // Also throws for a null id rather than returning false.
        return errorHandlerProcessorIds.contains(processorId);
    }

    /**
     * No-op.
     */
    public void enableDeepTrace(String correlationId, Duration duration) {
        // no-op
    }

    /**
     * No-op.
     *
     * @return always false
     */
    public boolean isDeepTraceActive(String correlationId) {
        // Always false, even after enableDeepTrace was called.
        return false;
    }

    // --- No-op lifecycle methods ---

    public void onExchangeCreated(Exchange exchange) {
        // no-op
    }

    public void onExchangeCompleted(Exchange exchange) {
        // no-op
    }

    public void onExchangeFailed(Exchange exchange) {
        // no-op
    }

    public void onProcessorStart(Exchange exchange, String processorId,
                                  String processorType, long startNanos) {
        // no-op
    }

    public void onProcessorComplete(Exchange exchange, String processorId, long durationNanos) {
        // no-op
    }

    public void onProcessorComplete(Exchange exchange, String processorId, long durationNanos,
                                     String resolvedEndpointUri) {
        // no-op
    }

    public void onProcessorFailed(Exchange exchange, String processorId, Exception exception) {
        // no-op
    }

    public void onProcessorFailed(Exchange exchange, String processorId, Exception exception,
                                   String resolvedEndpointUri) {
        // no-op
    }

    /**
     * Shuts down the tap evaluator, if one is set.
     */
    public void shutdown() {

        // Read once so the null check and shutdown act on the same instance even if a setter runs
        // concurrently. The reference is not cleared afterwards.
        TapEvaluator eval = tapEvaluator.get();
        if (eval != null) {
            eval.shutdown();
        }
    }
}
