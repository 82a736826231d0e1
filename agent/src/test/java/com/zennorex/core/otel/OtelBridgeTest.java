/*
 * Tests the OpenTelemetry bridge in its three modes. CREATE sends route and processor spans
 * through a shaded SDK tracer provider and puts their ids on execution chunks. CORRELATE takes ids
 * from an incoming traceparent header and sends no spans, and AUTO chooses between the two by what
 * the application class loader can see. The bridge is handed to the harness collector with
 * setOtelBridge before routes run. One test also checks that PostStartSetup completes when no
 * collector is given.
 */
package com.zennorex.core.otel;

import com.zennorex.common.model.ExecutionChunk;
import com.zennorex.core.PostStartSetup;
import com.zennorex.core.collector.CollectorHarness;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.shaded.otel.api.trace.StatusCode;
import com.zennorex.shaded.otel.sdk.common.CompletableResultCode;
import com.zennorex.shaded.otel.sdk.trace.SdkTracerProvider;
import com.zennorex.shaded.otel.sdk.trace.data.SpanData;
import com.zennorex.shaded.otel.sdk.trace.export.SimpleSpanProcessor;
import com.zennorex.shaded.otel.sdk.trace.export.SpanExporter;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.camel.builder.RouteBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class OtelBridgeTest {

    /**
     * ok and bad each fire once from a timer after 1 ms, ok setting a body in processor "body" and
     * bad throwing in processor "thrower"; "in" runs only when sent to. The explicit ids are the
     * span names the tests look up.
     */
    static RouteBuilder routes() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from("timer:ok?repeatCount=1&delay=1").routeId("ok").setBody(constant("fine")).id("body");
                from("timer:bad?repeatCount=1&delay=1").routeId("bad")
                        .throwException(new IllegalStateException("broken")).id("thrower");
                from("direct:in").routeId("in").log("in").id("inlog");
            }
        };
    }

    /** Keeps the spans it is given. */
    static class Spans implements SpanExporter {
        /**
         * Copy-on-write because spans are exported from the threads that end them, here route
         * threads, while the test thread reads.
         */
        final List<SpanData> spans = new CopyOnWriteArrayList<>();
        public CompletableResultCode export(Collection<SpanData> batch) { spans.addAll(batch); return CompletableResultCode.ofSuccess(); }
        public CompletableResultCode flush() { return CompletableResultCode.ofSuccess(); }
        public CompletableResultCode shutdown() { return CompletableResultCode.ofSuccess(); }
        /**
         * Returns the first span with that name and throws NoSuchElementException when there is
         * none, so a missing span fails the test at once.
         */
        SpanData named(String name) { return spans.stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow(); }
    }

    @Test
    void createModeSendsRouteAndProcessorSpansAndPutsTheirIdsOnChunks() throws Exception {
        Spans spans = new Spans();
        OtelBridge bridge = new OtelBridge();
        // SimpleSpanProcessor exports each span as it ends, so the spans are visible without a
        // flush.
        bridge.initializeForTest(SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(spans)).build());
        // The harness starts with no routes so setOtelBridge runs before the timer routes exist,
        // and no timer can fire before the bridge is in place.
        try (CollectorHarness h = new CollectorHarness(Map.of(), new RouteBuilder() {
            @Override
            public void configure() {
            }
        })) {
            h.collector.setOtelBridge(bridge);
            h.context.addRoutes(routes());
            // Polls up to 40 times at 50 ms, two seconds in all, until at least two chunks have
            // been exported.
            for (int i = 0; i < 40 && h.exporter.chunks.size() < 2; i++) Thread.sleep(50);

            SpanData ok = spans.named("ok");
            assertEquals(StatusCode.OK, ok.getStatus().getStatusCode());
            // Processor span "body" is a child of route span "ok"; the exception marks both route
            // span "bad" and processor span "thrower" as ERROR.
            assertEquals(ok.getSpanId(), spans.named("body").getParentSpanId());
            assertEquals(StatusCode.ERROR, spans.named("bad").getStatus().getStatusCode());
            assertEquals(StatusCode.ERROR, spans.named("thrower").getStatus().getStatusCode());
            ExecutionChunk chunk = h.exporter.finalChunks("ok").get(0);
            // The final chunk of ok carries the route span's own trace and span ids, which links
            // the chunk to that span.
            assertEquals(ok.getTraceId(), chunk.getTraceId());
            assertEquals(ok.getSpanId(), chunk.getSpanId());
        }
    }

    @Test
    void correlateModeTakesTheIncomingTraceparentAndSendsNoSpans() throws Exception {
        OtelBridge bridge = new OtelBridge();
        bridge.initialize(OtelBridge.Mode.CORRELATE);
        try (CollectorHarness h = new CollectorHarness(Map.of(), routes())) {
            h.collector.setOtelBridge(bridge);
            // direct: runs the exchange on the calling thread, so the final chunks can be read
            // without polling. The valid header yields the asserted trace and span ids, and the
            // malformed one leaves the trace id null without failing the exchange.
            h.template().sendBodyAndHeader("direct:in", "x", "traceparent",
                    "00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01");
            h.template().sendBodyAndHeader("direct:in", "x", "traceparent", "not-a-traceparent");
            List<ExecutionChunk> chunks = h.exporter.finalChunks("in");
            assertEquals("4bf92f3577b34da6a3ce929d0e0e4736", chunks.get(0).getTraceId());
            assertEquals("00f067aa0ba902b7", chunks.get(0).getSpanId());
            assertNull(chunks.get(1).getTraceId());
        }
    }

    @Test
    void postStartSetupWithoutACollectorRunsToItsEnd() throws Exception {
        try (CollectorHarness h = new CollectorHarness(Map.of("zennorex.agent.otel.mode", "CORRELATE",
                "zennorex.agent.metrics.enabled", "false", "zennorex.agent.health.enabled", "false",
                "zennorex.agent.diagram.enabled", "false"), routes())) {
            // Collector is null while metrics, health and diagrams are off; the test only checks
            // that run returns a Result instead of stopping early.
            assertNotNull(PostStartSetup.run(new PostStartSetup.Context(h.config, h.context,
                    null, h.exporter, h.notifier, false, null, null)));
        }
    }

    @Test
    void autoModeCorrelatesOnlyWhenTheApplicationHasOpenTelemetry() throws Exception {
        // The mode is read from the system property on reload(); finally clears it and reloads so
        // the shared config singleton returns to its defaults.
        System.setProperty("zennorex.agent.otel.mode", "AUTO");
        ZennorexAgentConfig config = ZennorexAgentConfig.getInstance();
        config.reload();
        // Sees the agent's relocated OpenTelemetry, as every application loader does (the agent
        // jar is on the system class path), but no OpenTelemetry of the application's own.
        URL agentClasses = StatusCode.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader appWithoutOtel = new URLClassLoader(new URL[]{agentClasses},
                ClassLoader.getPlatformClassLoader())) {
            // AUTO with the test's own class loader resolves to CORRELATE, while with
            // appWithoutOtel it falls back to CREATE.
            OtelBridge withOtel = new OtelBridge();
            withOtel.initialize(config, getClass().getClassLoader());
            OtelBridge withoutOtel = new OtelBridge();
            withoutOtel.initialize(config, appWithoutOtel);
            withoutOtel.close();

            assertEquals(OtelBridge.Mode.CORRELATE, withOtel.getActiveMode());
            assertEquals(OtelBridge.Mode.CREATE, withoutOtel.getActiveMode());
        } finally {
            System.clearProperty("zennorex.agent.otel.mode");
            config.reload();
        }
    }
}
