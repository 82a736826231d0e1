package com.zennorex.core.connection;

import com.zennorex.common.json.ZennorexJson;
import com.zennorex.core.command.CommandHandler;
import com.zennorex.core.command.CommandResult;
import com.zennorex.core.metrics.MetricsBridge;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

/**
 * SSE client for receiving commands from the Zennorex server.
 * Uses the JDK HttpClient and reads the SSE stream line by line.
 *
 * <p>SSE stream reading runs on a dedicated daemon thread with automatic reconnection
 * and exponential backoff (1s initial, 60s max).
 *
 * <p>Uses Jackson to parse SSE event payloads.
 */
public class SseClient {

    private static final Logger LOG = LoggerFactory.getLogger(SseClient.class);
    private static final ObjectMapper MAPPER = ZennorexJson.mapper();
    /**
     * The limit is checked before each append, so the buffer can exceed it by one line before the
     * event is discarded.
     */
    private static final int MAX_EVENT_SIZE = 1024 * 1024; // 1MB

    private final ServerConnection serverConnection;
    private final CommandHandler commandHandler;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private Thread sseThread;
    /**
     * Written by the SSE thread on each dispatched event and sent as Last-Event-ID on reconnect,
     * so the server can resume after it.
     */
    private volatile String lastEventId;
    private volatile MetricsBridge metricsBridge;

    public SseClient(ServerConnection serverConnection, CommandHandler commandHandler) {
        this.serverConnection = serverConnection;
        this.commandHandler = commandHandler;
    }

    public void setMetricsBridge(MetricsBridge metricsBridge) {
        this.metricsBridge = metricsBridge;
    }

    /**
     * Start the SSE client on a background daemon thread.
     * The thread opens the SSE stream and reconnects on failure with exponential backoff.
     */
    public void start() {
        // A second start while running does nothing. Only the call that flips the flag creates the
        // thread.
        if (running.compareAndSet(false, true)) {
            sseThread = new Thread(this::connectLoop, "zennorex-sse");
            sseThread.setDaemon(true);
            sseThread.start();
        }
    }

    /**
     * Stop the SSE client and interrupt the background thread.
     */
    public void stop() {
        // The flag is cleared before the interrupt, so the loop sees false when sleep or a read
        // wakes up.
        running.set(false);
        if (sseThread != null) {
            sseThread.interrupt();
        }
    }

