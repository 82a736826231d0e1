/*
 * Starts PrometheusEndpoint on a free port with a stub bridge and checks the exact text it serves.
 * Dots in names become underscores, and each metric gets one TYPE line with all its samples
 * grouped under it. Every sample gets an agent label, and quotes in label values are escaped.
 */
package com.zennorex.core.metrics;

import com.zennorex.common.model.MetricsSnapshot;
import com.zennorex.core.export.Exporter;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PrometheusEndpointTest {

    @Test
    void endpointServesOneTypeLinePerMetricAndEscapedLabels() throws Exception {
        int port;
        // Opens and closes a socket on port 0 only to learn a free port number for the endpoint.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // In collection order, as a bridge gathers them: one metric's snapshots are not adjacent.
        List<MetricsSnapshot> snapshots = List.of(
                new MetricsSnapshot("a1", Instant.now(), "camel.exchanges.total.count", 3, Map.of("routeId", "r\"1")),
                new MetricsSnapshot("a1", Instant.now(), "jvm.memory.used.value", 1.5, Map.of()),
                new MetricsSnapshot("a1", Instant.now(), "camel.exchanges.total.count", 4, Map.of("routeId", "r2")));
        // Stub bridge whose only behaviour is to return the fixed snapshots; start, stop and
        // setExporter do nothing.
        MetricsBridge bridge = new MetricsBridge() {
            public void start() {}
            public void stop() {}
            public List<MetricsSnapshot> getLatestSnapshots() { return snapshots; }
            public boolean isAvailable() { return true; }
            public void setExporter(Exporter exporter) {}
        };
        PrometheusEndpoint endpoint = new PrometheusEndpoint(bridge, "a1", port, "/metrics");
        endpoint.start();
        try {
            HttpResponse<String> metrics = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(endpoint.getEndpointUrl())).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Both camel_exchanges_total_count samples sit under one counter TYPE line though the
            // jvm snapshot came between them; metrics appear in first-seen order, the gauge name
            // gains _bytes, and r"1 is written as r\"1 (the text block doubles the backslash).
            assertEquals("""
                    # TYPE camel_exchanges_total_count counter
                    camel_exchanges_total_count{agent="a1",routeId="r\\"1"} 3
                    camel_exchanges_total_count{agent="a1",routeId="r2"} 4
                    # TYPE jvm_memory_used_value_bytes gauge
                    jvm_memory_used_value_bytes{agent="a1"} 1.5
                    """, metrics.body());
        } finally {
            endpoint.stop();
        }
    }
}
