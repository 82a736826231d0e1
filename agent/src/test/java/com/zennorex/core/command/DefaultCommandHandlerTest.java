/*
 * Sends each server command through SseClient.dispatchEvent to a DefaultCommandHandler and reads
 * back the acknowledgement the handler posts to a FakeServer. setUp builds a fresh Ed25519 key
 * pair whose public half the ConfigVerifier trusts. It also builds a harness with replay, route
 * control and expression testing on and a 20-character payload limit. A ServerConnection
 * registered as i1 places every ack under /api/v1/agents/i1. tearDown closes the harness before
 * the server, which clears every property in its settings map, including the switches tests turn
 * off.
 */
package com.zennorex.core.command;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zennorex.common.json.ZennorexJson;
import com.zennorex.common.model.EngineLevel;
import com.zennorex.common.model.ExecutionChunk;
import com.zennorex.core.ZennorexAgentConfig.PayloadCaptureMode;
import com.zennorex.core.collector.CollectorHarness;
import com.zennorex.core.connection.ConfigVerifier;
import com.zennorex.core.connection.FakeServer;
import com.zennorex.core.connection.ServerConnection;
import com.zennorex.core.connection.SseClient;
import com.zennorex.core.logging.LogLevelSetter;
import com.zennorex.core.tap.TapEvaluator;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.builder.RouteBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each server command, from an SSE event to its acknowledgement. */
class DefaultCommandHandlerTest {

    /**
     * Gives each dispatched command a fresh id c1, c2, and so on; the ack path is built from that
     * id, so acks of one test never collide.
     */
    private final AtomicInteger ids = new AtomicInteger();
    private KeyPair keys;
    private FakeServer server;
    private CollectorHarness h;
    private DefaultCommandHandler handler;
    private SseClient sse;

    @BeforeEach
    void setUp() throws Exception {
        keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Registration answers with instance i1 and its tokens. Any unscripted path, such as an
        // ack, gets the server's default 200 with "{}".
        server = new FakeServer().on("/api/v1/agents/register", new FakeServer.Response(200,
                "{\"instanceId\":\"i1\",\"accessToken\":\"A1\",\"refreshToken\":\"R1\"}"));
        h = new CollectorHarness(Map.of("zennorex.agent.replay.enabled", "true",
                "zennorex.agent.routecontrol.enabled", "true",
                "zennorex.agent.testexpression.enabled", "true",
                "zennorex.agent.logs.level", "WARN",
                "zennorex.agent.payload.maxsize", "20",
                "zennorex.agent.config.cachedir", "target/test-config-cache"), new RouteBuilder() {
            @Override
            public void configure() {
                from("direct:orders").routeId("orders").setHeader("n", simple("${body}")).id("n");
                // A timer route whose first tick waits an hour, so it runs nothing during a test.
                // Replay on it is expected to run in processor mode, unlike the direct route, and
                // route control has a live consumer to suspend.
                from("timer:tick?delay=3600000").routeId("ticker").setHeader("n", simple("${body}")).id("tick");
            }
        });
        // set-taps commands reach the collector through this evaluator; without it, tap attributes
        // could not show in chunks.
        h.collector.setTapEvaluator(new TapEvaluator(h.context, 500, 10));
        ServerConnection conn = new ServerConnection(server.url(), "boot");
        conn.register("i1", "app", "env", "1", List.of(), Map.of());
        handler = new DefaultCommandHandler(new ConfigVerifier(keys.getPublic().getEncoded()), conn,
                h.collector, h.config, h.context);
        // Route control reports through the notifier's tracker, the same one the route-control
        // test reads states from.
        handler.setRouteStateTracker(h.notifier.getRouteStateTracker());
        sse = new SseClient(conn, handler);
    }

    @AfterEach
    void tearDown() {
        h.close();
        server.close();
    }

    /** Dispatches the command as the SSE client does and returns its acknowledgement. */
    private JsonNode command(String type, String payload) throws Exception {
        String id = "c" + ids.incrementAndGet();
        sse.dispatchEvent(type, payload, id);
        String path = "/api/v1/agents/i1/commands/" + id + "/ack";
        // Waits up to 5 s for the one ack at this id's path and parses its JSON body.
        return ZennorexJson.mapper().readTree(server.await(path, 1).get(0).body());
    }

