/*
 * Checks ServerSetup, ServerConnection and ChunkedExporter against a FakeServer. It covers the
 * full agent start through ZennorexHookInstaller, the config source falling back from server to
 * cache to defaults, token refresh and re-registration on refused requests, and export pausing on
 * 503. Connection settings reach the shared config as system properties followed by reload(). A
 * connected ServerSetup.Result owns an SSE client and a heartbeat manager, which each test stops
 * before connecting again.
 */
package com.zennorex.core.connection;

import com.fasterxml.jackson.databind.JsonNode;
import com.zennorex.agent.instrumentation.ZennorexHookInstaller;
import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.json.ZennorexJson;
import com.zennorex.common.model.AgentEvent;
import com.zennorex.common.model.EngineLevel;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.collector.CollectorHarness;
import com.zennorex.core.export.ChunkedExporter;
import com.zennorex.core.connection.FakeServer.Response;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server connection: registration, config, heartbeats, commands, and the rules under them. */
class ServerSetupTest {

    static final String REGISTER = "/api/v1/agents/register";
    /**
     * A 100 ms heartbeat interval makes the first heartbeat arrive well within await's 5 seconds.
     */
    static final Response REGISTERED = new Response(200,
            "{\"instanceId\":\"i1\",\"accessToken\":\"A1\",\"refreshToken\":\"R1\",\"heartbeatIntervalMs\":100}");

    @TempDir
    Path dir;

