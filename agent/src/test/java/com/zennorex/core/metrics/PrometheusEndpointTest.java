package com.zennorex.core.metrics;

import com.zennorex.common.model.MetricsSnapshot;
import com.zennorex.core.export.Exporter;
import com.zennorex.core.health.HealthEndpoint;
import com.zennorex.core.health.StartupReport;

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
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrometheusEndpointTest {

    private static final List<MetricsSnapshot> SNAPSHOTS = List.of(
            new MetricsSnapshot("a1", Instant.now(), "camel.exchanges.total.count", 3, Map.of("routeId", "r\"1")),
            new MetricsSnapshot("a1", Instant.now(), "camel.exchanges.total.count", 4, Map.of("routeId", "r2")),
            new MetricsSnapshot("a1", Instant.now(), "jvm.memory.used.value", 1.5, Map.of()));

    @Test
    void prometheusTextHasOneTypeLinePerMetricAndEscapedLabels() {
        assertEquals("""
                # TYPE camel_exchanges_total_count counter
                camel_exchanges_total_count{agent="a1",routeId="r\\"1"} 3
                camel_exchanges_total_count{agent="a1",routeId="r2"} 4
                # TYPE jvm_memory_used_value_bytes gauge
                jvm_memory_used_value_bytes{agent="a1"} 1.5
                """, PrometheusFormatter.format(SNAPSHOTS, "a1"));
    }

    @Test
    void endpointServesTheBridgeSnapshotsAndSharesItsServerWithHealth() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        MetricsBridge bridge = new MetricsBridge() {
            public void start() {}
            public void stop() {}
            public List<MetricsSnapshot> getLatestSnapshots() { return SNAPSHOTS; }
            public boolean isAvailable() { return true; }
            public void setExporter(Exporter exporter) {}
        };
        PrometheusEndpoint endpoint = new PrometheusEndpoint(bridge, "a1", port, "/metrics");
        endpoint.start();
        try {
            StartupReport.StartupContext ctx = new StartupReport.StartupContext("a1", "REGULAR", 1, 1,
                    false, null, true, endpoint.getEndpointUrl(), 0, 0, "LOG");
            new HealthEndpoint("/zennorex/health", port, endpoint.getServer(), () -> new StartupReport(ctx)).start();

            HttpClient client = HttpClient.newHttpClient();
            HttpResponse<String> metrics = client.send(HttpRequest.newBuilder(URI.create(endpoint.getEndpointUrl())).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(PrometheusFormatter.format(SNAPSHOTS, "a1"), metrics.body());
            assertTrue(metrics.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
            HttpResponse<String> health = client.send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + port + "/zennorex/health")).build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(health.body().startsWith("{\"status\":\"UP\",\"instanceId\":\"a1\""));
        } finally {
            endpoint.stop();
        }
    }
}