    /**
     * The signature covers the mapper's serialization of the payload before the signature field is
     * added to that same node. Any change to the text after signing breaks the match.
     */
    private String signed(ObjectNode payload) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        signer.update(ZennorexJson.mapper().writeValueAsString(payload).getBytes(StandardCharsets.UTF_8));
        payload.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
        return payload.toString();
    }

    @Test
    void configUpdateIsAppliedOnlyWhenItsSignatureHolds() throws Exception {
        ObjectNode update = (ObjectNode) ZennorexJson.mapper().readTree(
                "{\"version\":4,\"engineLevel\":\"COMPLETE\",\"agentLogLevel\":\"DEBUG\",\"applicationLogLevel\":\"INFO\"}");
        // An update with no signature is refused.
        assertEquals("FAILURE", command("config-update", update.toString()).path("status").asText());
        // The copy is signed while it still says COMPLETE and is then edited to NONE, so its
        // signature no longer holds. The engine level stays at REGULAR.
        String tampered = signed(update.deepCopy()).replace("COMPLETE", "NONE");
        assertEquals("Invalid signature", command("config-update", tampered).path("message").asText());
        assertEquals(EngineLevel.REGULAR, h.config.getEngineLevel());

        // A correctly signed update sets the engine level and application log level on the config.
        // It sets the agent log level as a system property and emits a CONFIG_APPLIED event.
        assertEquals("SUCCESS", command("config-update", signed(update)).path("status").asText());
        assertEquals(EngineLevel.COMPLETE, h.config.getEngineLevel());
        assertEquals("INFO", h.config.getApplicationLogLevel());
        assertEquals("DEBUG", System.getProperty(LogLevelSetter.AGENT_THRESHOLD_PROPERTY));
        assertTrue(h.exporter.events.stream().anyMatch(e -> e.getType().equals("CONFIG_APPLIED")));
    }

    @Test
    void tracedProcessorsAreSet() throws Exception {
        command("set-traced-processors", "{\"processors\":{\"n\":\"input\"}}");
        assertEquals(Map.of("n", PayloadCaptureMode.INPUT), h.config.getTracedProcessors());
        command("set-traced-processors", "{}");
        assertEquals(Map.of(), h.config.getTracedProcessors());
    }

    @Test
    void replayRunsInProducerOrProcessorModeAndIsRefusedWhenNotAllowed() throws Exception {
        // Replay on the direct route runs in producer mode. The ack's data field is a JSON string,
        // so it is parsed a second time. The replayed chunk carries the given original exchange id
        // and the replay id returned in the ack, and a REPLAY_EXECUTED event follows.
        JsonNode producer = command("replay", "{\"routeId\":\"orders\",\"nonce\":\"n1\",\"originalExchangeId\":\"X-1\","
                + "\"exchange\":{\"body\":\"7\",\"headers\":{\"h\":\"v\"}}}");
        JsonNode data = ZennorexJson.mapper().readTree(producer.path("data").asText());
        assertEquals("producer", data.path("mode").asText());
        ExecutionChunk replayed = h.exporter.finalChunks("orders").get(0);
        assertEquals("X-1", replayed.getOriginalExchangeId());
        assertEquals(data.path("replayExchangeId").asText(), replayed.getReplayExchangeId());
        assertTrue(h.exporter.events.stream().anyMatch(e -> e.getType().equals("REPLAY_EXECUTED")));

        JsonNode processor = command("replay", "{\"routeId\":\"ticker\",\"nonce\":\"n2\",\"exchange\":{\"body\":\"8\"}}");
        assertEquals("processor", ZennorexJson.mapper().readTree(processor.path("data").asText()).path("mode").asText());

        // Nonce n1 is already spent by the first replay, so reusing it is refused.
        assertEquals("Nonce already used or empty", command("replay",
                "{\"routeId\":\"orders\",\"nonce\":\"n1\",\"exchange\":{\"body\":\"7\"}}").path("message").asText());
        // This body is longer than the 20-character payload limit set in setUp.
        assertTrue(command("replay", "{\"routeId\":\"orders\",\"nonce\":\"n3\",\"exchange\":{\"body\":\"more than twenty characters\"}}")
                .path("message").asText().startsWith("Replay body exceeds max size"));
        // The switch is one of the harness settings, so close() clears it after this test.
        System.setProperty("zennorex.agent.replay.enabled", "false");
        h.config.reload();
        assertEquals("Replay not enabled", command("replay",
                "{\"routeId\":\"orders\",\"nonce\":\"n4\",\"exchange\":{\"body\":\"7\"}}").path("message").asText());
    }

    @Test
    void tapsSetByCommandShowInChunks() throws Exception {
        // The tap reads header n on processor n's output. The route sets that header from the
        // body, so sending "42" puts "42" into the chunk's attributes under the name order.
        assertEquals("SUCCESS", command("set-taps", "{\"taps\":[{\"tapId\":\"t1\",\"processorId\":\"n\","
                + "\"attributeName\":\"order\",\"expression\":\"${header.n}\",\"target\":\"OUTPUT\"}]}").path("status").asText());
        h.template().sendBody("direct:orders", "42");
        assertEquals("42", h.exporter.finalChunks("orders").get(0).getAttributes().get("order"));
    }

    @Test
    void testExpressionEvaluatesOverTheGivenBodyAndIsRefusedWhenNotAllowed() throws Exception {
        // The expression runs over the body given in the command, and the result comes back as
        // JSON inside the ack's data string. An empty expression is refused by name.
        JsonNode ack = command("test-expression", "{\"expression\":\"${body.toUpperCase()}\",\"body\":\"hello\"}");
        assertEquals("{\"result\":\"HELLO\"}", ack.path("data").asText());
        assertEquals("Expression is required", command("test-expression", "{\"expression\":\"\"}").path("message").asText());

        System.setProperty("zennorex.agent.testexpression.enabled", "false");
        h.config.reload();
        assertEquals("Expression testing not enabled", command("test-expression",
                "{\"expression\":\"${body}\",\"body\":\"hello\"}").path("message").asText());
    }

    @Test
    void routeControlSuspendsAndResumesTrackedRoutes() throws Exception {
        // Suspend and then resume the ticker. The tracker must show Suspended and then Started. An
        // unknown action is refused with the list of valid ones.
        JsonNode ack = command("route-control", "{\"routeId\":\"ticker\",\"action\":\"suspend\",\"nonce\":\"r1\"}");
        assertEquals("SUCCESS", ack.path("status").asText());
        assertEquals("Suspended", h.notifier.getRouteStateTracker().getRouteStates().get("ticker"));
        command("route-control", "{\"routeId\":\"ticker\",\"action\":\"resume\",\"nonce\":\"r2\"}");
        assertEquals("Started", h.notifier.getRouteStateTracker().getRouteStates().get("ticker"));
        assertEquals("Unknown action: jump (valid: start, stop, suspend, resume)", command("route-control",
                "{\"routeId\":\"ticker\",\"action\":\"jump\",\"nonce\":\"r3\"}").path("message").asText());

        // With route control switched off, even a valid stop command is refused.
        System.setProperty("zennorex.agent.routecontrol.enabled", "false");
        h.config.reload();
        assertEquals("Route control not enabled", command("route-control",
                "{\"routeId\":\"ticker\",\"action\":\"stop\",\"nonce\":\"r4\"}").path("message").asText());
    }

    @Test
    void unknownCommandsAndCommandsPastTheRateLimitAreRefused() throws Exception {
        // A command type with no handler is refused by name.
        assertEquals("Unknown command: reboot", command("reboot", "{}").path("message").asText());
        for (int i = 0; i < 60; i++) {
            // handleCommand is called directly, with no ack. Sixty deep-trace commands in a row
            // succeed with an empty payload, and the sixty-first is refused by the rate limit.
            assertEquals("SUCCESS", handler.handleCommand("deep-trace", ZennorexJson.mapper().readTree("{}"), null).getStatus());
        }
        assertEquals("FAILURE", handler.handleCommand("deep-trace", ZennorexJson.mapper().readTree("{}"), null).getStatus());
    }
}
