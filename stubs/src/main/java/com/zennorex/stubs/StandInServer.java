/*
 * STAND-IN, NOT THE ZENNOREX SERVER. The real server cannot be had here; this plain server on
 * loopback answers exactly what the agent's ServerConnection and SseClient call, so that the
 * agent's HTTP mode runs end to end: registration, config, heartbeats, data ingest, SSE commands
 * queued by an operator, and their acknowledgements. It keeps everything in memory (a restart
 * forgets agents and tokens) and writes what it receives under its run folder.
 */
package com.zennorex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Settings (all optional): --port 8085, --token dev-bootstrap-token, --heartbeat-ms 10000,
 * --config &lt;application config JSON file&gt;, --run-dir stubs-run, --otlp-port 4318 (0: no
 * OpenTelemetry collector stand-in).
 *
 * <p>Operator paths: {@code POST /operator/commands/{type}[?agent=id]} with the command payload
 * as body queues a command for the agent (for every agent when none is named); a config-update
 * payload without a signature is signed with this stand-in's Ed25519 key.
 * {@code GET /operator/state} shows the agents, their route states and acknowledgements.
 */
public class StandInServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern AGENT_PATH =
            Pattern.compile("/api/v1/agents/([^/]+)/(refresh|heartbeat|deregister|events|commands/([^/]+)/ack)");

    private final String bootstrapToken;
    private final long heartbeatIntervalMs;
    private final Path configFile;
    private final Path runDir;
    private final KeyPair keyPair;
    private final Map<String, Agent> agents = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> received = new ConcurrentHashMap<>();
    private final AtomicInteger commandIds = new AtomicInteger();
    private HttpServer server;

    static final class Agent {
        final String instanceId;
        volatile String accessToken;
        volatile String refreshToken;
        volatile JsonNode registration;
        volatile JsonNode routeStates;
        volatile boolean deregistered;
        final ArrayNode acks = MAPPER.createArrayNode();
        final LinkedBlockingDeque<String> events = new LinkedBlockingDeque<>();

        Agent(String instanceId) {
            this.instanceId = instanceId;
        }
    }

    public StandInServer(String bootstrapToken, long heartbeatIntervalMs, Path configFile, Path runDir)
            throws Exception {
        this.bootstrapToken = bootstrapToken;
        this.heartbeatIntervalMs = heartbeatIntervalMs;
        this.configFile = configFile;
        this.runDir = runDir;
        this.keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        Path runDir = Path.of(opts.getOrDefault("run-dir", "stubs-run"));
        Files.createDirectories(runDir);
        String config = opts.get("config");
        StandInServer stub = new StandInServer(opts.getOrDefault("token", "dev-bootstrap-token"),
                Long.parseLong(opts.getOrDefault("heartbeat-ms", "10000")),
                config != null ? Path.of(config) : null, runDir);
        int port = stub.start(Integer.parseInt(opts.getOrDefault("port", "8085")));
        System.out.println("[server stand-in] listening on http://localhost:" + port + " (run dir " + runDir + ")");
        int otlpPort = Integer.parseInt(opts.getOrDefault("otlp-port", "4318"));
        if (otlpPort > 0) {
            int p = new OtlpCollectorStandIn(runDir).start(otlpPort);
            System.out.println("[otlp stand-in] listening on http://localhost:" + p + "/v1/traces");
        }
    }

    /** Starts on loopback; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher m = AGENT_PATH.matcher(path);
            if (path.equals("/api/v1/agents/register") && method.equals("POST")) {
                register(ex);
            } else if (m.matches()) {
                agentCall(ex, m);
            } else if (path.startsWith("/api/v1/config/") && method.equals("GET")) {
                if (tokenOwner(ex) == null) {
                    send(ex, 401, "{\"error\":\"unknown token\"}");
                } else {
                    config(ex, path.substring("/api/v1/config/".length()));
                }
            } else if (path.startsWith("/api/v1/data/") && method.equals("POST")) {
                if (tokenOwner(ex) == null) {
                    send(ex, 401, "{\"error\":\"unknown token\"}");
                } else {
                    data(ex, path.substring("/api/v1/data/".length()));
                }
            } else if (path.startsWith("/operator/commands/") && method.equals("POST")) {
                queueCommand(ex, path.substring("/operator/commands/".length()));
            } else if (path.equals("/operator/state")) {
                send(ex, 200, MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(state()));
            } else {
                send(ex, 404, "{\"error\":\"no such path\"}");
            }
        } catch (Exception e) {
            System.out.println("[server stand-in] " + ex.getRequestURI() + " failed: " + e);
            send(ex, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        } finally {
            ex.close();
        }
    }

    private void register(HttpExchange ex) throws IOException {
        if (!("Bearer " + bootstrapToken).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "{\"error\":\"bad bootstrap token\"}");
            return;
        }
        JsonNode body = MAPPER.readTree(ex.getRequestBody());
        String instanceId = body.path("instanceId").asText(UUID.randomUUID().toString());
        Agent agent = agents.computeIfAbsent(instanceId, Agent::new);
        if (agent.accessToken != null) {
            accessTokens.remove(agent.accessToken);
        }
        agent.accessToken = UUID.randomUUID().toString();
        agent.refreshToken = UUID.randomUUID().toString();
        agent.registration = body;
        agent.deregistered = false;
        accessTokens.put(agent.accessToken, instanceId);
        record("registrations", body);
        System.out.println("[server stand-in] registered " + instanceId + " routes=" + body.path("routeIds")
                + " capabilities=" + body.path("capabilities"));

        ObjectNode response = MAPPER.createObjectNode();
        response.put("instanceId", instanceId);
        response.put("accessToken", agent.accessToken);
        response.put("refreshToken", agent.refreshToken);
        response.put("heartbeatIntervalMs", heartbeatIntervalMs);
        response.put("serverPublicKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
        send(ex, 200, MAPPER.writeValueAsString(response));
    }

    private void agentCall(HttpExchange ex, Matcher m) throws Exception {
        Agent agent = agents.get(m.group(1));
        if (agent == null) {
            send(ex, 404, "{\"error\":\"unknown instance\"}");
            return;
        }
        String call = m.group(2);
        if (call.equals("refresh")) {
            JsonNode body = MAPPER.readTree(ex.getRequestBody());
            if (!body.path("refreshToken").asText("").equals(agent.refreshToken)) {
                send(ex, 401, "{\"error\":\"bad refresh token\"}");
                return;
            }
            accessTokens.remove(agent.accessToken);
            agent.accessToken = UUID.randomUUID().toString();
            agent.refreshToken = UUID.randomUUID().toString();
            accessTokens.put(agent.accessToken, agent.instanceId);
            System.out.println("[server stand-in] refreshed tokens of " + agent.instanceId);
            send(ex, 200, MAPPER.writeValueAsString(Map.of("accessToken", agent.accessToken,
                    "refreshToken", agent.refreshToken)));
            return;
        }
        if (!agent.instanceId.equals(tokenOwner(ex))) {
            send(ex, 401, "{\"error\":\"unknown token\"}");
            return;
        }
        switch (call) {
            case "heartbeat" -> {
                JsonNode body = MAPPER.readTree(ex.getRequestBody());
                agent.routeStates = body.path("routeStates");
                record("heartbeats", body);
                System.out.println("[server stand-in] heartbeat from " + agent.instanceId + " routeStates=" + agent.routeStates);
                send(ex, 200, "{}");
            }
            case "deregister" -> {
                agent.deregistered = true;
                System.out.println("[server stand-in] deregistered " + agent.instanceId);
                send(ex, 200, "{}");
            }
            case "events" -> streamEvents(ex, agent);
            default -> {
                ObjectNode ack = (ObjectNode) MAPPER.readTree(ex.getRequestBody());
                ack.put("commandId", m.group(3));
                synchronized (agent.acks) {
                    agent.acks.add(ack);
                }
                record("acks", ack);
                System.out.println("[server stand-in] ack " + ack);
                send(ex, 200, "{}");
            }
        }
    }

    private void config(HttpExchange ex, String application) throws IOException {
        String body = configFile != null && Files.exists(configFile)
                ? Files.readString(configFile)
                : MAPPER.writeValueAsString(Map.of("application", application, "version", 0));
        send(ex, 200, body);
    }

    private void data(HttpExchange ex, String kind) throws IOException {
        JsonNode body = MAPPER.readTree(ex.getRequestBody());
        List<JsonNode> items = body.isArray() ? MAPPER.convertValue(body, MAPPER.getTypeFactory()
                .constructCollectionType(List.class, JsonNode.class)) : List.of(body);
        for (JsonNode item : items) {
            record(kind, item);
        }
        int total = received.computeIfAbsent(kind, k -> new AtomicInteger()).addAndGet(items.size());
        System.out.println("[server stand-in] " + kind + ": " + items.size() + " item(s), " + total + " in all");
        send(ex, 200, "{}");
    }

    private void streamEvents(HttpExchange ex, Agent agent) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        System.out.println("[server stand-in] SSE stream opened by " + agent.instanceId);
        os.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
        os.flush();
        while (true) {
            String event;
            try {
                event = agent.events.poll(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            try {
                os.write((event != null ? event : ": keepalive\n\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            } catch (IOException e) {
                if (event != null) {
                    agent.events.offerFirst(event);
                }
                return;
            }
        }
    }

    private void queueCommand(HttpExchange ex, String type) throws Exception {
        byte[] raw = ex.getRequestBody().readAllBytes();
        ObjectNode payload = raw.length == 0 ? MAPPER.createObjectNode() : (ObjectNode) MAPPER.readTree(raw);
        if (type.equals("config-update") && !payload.has("signature")) {
            // Signed over the payload without its signature, written compactly, as the agent
            // checks it.
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(keyPair.getPrivate());
            signer.update(MAPPER.writeValueAsString(payload).getBytes(StandardCharsets.UTF_8));
            payload.put("signature", Base64.getEncoder().encodeToString(signer.sign()));
        }
        String only = queryParam(ex.getRequestURI(), "agent");
        ArrayNode queued = MAPPER.createArrayNode();
        for (Agent agent : agents.values()) {
            if (only != null && !only.equals(agent.instanceId)) continue;
            String commandId = "cmd-" + commandIds.incrementAndGet();
            agent.events.add("event: " + type + "\nid: " + commandId + "\ndata: "
                    + MAPPER.writeValueAsString(payload) + "\n\n");
            queued.add(MAPPER.createObjectNode().put("agent", agent.instanceId).put("commandId", commandId));
            System.out.println("[server stand-in] queued " + type + " " + commandId + " for " + agent.instanceId);
        }
        send(ex, queued.isEmpty() ? 404 : 200, MAPPER.writeValueAsString(Map.of("queued", queued)));
    }

    private ObjectNode state() {
        ObjectNode state = MAPPER.createObjectNode();
        ObjectNode agentsNode = state.putObject("agents");
        for (Agent agent : agents.values()) {
            ObjectNode a = agentsNode.putObject(agent.instanceId);
            a.set("registration", agent.registration);
            a.set("routeStates", agent.routeStates);
            a.put("deregistered", agent.deregistered);
            synchronized (agent.acks) {
                a.set("acks", agent.acks.deepCopy());
            }
        }
        ObjectNode counts = state.putObject("received");
        received.forEach((k, v) -> counts.put(k, v.get()));
        return state;
    }

    private String tokenOwner(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
    }

    private static String queryParam(URI uri, String name) {
        String query = uri.getQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name) && kv.length == 2) return kv[1];
        }
        return null;
    }

    private synchronized void record(String kind, JsonNode item) throws IOException {
        Files.writeString(runDir.resolve(kind + ".jsonl"), MAPPER.writeValueAsString(item) + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
