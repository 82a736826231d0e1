/*
 * Publishes a metrics bridge's latest snapshots over HTTP at the configured path. start must run
 * before getServer returns anything but null. Each request reads the bridge again, so output is
 * never cached between scrapes.
 */
package com.zennorex.core.metrics;

import com.zennorex.common.model.MetricsSnapshot;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Serves the metrics bridge's latest snapshots in Prometheus text format. Its server is shared
 * with the health endpoint.
 */
public class PrometheusEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(PrometheusEndpoint.class);

    private final MetricsBridge bridge;
    private final String instanceId;
    private final int port;
    private final String path;
    private HttpServer server;

    public PrometheusEndpoint(MetricsBridge bridge, String instanceId, int port, String path) {
        this.bridge = bridge;
        this.instanceId = instanceId;
        this.port = port;
        this.path = path;
    }

    public void start() throws IOException {
        // Binds to the wildcard address on the port; a backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(path, exchange -> {
            // The formatter writes one TYPE line per run of a name: a stable sort keeps each
            // metric's snapshots adjacent.
            List<MetricsSnapshot> snapshots = new ArrayList<>(bridge.getLatestSnapshots());
            snapshots.sort(Comparator.comparing(MetricsSnapshot::getMetricName));
            byte[] body = PrometheusFormatter.format(snapshots, instanceId).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; version=0.0.4; charset=utf-8");
            // A length of -1 tells HttpServer that no body follows, whereas 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            // Closing the stream ends the exchange.
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        LOG.info("Zennorex: Prometheus endpoint started at {}", getEndpointUrl());
    }

    public void stop() {
        if (server != null) {
            // Waits at most one second for exchanges in progress before closing.
            server.stop(1);
        }
    }

    public HttpServer getServer() {
        return server;
    }

    public String getEndpointUrl() {
        // Always names localhost, even though the server listens on all interfaces; it is used for
        // the startup log line.
        return "http://localhost:" + port + path;
    }
}
