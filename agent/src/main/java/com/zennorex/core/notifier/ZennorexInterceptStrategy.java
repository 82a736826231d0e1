/*
 * Wraps each route processor so the collector sees a start, a completion or failure, and a
 * duration for every processor an exchange passes through. The engine level is read on each call,
 * so at NONE or MINIMAL the wrapper passes straight through with no recording. Wrap time fixes
 * per-processor facts: an ID (the definition's or a generated synthetic one), registration with
 * the collector when the node sits under onException, doCatch or doFinally, and an endpoint URI
 * for send and wire-tap nodes. Timing ends in InterceptCallback, which reports to the collector
 * before handing control back to Camel's callback.
 */
package com.zennorex.core.notifier;

import com.zennorex.common.model.EngineLevel;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.collector.ExecutionCollector;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.AsyncCallback;
import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.NamedNode;
import org.apache.camel.Processor;
import org.apache.camel.model.CatchDefinition;
import org.apache.camel.model.FinallyDefinition;
import org.apache.camel.model.OnExceptionDefinition;
import org.apache.camel.model.WireTapDefinition;
import org.apache.camel.processor.SendProcessor;
import org.apache.camel.spi.InterceptStrategy;
import org.apache.camel.support.processor.DelegateAsyncProcessor;

/**
 * Intercept strategy that wraps every processor with metrics + optional tracing.
 * <p>
 * Reads engine level from config per-exchange to support dynamic level changes
 * via runtime commands without restarting.
 */
public class ZennorexInterceptStrategy implements InterceptStrategy {

    private final ExecutionCollector collector;
    private final ZennorexAgentConfig config;
    /**
     * Shared by every wrap this instance performs, so synthetic IDs stay unique within it;
     * numbering follows wrap order.
     */
    private final AtomicInteger syntheticIdCounter = new AtomicInteger(0);

    public ZennorexInterceptStrategy(ExecutionCollector collector, ZennorexAgentConfig config) {
        this.collector = collector;
        this.config = config;
    }

    @Override
    public Processor wrapProcessorInInterceptors(CamelContext context, NamedNode definition,
                                                  Processor target, Processor nextTarget) throws Exception {
        String processorId = definition.getId();
        String processorType = definition.getShortName();

        if (processorId == null) {
            // A node without an ID gets its short name plus a counter value, e.g. a "to" node
            // wrapped third becomes "to-synthetic-3".
            processorId = processorType + "-synthetic-" + syntheticIdCounter.incrementAndGet();
        }

        // Copied into an effectively final local because the anonymous processor below captures
        // it.
        final String finalProcessorId = processorId;

        // Registered once per wrapped processor at wrap time, not per exchange.
        if (isInsideErrorHandler(definition)) {
            collector.registerErrorHandlerProcessor(processorId);
        }

        final String staticEndpointUri;
        // Resolved once per wrapped processor: from the endpoint of a SendProcessor, from the URI
        // of a wire-tap definition, otherwise null.
        if (target instanceof SendProcessor sp) {
            staticEndpointUri = sp.getEndpoint().getEndpointUri();
        } else if (definition instanceof WireTapDefinition<?> wt) {
            staticEndpointUri = wt.getUri();
        } else {
            staticEndpointUri = null;
        }

        return new DelegateAsyncProcessor(target) {
            @Override
            public boolean process(Exchange exchange, AsyncCallback callback) {
                // Read on every exchange so that a level change applies to the next exchange
                // without rewrapping.
                EngineLevel level = config.getEngineLevel();

                if (level == EngineLevel.NONE || level == EngineLevel.MINIMAL) {
                    // Passes the original callback, so no start, completion or duration is
                    // recorded at these levels.
                    return super.process(exchange, callback);
                }

                long startNanos = System.nanoTime();
                collector.onProcessorStart(exchange, finalProcessorId, processorType, startNanos);

                // The wrapping callback runs when the target finishes, whether synchronously or
                // later, so the duration covers asynchronous work as well.
                return super.process(exchange, new InterceptCallback(
                        exchange, callback, startNanos, collector, finalProcessorId, staticEndpointUri));
            }
        };
    }

    /**
     * Walks parents up to the root; a processor anywhere under an onException, doCatch or
     * doFinally block, however deeply nested, counts as an error-handler processor.
     */
    private static boolean isInsideErrorHandler(NamedNode definition) {
        NamedNode current = definition.getParent();
        while (current != null) {
            if (current instanceof OnExceptionDefinition
                    || current instanceof CatchDefinition
                    || current instanceof FinallyDefinition) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    private static class InterceptCallback implements AsyncCallback {
        private final Exchange exchange;
        private final AsyncCallback original;
        private final long startNanos;
        private final ExecutionCollector collector;
        private final String processorId;
        private final String resolvedEndpointUri;

        InterceptCallback(Exchange exchange, AsyncCallback original, long startNanos,
                          ExecutionCollector collector, String processorId,
                          String resolvedEndpointUri) {
            this.exchange = exchange;
            this.original = original;
            this.startNanos = startNanos;
            this.collector = collector;
            this.processorId = processorId;
            this.resolvedEndpointUri = resolvedEndpointUri;
        }

        @Override
        public void done(boolean doneSync) {
            long durationNanos = System.nanoTime() - startNanos;
            // The outcome is decided from the exchange's exception at callback time, so any
            // exception present when the processor finishes marks it as failed.
            Exception exception = exchange.getException();

            if (exception != null) {
                collector.onProcessorFailed(exchange, processorId, exception, resolvedEndpointUri);
            } else {
                collector.onProcessorComplete(exchange, processorId, durationNanos, resolvedEndpointUri);
            }

            // Called last so the collector has recorded this processor before Camel continues
            // routing.
            original.done(doneSync);
        }
    }
}
