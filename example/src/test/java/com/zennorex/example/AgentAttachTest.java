/*
 * Starts ExampleApp as a separate java process and checks what the agent reports. It checks the
 * HTTP health and metrics endpoints while the child runs, then the prefixed JSON lines the agent
 * printed to stderr, and then the diagram files it wrote. Each test gets a fresh temporary folder
 * that serves as the child's working directory and holds its stdout and stderr files. The call
 * order is fixed: start the process, poll the HTTP endpoints with get while it is alive, then wait
 * in finish and parse the captured stderr with lines.
 */
package com.zennorex.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the example in a JVM of its own with {@code -javaagent:} on the built agent jar, as a
 * user starts it, and reads what the agent writes.
 */
class AgentAttachTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Resolved against the test's working directory, so the agent module must already have built
     * this jar before the test runs.
     */
    private static final Path AGENT_JAR = Path.of("../agent/target/zennorex-agent.jar").toAbsolutePath();

    @TempDir
    Path dir;

    private Process start(Map<String, String> props, boolean withAppender) throws IOException {
        // Agent entries are removed so agent classes load only through -javaagent. When
        // withAppender is false, log-appender entries are dropped too, so the child has no
        // forwarding appender on its classpath.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(e -> !e.contains("zennorex-agent"))
                .filter(e -> withAppender || !e.contains("log-appender"))
                .collect(Collectors.joining(File.pathSeparator));
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + AGENT_JAR));
        // Every entry becomes a -D system property of the child, which is where both the example
        // and the agent read their settings.
        props.forEach((k, v) -> cmd.add("-D" + k + "=" + v));
        cmd.addAll(List.of("-cp", classPath, ExampleApp.class.getName()));
        // Output goes to files rather than pipes, so nothing needs draining while the child runs.
        // The files are read only after it exits.
        return new ProcessBuilder(cmd).directory(dir.toFile())
                .redirectOutput(dir.resolve("stdout.txt").toFile())
                .redirectError(dir.resolve("stderr.txt").toFile())
                .start();
    }

    private String finish(Process process) throws Exception {
        // Fails the test if the child has not exited within 90 seconds. Otherwise it returns
        // everything the child wrote to stderr.
        assertTrue(process.waitFor(90, TimeUnit.SECONDS), "example did not stop");
        return Files.readString(dir.resolve("stderr.txt"));
    }

    /**
     * Finds the prefix anywhere in a line and parses the rest of that line as JSON. Lines without
     * the prefix are skipped, and a rest that is not JSON throws.
     */
    private static List<JsonNode> lines(String stderr, String prefix) throws IOException {
        List<JsonNode> result = new ArrayList<>();
        for (String line : stderr.split("\n")) {
            int at = line.indexOf(prefix);
            if (at >= 0) {
                result.add(MAPPER.readTree(line.substring(at + prefix.length())));
            }
        }
        return result;
    }

    /**
     * Polls up to 100 times at 200 ms intervals, about 20 seconds. A refused connection, a non-200
     * status or an empty body all count as not ready yet.
     */
    private static String get(String url) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        for (int i = 0; i < 100; i++) {
            try {
                HttpResponse<String> r = client.send(HttpRequest.newBuilder(URI.create(url)).build(),
                        HttpResponse.BodyHandlers.ofString());
                if (r.statusCode() == 200 && !r.body().isEmpty()) return r.body();
            } catch (IOException e) {
                // not up yet
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no answer from " + url);
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port. The socket is closed on return, so the
        // child can bind the number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private List<String> diagramFiles() throws IOException {
        try (Stream<Path> files = Files.list(dir.resolve("zennorex-diagrams"))) {
            return files.map(f -> f.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void attachedAgentReportsTheExampleInLogMode() throws Exception {
        // Prometheus and health share one port, so both the /zennorex/health and /metrics paths
        // are expected on it.
        int port = freePort();
        // Seven seconds at a 300 ms period makes about 23 orders, enough to reach ids that are
        // multiples of 3, 5 and 7.
        Map<String, String> props = Map.of(
                "example.duration", "7", "example.period", "300",
                "zennorex.agent.metrics.interval", "1",
                "zennorex.agent.prometheus.enabled", "true",
                "zennorex.agent.prometheus.port", String.valueOf(port),
                "zennorex.agent.health.port", String.valueOf(port),
                "zennorex.agent.diagram.debugsvg", "true");
        Process process = start(props, true);
        // Runs while the child is still alive. get keeps retrying until the agent's HTTP server
        // answers.
        JsonNode health = MAPPER.readTree(get("http://localhost:" + port + "/zennorex/health"));
        assertEquals("UP", health.path("status").asText());
        assertEquals("PASS", health.path("checks").path("logForwarding").path("status").asText());
        assertTrue(get("http://localhost:" + port + "/metrics").contains("camel_exchanges_total_count{"));
        // Blocks until the seven-second run ends, which also makes the stop-time lines, such as
        // AGENT_STOPPED, appear in stderr.
        String stderr = finish(process);

        // attach and instrument, startup report
        assertTrue(stderr.contains("=== Zennorex Agent Installed ==="));
        // Three routes: order-timer, process-order and audit.
        assertTrue(stderr.contains("Routes:          3 detected"));
        // diagrams
        assertEquals(3, lines(stderr, "ZENNOREX_DIAGRAM: ").get(0).size());
        assertEquals(List.of("audit.svg", "audit.v1.json", "manifest.json", "order-timer.svg",
                "order-timer.v1.json", "process-order.svg", "process-order.v1.json"), diagramFiles());
        // events
        List<String> events = lines(stderr, "ZENNOREX_EVENT: ").stream().map(e -> e.path("type").asText()).toList();
        assertTrue(events.containsAll(List.of("AGENT_STARTED", "CONFIG_DEFAULTS_APPLIED", "AGENT_STOPPED")), events.toString());
        // metrics
        String metrics = lines(stderr, "ZENNOREX_METRICS: ").toString();
        assertTrue(metrics.contains("\"camel.exchanges.total.count\"") && metrics.contains("\"jvm.memory.used.value\""));
        // execution chunks: resolved toD URI, doCatch as error handler, a failed exchange
        List<JsonNode> chunks = lines(stderr, "ZENNOREX_CHUNK: ");
        String records = chunks.stream().map(c -> c.path("processors").toString()).collect(Collectors.joining());
        // Order 1 is the first order, so this shows the toD URI recorded with its header already
        // substituted.
        assertTrue(records.contains("\"endpointUri\":\"file:target/example-out?fileName=order-1.txt\""));
        // The [^}]* keeps the match inside one JSON object, so errorHandler must belong to the
        // same log3 record.
        assertTrue(Pattern.compile("\"processorId\":\"log3\",\"processorType\":\"log\",\"status\":\"COMPLETED\""
                + "[^}]*\"errorHandler\":true").matcher(records).find());
        // The first failed chunk is expected to come from a multiple of 5 that is not a multiple
        // of 7, such as order 5. orElseThrow fails the test if no chunk failed.
        JsonNode failed = chunks.stream().filter(c -> c.path("status").asText().equals("FAILED")).findFirst().orElseThrow();
        assertEquals("TIMEOUT", failed.path("error").path("errorCategory").asText());
        assertEquals("java.net.SocketTimeoutException", failed.path("error").path("rootCauseType").asText());
        // log forwarding with the MDC, and the agent's own entries
        String logs = lines(stderr, "ZENNOREX_LOGS: ").toString();
        assertTrue(logs.contains("\"zennorex.exchangeId\""));
        assertTrue(logs.contains("\"source\":\"agent\""));

        // A second start with unchanged routes writes no new version.
        finish(start(Map.of("example.duration", "2"), true));
        // The second run reuses the same folder. An unchanged set of files means no v2 diagram was
        // written.
        assertEquals(List.of("audit.svg", "audit.v1.json", "manifest.json", "order-timer.svg",
                "order-timer.v1.json", "process-order.svg", "process-order.v1.json"), diagramFiles());
    }

    @Test
    void disabledAgentInstallsNothing() throws Exception {
        // Runs without the log-appender on the classpath and with the agent turned off by
        // property.
        String stderr = finish(start(Map.of("example.duration", "2", "zennorex.agent.enabled", "false"), false));
        assertTrue(stderr.contains("Zennorex agent is disabled via configuration"));
        assertFalse(stderr.contains("Installed"));
        // The example routes still start, which shows the disabled agent does not stop the
        // application.
        assertTrue(Files.readString(dir.resolve("stdout.txt")).contains("Started process-order"));
    }
}
