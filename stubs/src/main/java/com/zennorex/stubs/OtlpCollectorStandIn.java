/*
 * STAND-IN, NOT AN OPENTELEMETRY COLLECTOR. A plain loopback receiver for OTLP over HTTP
 * (protobuf) that records, for each POST /v1/traces, its size and the spans in it (name, trace id,
 * status), in spans.jsonl under the run folder and on stdout. It forwards nothing.
 */
package com.zennorex.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;
import io.opentelemetry.proto.trace.v1.ResourceSpans;
import io.opentelemetry.proto.trace.v1.ScopeSpans;
import io.opentelemetry.proto.trace.v1.Span;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HexFormat;

public class OtlpCollectorStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path runDir;

    public OtlpCollectorStandIn(Path runDir) {
        this.runDir = runDir;
    }

    /** Starts on loopback; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/traces", this::traces);
        server.start();
        return server.getAddress().getPort();
    }

    private void traces(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            // Only protobuf bodies are parsed. JSON-encoded or gzip-compressed OTLP requests,
            // which a real collector accepts, fail here and get a 400.
            ExportTraceServiceRequest request = ExportTraceServiceRequest.parseFrom(body);
            ObjectNode entry = MAPPER.createObjectNode();
            entry.put("size", body.length);
            ArrayNode spans = entry.putArray("spans");
            for (ResourceSpans rs : request.getResourceSpansList()) {
                for (ScopeSpans ss : rs.getScopeSpansList()) {
                    for (Span span : ss.getSpansList()) {
                        spans.addObject()
                                .put("name", span.getName())
                                .put("traceId", HexFormat.of().formatHex(span.getTraceId().toByteArray()))
                                .put("spanId", HexFormat.of().formatHex(span.getSpanId().toByteArray()))
                                .put("status", span.getStatus().getCode().name());
                    }
                }
            }
            synchronized (this) {
                Files.writeString(runDir.resolve("spans.jsonl"), MAPPER.writeValueAsString(entry) + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            System.out.println("[otlp stand-in] POST /v1/traces " + body.length + " bytes, " + spans.size() + " span(s)");
            ex.getResponseHeaders().set("Content-Type", "application/x-protobuf");
            // Success is a 200 with no body, unlike a real collector, which sends back an encoded
            // export response.
            ex.sendResponseHeaders(200, -1);
        } catch (Exception e) {
            System.out.println("[otlp stand-in] bad request: " + e);
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }
}
