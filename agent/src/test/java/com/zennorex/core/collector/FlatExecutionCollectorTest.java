/*
 * Drives real Camel routes through CollectorHarness and checks the chunks the collector exports.
 * It covers nesting of split and loop records, error details on failure, sampling, route recording
 * and deep trace, engine levels, success compression, partial chunks from a full buffer,
 * stale-exchange reaping, tap thread limits and deep-trace expiry. Each test opens its own harness
 * in try-with-resources, so the shared config is restored even when an assertion fails. Tests read
 * exporter.finalChunks(routeId) for a route's finished chunks and exporter.chunks for every chunk
 * in export order.
 */
package com.zennorex.core.collector;

import com.zennorex.common.model.ApplicationConfig;
import com.zennorex.common.model.ExecutionChunk;
import com.zennorex.common.model.ExecutionStatus;
import com.zennorex.common.model.FlatProcessorRecord;
import com.zennorex.common.model.TapDefinition;
import com.zennorex.core.ZennorexAgentConfig.PayloadCaptureMode;
import com.zennorex.core.tap.TapEvaluator;

import java.net.ConnectException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.support.DefaultExchange;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the execution-tracing job rests on. */
class FlatExecutionCollectorTest {

    /**
     * Route order sets a header, splits the body on commas, loops three times, and throws only
     * when the body contains "fail". Route many runs 150 loop steps to overflow a chunk. Route
     * other is a single log step. Every step has a fixed id so tests can find its records.
     */
    static RouteBuilder routes() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:order").routeId("order")
                        .setHeader("Authorization", constant("secret")).id("auth")
                        .split(body().tokenize(",")).id("split")
                            .log("item ${body}").id("item")
                        .end()
                        .loop(3).id("loop")
                            .setHeader("i", exchangeProperty(Exchange.LOOP_INDEX)).id("step")
                        .end()
                        .filter(body().contains("fail")).id("filter")
                            .throwException(new IllegalStateException("boom", new ConnectException("refused"))).id("thrower")
                        .end();
                from("direct:many").routeId("many")
                        .loop(150).id("bigloop")
                            .setHeader("x", constant(1)).id("inner")
                        .end();
                from("direct:other").routeId("other").log("other").id("otherlog");
            }
        };
    }

    /**
     * Returns the n-th record, counted from 0, of a processor id in the chunk's record order, so a
     * step repeated by a split or loop is picked by iteration. orElseThrow fails the test when
     * fewer than n+1 such records exist.
     */
    private static FlatProcessorRecord record(ExecutionChunk chunk, String processorId, int n) {
        return chunk.getProcessors().stream().filter(r -> r.getProcessorId().equals(processorId))
                .skip(n).findFirst().orElseThrow();
    }

    @Test
    void splitItemsAndLoopIterationsNestUnderTheirContainer() throws Exception {
        try (CollectorHarness h = new CollectorHarness(Map.of(), routes())) {
            h.template().sendBody("direct:order", "a,b");
            ExecutionChunk chunk = h.exporter.finalChunks("order").get(0);
            assertEquals(ExecutionStatus.COMPLETED, chunk.getStatus());

            // With body "a,b" the split makes two items. Each item record must name the split
            // record's seq as its parent, carry its index 0 or 1 as iteration, and sit one level
            // deeper than the split.
            FlatProcessorRecord split = record(chunk, "split", 0);
            for (int i = 0; i < 2; i++) {
                FlatProcessorRecord item = record(chunk, "item", i);
                assertEquals(split.getSeq(), item.getParentSeq());
                assertEquals(i, item.getIteration());
                assertEquals(split.getDepth() + 1, item.getDepth());
            }
            FlatProcessorRecord loop = record(chunk, "loop", 0);
            // The three loop steps are checked the same way against the loop record, with
            // iterations 0, 1 and 2.
            for (int i = 0; i < 3; i++) {
                FlatProcessorRecord step = record(chunk, "step", i);
                assertEquals(loop.getSeq(), step.getParentSeq());
                assertEquals(i, step.getIteration());
            }
            // The Authorization header set at auth holds "secret", but the output snapshot shows
            // only the mask.
            assertEquals("***MASKED***", chunk.getOutputSnapshot().getHeaders().get("Authorization"));
            // Split copies record into the parent exchange: no chunk of their own.
            assertEquals(1, h.exporter.chunks.size());
        }
    }

    @Test
    void failedExchangeCarriesItsErrorAndFailedProcessor() throws Exception {
        try (CollectorHarness h = new CollectorHarness(Map.of(), routes())) {
            // The body "fail" passes the filter, so thrower raises IllegalStateException wrapping
            // ConnectException. The chunk keeps the outer type, the root-cause type and the
            // CONNECTION category, and thrower's own record is FAILED.
            h.template().send("direct:order", e -> e.getIn().setBody("fail"));
            ExecutionChunk chunk = h.exporter.finalChunks("order").get(0);
            assertEquals(ExecutionStatus.FAILED, chunk.getStatus());
            assertEquals(IllegalStateException.class.getName(), chunk.getError().getErrorType());
            assertEquals("CONNECTION", chunk.getError().getErrorCategory());
            assertEquals(ConnectException.class.getName(), chunk.getError().getRootCauseType());
            assertEquals(ExecutionStatus.FAILED, record(chunk, "thrower", 0).getStatus());
        }
    }

    @Test
    void samplingRouteRecordingAndDeepTraceDecideWhatIsRecorded() throws Exception {
        // With sampling rate 0, an ordinary exchange exports nothing at all.
        try (CollectorHarness h = new CollectorHarness(Map.of("zennorex.agent.sampling.rate", "0"), routes())) {
            h.template().sendBody("direct:other", "x");
            assertTrue(h.exporter.chunks.isEmpty());

            // A deep trace on "traced" records an exchange carrying that id in the
            // X-Zennorex-CorrelationId header even though sampling is 0.
            h.collector.enableDeepTrace("traced", Duration.ofMinutes(1));
            h.template().sendBodyAndHeader("direct:other", "x", "X-Zennorex-CorrelationId", "traced");
            assertEquals("traced", h.exporter.finalChunks("other").get(0).getCorrelationId());

            // The server map turns recording off for other only. Chunks are cleared first so the
            // deep-traced chunk above is not counted. After that, other exports nothing while
            // order still exports one final chunk.
            ApplicationConfig serverConfig = new ApplicationConfig();
            serverConfig.setRouteRecording(Map.of("other", false));
            h.config.applyServerConfig(serverConfig);
            h.exporter.chunks.clear();
            h.template().sendBody("direct:other", "x");
            h.template().sendBody("direct:order", "a");
            assertTrue(h.exporter.finalChunks("other").isEmpty());
            assertEquals(1, h.exporter.finalChunks("order").size());
        }
    }

    @Test
    void minimalLevelExportsExchangeLevelChunksOnly() throws Exception {
        // At MINIMAL an exchange exports exactly one chunk, with no processor records but with an
        // input snapshot. The two split items of "a,b" add no chunks.
        try (CollectorHarness h = new CollectorHarness(Map.of("zennorex.agent.engine.level", "MINIMAL"), routes())) {
            h.template().sendBody("direct:order", "a,b");
            assertEquals(1, h.exporter.chunks.size());
            ExecutionChunk chunk = h.exporter.chunks.get(0);
            assertNull(chunk.getProcessors());
            assertEquals("MINIMAL", chunk.getEngineLevel());
            assertNotNull(chunk.getInputSnapshot());
        }
    }

    @Test
    void completeLevelAndTracedProcessorsCaptureProcessorPayloads() throws Exception {
        // At COMPLETE every processor record carries its input and output snapshots, so the single
        // log step shows the body "x".
        try (CollectorHarness h = new CollectorHarness(Map.of("zennorex.agent.engine.level", "COMPLETE"), routes())) {
            h.template().sendBody("direct:other", "x");
            FlatProcessorRecord log = record(h.exporter.finalChunks("other").get(0), "otherlog", 0);
            assertEquals("x", log.getInputSnapshot().getBody());
            assertNotNull(log.getOutputSnapshot());
        }
        try (CollectorHarness h = new CollectorHarness(Map.of(), routes())) {
            // At the default level, a traced-processor entry captures only what its mode names,
            // here INPUT for step. Untraced processors such as split capture nothing. The harness
            // restores the traced map on close.
            h.config.setTracedProcessors(Map.of("step", PayloadCaptureMode.INPUT));
            h.template().sendBody("direct:order", "a");
            ExecutionChunk chunk = h.exporter.finalChunks("order").get(0);
            assertNotNull(record(chunk, "step", 0).getInputSnapshot());
            assertNull(record(chunk, "step", 0).getOutputSnapshot());
            assertNull(record(chunk, "split", 0).getInputSnapshot());
        }
    }

    @Test
    void compressSuccessDropsRecordsOfSuccessfulExchangesOnly() throws Exception {
        // Body "a" completes and body "fail" fails. With compression on, the successful chunk
        // loses its records, while the failed one keeps them.
        try (CollectorHarness h = new CollectorHarness(
                Map.of("zennorex.agent.execution.compresssuccess", "true"), routes())) {
            h.template().sendBody("direct:order", "a");
            h.template().send("direct:order", e -> e.getIn().setBody("fail"));
            List<ExecutionChunk> chunks = h.exporter.finalChunks("order");
            assertNull(chunks.get(0).getProcessors());
            assertFalse(chunks.get(1).getProcessors().isEmpty());
        }
    }

    @Test
    void fullBufferIsExportedAsPartialChunks() throws Exception {
        try (CollectorHarness h = new CollectorHarness(Map.of(), routes())) {
            // Route many yields 151 records: one for bigloop and 150 for inner. That is more than
            // a single chunk takes, so earlier chunks go out as RUNNING partials. Chunk seqs must
            // run 0, 1, 2 and so on, and only the last may be final.
            h.template().sendBody("direct:many", "x");
            List<ExecutionChunk> chunks = h.exporter.chunks;
            assertTrue(chunks.size() >= 2);
            int records = 0;
            for (int i = 0; i < chunks.size(); i++) {
                ExecutionChunk c = chunks.get(i);
                assertEquals(i, c.getChunkSeq());
                assertEquals(i == chunks.size() - 1, c.isFinalChunk());
                records += c.getProcessors() != null ? c.getProcessors().size() : 0;
            }
            assertEquals(ExecutionStatus.RUNNING, chunks.get(0).getStatus());
            assertEquals(151, records);
        }
    }

    @Test
    void staleExchangeIsExportedAbandonedAndForgotten() throws Exception {
        // The exchange is created by hand and never routed, so only reapStale can end it. With a
        // 1-second TTL, a reap right away exports nothing.
        try (CollectorHarness h = new CollectorHarness(Map.of("zennorex.agent.collector.stalettlseconds", "1"), routes())) {
            Exchange exchange = new DefaultExchange(h.context);
            h.collector.onExchangeCreated(exchange);
            h.collector.reapStale();
            assertTrue(h.exporter.chunks.isEmpty());

            // 1100 ms is just past the 1-second TTL, so this reap exports the exchange as
            // ABANDONED.
            Thread.sleep(1100);
            h.collector.reapStale();
            assertEquals(ExecutionStatus.ABANDONED, h.exporter.chunks.get(0).getStatus());
            // The reaper has already forgotten the exchange, so a late completion adds no second
            // chunk.
            h.collector.onExchangeCompleted(exchange);
            assertEquals(1, h.exporter.chunks.size());
        }
    }

    /** A bean for a tap that ignores interruption until released. */
    public static class Stuck {
        final AtomicInteger holding = new AtomicInteger();
        final CountDownLatch release = new CountDownLatch(1);

        public String hold() {
            holding.incrementAndGet();
            while (true) {
                try {
                    release.await();
                    return "released";
                } catch (InterruptedException ignored) {
                    // Ignored on purpose: this tap does not honour interruption.
                }
            }
        }
    }

    @Test
    void tapsThatIgnoreInterruptionHoldABoundedNumberOfThreads() throws Exception {
        try (CollectorHarness h = new CollectorHarness(Map.of(), routes())) {
            Stuck stuck = new Stuck();
            h.context.getRegistry().bind("stuck", stuck);
            // The tap runs the Stuck bean on processor auth. Every one of the 20 evaluations must
            // return an empty map without blocking the test. Meanwhile, the number of threads that
            // ever entered hold must stop at 16 instead of growing to 20.
            TapEvaluator evaluator = new TapEvaluator(h.context, 10, 10);
            TapDefinition tap = new TapDefinition();
            tap.setTapId("t1");
            tap.setProcessorId("auth");
            tap.setAttributeName("held");
            tap.setExpression("${bean:stuck?method=hold}");
            evaluator.setTaps(List.of(tap));
            try {
                for (int i = 0; i < 20; i++) {
                    assertEquals(Map.of(), evaluator.evaluate("auth", new DefaultExchange(h.context), "OUTPUT"));
                }
                assertEquals(16, stuck.holding.get());
            } finally {
                // Counting down release lets every held thread return, since interruption alone
                // never frees them. This sits in finally so it happens even after a failed
                // assertion, and before shutdown.
                stuck.release.countDown();
                evaluator.shutdown();
            }
        }
    }

    @Test
    void deepTraceExpires() throws Exception {
        try (CollectorHarness h = new CollectorHarness(Map.of(), routes())) {
            // A 100 ms deep trace is active at once, only for its own id. After 150 ms it must
            // have lapsed.
            h.collector.enableDeepTrace("c1", Duration.ofMillis(100));
            assertTrue(h.collector.isDeepTraceActive("c1"));
            assertFalse(h.collector.isDeepTraceActive("c2"));
            Thread.sleep(150);
            assertFalse(h.collector.isDeepTraceActive("c1"));
        }
    }
}