    /**
     * Main loop: connect, read until failure, then reconnect with exponential backoff.
     */
    private void connectLoop() {
        // Backoff sequence after repeated failures: 1s, 2s, 4s, 8s, 16s, 32s, then capped at 60s.
        long backoffMs = 1000;
        final long maxBackoffMs = 60000;

        while (running.get()) {
            try {
                // Normal return, including a closed stream or an auth refresh, counts as success.
                // The next wait is therefore 1s, after which the backoff doubles again.
                connect();
                backoffMs = 1000; // reset on successful connection
            } catch (Exception e) {
                // Failures caused by stop() are not logged.
                if (!running.get()) return;
                LOG.warn("Zennorex: SSE connection failed: {}", e.getMessage());
            }

            if (!running.get()) return;

            try {
                LOG.debug("Zennorex: SSE reconnecting in {}ms", backoffMs);
                if (metricsBridge != null) metricsBridge.recordSseReconnect();
                Thread.sleep(backoffMs);
                backoffMs = Math.min(backoffMs * 2, maxBackoffMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Open SSE stream and read events until connection drops or error occurs.
     */
    private void connect() throws Exception {
        String url = serverConnection.getBaseUrl() + "/api/v1/agents/"
                + serverConnection.getInstanceId() + "/events";

        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + serverConnection.getAccessToken())
                .header("Accept", "text/event-stream")
                .header("X-Zennorex-Protocol-Version", "1")
                .GET()
                .timeout(Duration.ofMinutes(5));

        // Sent only after at least one event with an id has been dispatched.
        if (lastEventId != null) {
            builder.header("Last-Event-ID", lastEventId);
        }

        HttpResponse<Stream<String>> response =
                serverConnection.getHttpClient().send(builder.build(),
                        HttpResponse.BodyHandlers.ofLines());

        // Only a 200 stream is read; any other answer's body is closed here to release its
        // connection.
        if (response.statusCode() != 200) response.body().close();

        // After a refresh or re-registration, the next attempt builds a new request and reads the
        // access token again.
        if (handleAuthFailure(response)) return;

        if (response.statusCode() != 200) {
            throw new RuntimeException("SSE connection returned HTTP " + response.statusCode());
        }

        LOG.debug("Zennorex: SSE connected (lastEventId={})", lastEventId);
        readSseStream(response);
    }

    /**
     * Handle 401/403 by re-authenticating. Returns true if auth failed (connection should be closed).
     */
    private boolean handleAuthFailure(HttpResponse<?> response) throws Exception {
        if (response.statusCode() != 401 && response.statusCode() != 403) return false;
        try {
            serverConnection.refreshToken();
        } catch (TokenRefreshFailedException e) {
            // An expired refresh credential falls back to full re-registration. Any other
            // exception from refreshToken propagates and counts as a connection failure.
            serverConnection.reRegister();
        }
        return true;
    }

    /**
     * Read SSE lines from the response stream and dispatch complete events.
     */
    private void readSseStream(HttpResponse<Stream<String>> response) {
        SseEventBuilder eventBuilder = new SseEventBuilder();

        try (Stream<String> lines = response.body()) {
            Iterator<String> iterator = lines.iterator();

            // The running flag is rechecked per line, so stop() ends reading at the next received
            // line.
            while (iterator.hasNext() && running.get()) {
                String line = iterator.next();
                processLine(line, eventBuilder);
            }
        }
    }

    private void processLine(String line, SseEventBuilder builder) {
        // A blank line terminates an event. Lines starting with ':' and unknown fields are
        // ignored.
        if (line.isEmpty()) {
            builder.dispatchAndReset();
        } else if (line.startsWith("event:")) {
            // The prefix length is cut and the value trimmed, so "event: x" and "event:x" both
            // give "x".
            builder.eventType = line.substring(6).trim();
        } else if (line.startsWith("data:")) {
            // Each data line is trimmed, so leading and trailing whitespace in the payload is not
            // preserved.
            builder.appendData(line.substring(5).trim());
        } else if (line.startsWith("id:")) {
            builder.eventId = line.substring(3).trim();
        }
    }

    /** Accumulates SSE event fields across lines, dispatches on blank line boundary. */
    private class SseEventBuilder {
        String eventType;
        String eventId;
        final StringBuilder dataBuffer = new StringBuilder();

        void appendData(String data) {
            // Discarding also clears the type and id, so the remaining lines of that event are not
            // dispatched unless a new event: line arrives.
            if (dataBuffer.length() > MAX_EVENT_SIZE) {
                LOG.warn("Zennorex: SSE event data exceeds 1MB limit, discarding");
                reset();
                return;
            }
            // Multiple data lines are joined with '\n', e.g. "data: a" then "data: b" gives
            // "a\nb".
            if (dataBuffer.length() > 0) {
                dataBuffer.append('\n');
            }
            dataBuffer.append(data);
        }

        void dispatchAndReset() {
            // Events without an event: line are dropped even when they carry data.
            if (eventType != null && dataBuffer.length() > 0) {
                if (eventId != null) {
                    // Recorded before dispatch, so a reconnect resumes after this event even when
                    // handling it fails.
                    lastEventId = eventId;
                }
                dispatchEvent(eventType, dataBuffer.toString().trim(), eventId);
            }
            reset();
        }

        void reset() {
            eventType = null;
            eventId = null;
            dataBuffer.setLength(0);
        }
    }

    /**
     * Parse the SSE event data as JSON and dispatch to the command handler.
     * Ping events are silently ignored.
     */
    public void dispatchEvent(String eventType, String data, String eventId) {
        // Ping events are neither parsed nor acknowledged.
        if ("ping".equals(eventType)) {
            return; // heartbeat keepalive, no action needed
        }

        try {
            JsonNode payload = MAPPER.readTree(data);
            CommandResult result = commandHandler.handleCommand(eventType, payload, eventId);
            LOG.info("Zennorex: Command '{}' -> {}", eventType, result);

            // Commands without an id are handled but never acknowledged.
            if (eventId != null) {
                serverConnection.acknowledgeCommand(eventId, result.getStatus(),
                        result.getMessage(), result.getData());
            }
        } catch (Exception e) {
            LOG.error("Zennorex: Failed to handle SSE event '{}': {}", eventType, e.getMessage(), e);
            if (eventId != null) {
                try {
                    // Parse errors and handler exceptions are both reported to the server as
                    // FAILURE with the exception message.
                    serverConnection.acknowledgeCommand(eventId, "FAILURE", e.getMessage(), null);
                } catch (Exception ackEx) {
                    // Failure acknowledgement is best effort
                }
            }
        }
    }
}
