package com.zennorex.core.health;

import com.zennorex.common.json.ZennorexJson;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Lightweight HTTP endpoint that serves the startup health report as JSON.
 * Uses com.sun.net.httpserver — no external dependencies.
 *
 * When an existing HttpServer is provided, adds a context to it instead of
 * creating a new server.
 */
public class HealthEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(HealthEndpoint.class);
    private static final ObjectMapper MAPPER = ZennorexJson.mapper();

    private final String path;
    private final int port;
    private final Supplier<StartupReport> reportSupplier;
    private final Instant startTime = Instant.now();
    private final HttpServer existingServer;
    private HttpServer ownServer;

    /**
     * Creates a health endpoint on an existing HttpServer or a new one.
     */
    public HealthEndpoint(String path, int port, HttpServer existingServer,
                          Supplier<StartupReport> reportSupplier) {
        this.path = path;
        this.port = port;
        this.existingServer = existingServer;
        this.reportSupplier = reportSupplier;
    }

    /**
     * Start the HTTP server (if creating a new one). If an existing server
     * was provided, just add the context — the caller is responsible for
     * starting that server.
     */
    public void start() throws IOException {
        HttpServer server;
        if (existingServer != null) {
            server = existingServer;
        } else {
            // Port 0 would bind an ephemeral port. Backlog 0 means the system default.
            ownServer = HttpServer.create(new InetSocketAddress(port), 0);
            // A null executor makes requests run on the server's own dispatcher thread, so a slow
            // supplier holds up the other requests.
            ownServer.setExecutor(null);
            server = ownServer;
        }

        // createContext throws if the path is already registered on a shared server.
        server.createContext(path, exchange -> {
            try {
                // The report is fetched on every request, so the supplier decides whether the data
                // is a fixed snapshot or current.
                StartupReport report = reportSupplier.get();

                Map<String, Object> response = new LinkedHashMap<>();
                response.put("status", report.getOverallStatus());
                response.put("instanceId", report.getContext().instanceId());
                // Uptime counts from construction, not from start(). It uses ISO-8601 form, e.g.
                // 90 seconds gives "PT1M30S".
                response.put("uptime", Duration.between(startTime, Instant.now()).toString());

                Map<String, Object> checksMap = new LinkedHashMap<>();
                for (StartupReport.HealthCheck check : report.getChecks()) {
                    Map<String, String> checkEntry = new LinkedHashMap<>();
                    checkEntry.put("status", check.status().name());
                    checkEntry.put("detail", check.detail());
                    checksMap.put(check.name(), checkEntry);
                }
                response.put("checks", checksMap);

                byte[] body = MAPPER.writeValueAsBytes(response);

                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // A fixed length is sent. The body is never empty because the map always
                // serialises to at least "{}".
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            } catch (Exception e) {
                LOG.error("Zennorex: Error serving health endpoint: {}", e.getMessage(), e);
                // The error body is fixed text, so it cannot itself fail to serialise.
                byte[] errorBody = "{\"status\":\"ERROR\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(500, errorBody.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(errorBody);
                }
            }
        });

        // Only a server created here is started. A shared server stays under the caller's control.
        if (ownServer != null) {
            ownServer.start();
        }
        LOG.info("Zennorex: Health endpoint started on port {} at {}", port, path);
    }

    /**
     * Stop the HTTP server (only if we created it).
     */
    public void stop() {
        if (ownServer != null) {
            // Waits at most 1 second for in-flight exchanges before closing. A shared server is
            // never stopped here.
            ownServer.stop(1);
            LOG.info("Zennorex: Health endpoint stopped");
        }
    }
}
