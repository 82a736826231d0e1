/*
 * Checks that when the Camel registry holds a Micrometer MeterRegistry, post-start setup picks
 * MicrometerMetricsBridge and exports the application's own meters, even under a Turkish default
 * locale. The harness runs one route with a one-second metrics interval and health checks off, and
 * writes diagrams into the temporary directory.
 */
package com.zennorex.core.metrics;

import com.zennorex.core.PostStartSetup;
import com.zennorex.core.collector.CollectorHarness;
import com.zennorex.common.model.MetricsSnapshot;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;

import org.apache.camel.builder.RouteBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MicrometerMetricsBridgeTest {

    @TempDir
    Path dir;

    @Test
    void applicationMeterRegistryIsUsedInPlaceOfJmx() throws Exception {
        try (CollectorHarness h = new CollectorHarness(Map.of("zennorex.agent.metrics.interval", "1",
                "zennorex.agent.health.enabled", "false",
                "zennorex.agent.diagram.outputdir", dir.toString()), new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:in").routeId("in").log("in");
            }
        })) {
            SimpleMeterRegistry registry = new SimpleMeterRegistry();
            registry.counter("orders.placed").increment(3);
            registry.timer("orders.time").record(Duration.ofMillis(5));
            // The registry is bound before PostStartSetup.run, so it is already in the context
            // registry when setup chooses the bridge.
            h.context.getRegistry().bind("meters", registry);

            // Statistic names are upper case; a Turkish default locale lower-cases their I to a dotless i.
            Locale locale = Locale.getDefault();
            Locale.setDefault(Locale.forLanguageTag("tr-TR"));
            PostStartSetup.Result result = PostStartSetup.run(new PostStartSetup.Context(h.config, h.context,
                    h.collector, h.exporter, h.notifier, false, null, null));
            try {
                assertInstanceOf(MicrometerMetricsBridge.class, result.metricsBridge());
                // Waits up to about three seconds, 60 polls of 50 ms, for the first interval's
                // export; the message argument prints every snapshot if an assertion fails.
                for (int i = 0; i < 60 && h.exporter.metrics.isEmpty(); i++) Thread.sleep(50);
                // The counter only has to appear under some name starting with orders.placed,
                // whatever suffix follows. The timer must match orders.time.total_time exactly,
                // which is the name the locale switch above puts at risk.
                assertTrue(h.exporter.metrics.stream().map(MetricsSnapshot::getMetricName)
                        .anyMatch(n -> n.startsWith("orders.placed")), h.exporter.metrics.toString());
                assertTrue(h.exporter.metrics.stream().map(MetricsSnapshot::getMetricName)
                        .anyMatch(n -> n.equals("orders.time.total_time")), h.exporter.metrics.toString());
            } finally {
                // The default locale is JVM-wide, so it is restored and the bridge stopped even
                // when an assertion fails.
                Locale.setDefault(locale);
                result.metricsBridge().stop();
            }
        }
    }
}