    static RouteBuilder routes() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:orders").routeId("orders").log("order ${body}");
            }
        };
    }

    private ServerSetup.Result connect(CollectorHarness h, FakeServer server) {
        return connect(h, server.url());
    }

    private ServerSetup.Result connect(CollectorHarness h, String url) {
        System.setProperty("zennorex.agent.export.endpoint", url);
        System.setProperty("zennorex.agent.auth.token", "boot");
        h.config.reload();
        // The context holds one route graph for orders and the harness notifier; the four trailing
        // arguments are null.
        return ServerSetup.connect(new ServerSetup.ConnectionContext(h.config, h.context, h.collector,
                List.of(new RouteGraph("orders")), h.notifier, null, null, null, null));
    }

    private static void stop(ServerSetup.Result result) {
        // An unconnected result is returned as is, without stopping its SSE client or heartbeat
        // manager.
        if (!result.isConnected()) return;
        result.getSseClient().stop();
        result.getHeartbeatManager().stop();
    }

    @Test
    void agentConnectsEarlyReRegistersAndRunsHeartbeatsCommandsExportAndDeregistration() throws Exception {
        try (FakeServer server = new FakeServer()) {
            // The server config switches to MINIMAL with sampling 0. The events stream holds a
            // comment line and a deep-trace command with id c1, whose data spans two data lines.
            // Joined by the SSE rules, they form one JSON object with correlationId abc.
            server.on(REGISTER, REGISTERED)
                    .on("/api/v1/config/default", new Response(200,
                            "{\"version\":2,\"engineLevel\":\"MINIMAL\",\"samplingRate\":0}"))
                    .on("/api/v1/agents/i1/events", new Response(200,
                            ": comment\nevent: deep-trace\nid: c1\ndata: {\"correlationId\":\ndata:  \"abc\"}\n\n"));
            Map<String, String> settings = Map.of("zennorex.agent.export.type", "HTTP",
                    "zennorex.agent.export.endpoint", server.url(), "zennorex.agent.auth.token", "boot",
                    "zennorex.agent.config.cachedir", dir.toString(),
                    "zennorex.agent.diagram.outputdir", dir.resolve("diagrams").toString(),
                    "zennorex.agent.metrics.enabled", "false", "zennorex.agent.health.enabled", "false",
                    "zennorex.agent.logs.enabled", "false");
            settings.forEach(System::setProperty);
            ZennorexAgentConfig config = ZennorexAgentConfig.getInstance();
            config.reload();
            // As CamelContextAdvice runs the installer around the context's start.
            DefaultCamelContext context = new DefaultCamelContext();
            context.addRoutes(routes());
            try {
                // preInstall runs before start and postInstall after it. The test expects two
                // registrations in all, with the route ids found in the second one.
                ZennorexHookInstaller.preInstall(context);
                context.start();
                ZennorexHookInstaller.postInstall(context);

                List<FakeServer.Request> registrations = server.requestsTo(REGISTER);
                assertEquals(2, registrations.size());
                JsonNode registration = ZennorexJson.mapper().readTree(registrations.get(1).body());
                assertEquals("orders", registration.path("routeIds").get(0).asText());
                assertEquals(EngineLevel.MINIMAL, config.getEngineLevel());
                // The fetched server config is written to app-config.json in the cache directory,
                // and one diagram upload follows.
                assertTrue(Files.exists(dir.resolve("app-config.json")));
                assertEquals(1, server.requestsTo("/api/v1/data/diagrams").size());

                JsonNode heartbeat = ZennorexJson.mapper().readTree(
                        server.await("/api/v1/agents/i1/heartbeat", 1).get(0).body());
                // Heartbeats report each route's state, and the first exported event carries the
                // config version as the string "2".
                assertEquals("Started", heartbeat.path("routeStates").path("orders").asText());
                assertTrue(server.await("/api/v1/data/events", 1).get(0).body().contains("\"configVersion\":\"2\""));

                JsonNode ack = ZennorexJson.mapper().readTree(
                        server.await("/api/v1/agents/i1/commands/c1/ack", 1).get(0).body());
                assertEquals("SUCCESS", ack.path("status").asText());
                assertEquals("Bearer A1", server.requestsTo("/api/v1/agents/i1/events").get(0).authorization());
                // Sampled out by the server config, recorded by the deep trace.
                context.createProducerTemplate().sendBodyAndHeader("direct:orders", "x",
                        "X-Zennorex-CorrelationId", "abc");
                // The export of this exchange must contain the correlation id that the deep trace
                // was enabled for.
                assertTrue(server.await("/api/v1/data/executions", 1).get(0).body().contains("\"correlationId\":\"abc\""));
            } finally {
                // Properties are cleared and the config reloaded in finally, so a failure here
                // cannot leak this agent's settings into later tests.
                context.stop();
                settings.keySet().forEach(System::clearProperty);
                config.reload();
            }
            // Stopping the context deregisters the agent exactly once.
            assertEquals(1, server.requestsTo("/api/v1/agents/i1/deregister").size());
        }
    }

    @Test
    void configFallsBackFromServerToCacheToDefaults() throws Exception {
        try (FakeServer server = new FakeServer();
             CollectorHarness h = new CollectorHarness(Map.of(), routes())) {
            // The config path answers version 3 once and 500 from then on, so only the first
            // connect gets a server config.
            server.on(REGISTER, REGISTERED)
                    .on("/api/v1/config/default", new Response(200, "{\"version\":3}"), new Response(500, ""));
            System.setProperty("zennorex.agent.config.cachedir", dir.resolve("cache").toString());
            // The first connect takes the server config and caches it under cache. The second gets
            // 500 and falls back to that cache, reading version 3.
            ServerSetup.Result fromServer = connect(h, server);
            stop(fromServer);
            ServerSetup.Result fromCache = connect(h, server);
            stop(fromCache);
            int closedPort;
            // Binding port 0 and closing the socket at the end of the try leaves a port with
            // nothing listening, so the connect fails.
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
                closedPort = s.getLocalPort();
            }
            // With the server unreachable the result is not connected but still has a config from
            // the cache, so it needs no stop().
            ServerSetup.Result serverDown = connect(h, "http://localhost:" + closedPort);
            // Pointing at an empty cache directory while the server still answers 500 leaves only
            // the built-in defaults.
            System.setProperty("zennorex.agent.config.cachedir", dir.resolve("empty").toString());
            ServerSetup.Result defaults = connect(h, server);
            stop(defaults);

            assertEquals(ServerSetup.ConfigSource.SERVER, fromServer.getConfigSource());
            assertEquals(ServerSetup.ConfigSource.CACHE, fromCache.getConfigSource());
            assertEquals(3, fromCache.getConfigVersion());
            assertFalse(serverDown.isConnected());
            assertEquals(ServerSetup.ConfigSource.CACHE, serverDown.getConfigSource());
            assertEquals(ServerSetup.ConfigSource.DEFAULTS, defaults.getConfigSource());
        }
    }

    @Test
    void refusedTokenIsRefreshedAndUnknownAgentReRegisters() throws Exception {
        try (FakeServer server = new FakeServer()) {
            // Refresh succeeds once with A2/R2 and is refused with 401 after that. The logs path
            // answers 401, 200, 403, 200, 404, 200 in turn, one pair per sendData call.
            server.on(REGISTER, REGISTERED)
                    .on("/api/v1/agents/i1/refresh",
                            new Response(200, "{\"accessToken\":\"A2\",\"refreshToken\":\"R2\"}"), new Response(401, ""))
                    .on("/api/v1/data/logs", new Response(401, ""), new Response(200, ""),
                            new Response(403, ""), new Response(200, ""), new Response(404, ""), new Response(200, ""));
            ServerConnection conn = new ServerConnection(server.url(), "boot");
            conn.register("i1", "app", "env", "1", List.of(), Map.of());

            // 401 leads to a refresh and a retry with A2 that gets 200, with no new registration.
            assertEquals(200, conn.sendData("/api/v1/data/logs", "[]"));
            assertEquals("Bearer A2", server.requestsTo("/api/v1/data/logs").get(1).authorization());
            assertEquals(1, server.requestsTo(REGISTER).size());

            // 403 with a refused refresh token, then 404: both end in a new registration.
            assertEquals(200, conn.sendData("/api/v1/data/logs", "[]"));
            // The refresh is now refused, so the 403 ends in a second registration, and the retry
            // gets 200.
            assertEquals(2, server.requestsTo(REGISTER).size());
            // A 404 leads straight to a third registration and a retry that gets 200.
            assertEquals(200, conn.sendData("/api/v1/data/logs", "[]"));
            assertEquals(3, server.requestsTo(REGISTER).size());
            // Re-registration presents the boot token, not an access token.
            assertEquals("Bearer boot", server.requestsTo(REGISTER).get(2).authorization());
        }
    }

    @Test
    void serverOverloadPausesQueuedExport() throws Exception {
        try (FakeServer server = new FakeServer()) {
            // The first events post gets 503 and every later one 200.
            server.on(REGISTER, REGISTERED).on("/api/v1/data/events", new Response(503, ""), new Response(200, ""));
            ServerConnection conn = new ServerConnection(server.url(), "boot");
            conn.register("i1", "app", "env", "1", List.of(), Map.of());
            ChunkedExporter exporter = new ChunkedExporter(conn);
            exporter.exportEvent(new AgentEvent("FIRST", Map.of()));
            server.await("/api/v1/data/events", 1);
            exporter.exportEvent(new AgentEvent("SECOND", Map.of()));
            // For 2.5 s after the 503 the exporter sends nothing more, so SECOND waits in its
            // queue and the count stays at 1.
            Thread.sleep(2500);
            assertEquals(1, server.requestsTo("/api/v1/data/events").size());

            // Closing the exporter sends what is still queued. SECOND goes out and gets the 200.
            exporter.close();
            List<FakeServer.Request> sent = server.requestsTo("/api/v1/data/events");
            assertEquals(2, sent.size());
            assertTrue(sent.get(1).body().contains("SECOND"));
        }
    }
}
