/*
 * Runs an in-process HTTP server on a free loopback port that records every request and answers
 * from per-path scripts. One handler for "/" stores the method, path, Authorization header and
 * body, then looks up the exact path. With no script it answers 200 with "{}". With more than one
 * response left it takes the front one, and the last response stays and repeats from then on.
 * Tests script paths with on(), point clients at url(), and read requests directly or wait with
 * await().
 */
package com.zennorex.core.connection;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Test helper: a loopback HTTP server that answers each path with scripted responses (the last
 * one repeats) and records every request.
 */
public class FakeServer implements AutoCloseable {

    public record Request(String method, String path, String authorization, String body) {}

    public record Response(int status, String body) {}

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, ConcurrentLinkedDeque<Response>> scripts = new ConcurrentHashMap<>();
    private final HttpServer server;

    public FakeServer() throws IOException {
        // Port 0 lets the system pick a free port. The cached thread pool runs handlers
        // concurrently, so one long request cannot hold up the rest.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(ex.getRequestMethod(), path, ex.getRequestHeaders().getFirst("Authorization"), body));
            ConcurrentLinkedDeque<Response> script = scripts.get(path);
            Response r = script == null ? new Response(200, "{}")
                    : script.size() > 1 ? script.poll() : script.peek();
            byte[] bytes = r.body().getBytes(StandardCharsets.UTF_8);
            // HttpServer reads -1 as no response body, whereas 0 would mean a chunked body of
            // unknown length.
            ex.sendResponseHeaders(r.status(), bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
    }

    /** Answers the path with these responses in turn, the last one from then on. */
    public FakeServer on(String path, Response... responses) {
        // Replaces any earlier script for this path; it does not append to it.
        scripts.put(path, new ConcurrentLinkedDeque<>(List.of(responses)));
        return this;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public List<Request> requestsTo(String path) {
        return requests.stream().filter(r -> r.path().equals(path)).toList();
    }

    /** Waits up to 5 s for at least n requests to the path. */
    public List<Request> await(String path, int n) throws InterruptedException {
        // 100 tries of 50 ms give the 5-second limit. Afterwards it returns whatever has arrived,
        // possibly fewer than n, so a caller reading get(0) fails instead of hanging.
        for (int i = 0; i < 100 && requestsTo(path).size() < n; i++) {
            Thread.sleep(50);
        }
        return requestsTo(path);
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }
}
