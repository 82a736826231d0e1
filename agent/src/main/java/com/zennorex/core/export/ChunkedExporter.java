/*
 * Buffers execution chunks, metrics snapshots, agent events and log entries in four bounded
 * in-memory queues and posts them to the server as JSON from one background thread. Callers
 * enqueue through the export methods, and every second the scheduler calls flush, which takes up
 * to 50 items from each queue and sends each batch to its own endpoint. A 503 reply sets a shared
 * pause deadline that later ticks honour. Route diagrams skip the queues and are posted at once on
 * the caller's thread. close stops the scheduler and then drains whatever is still queued.
 */
package com.zennorex.core.export;

import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.json.ZennorexJson;
import com.zennorex.common.model.AgentEvent;
import com.zennorex.common.model.ExecutionChunk;
import com.zennorex.common.model.LogEntry;
import com.zennorex.common.model.MetricsSnapshot;
import com.zennorex.core.connection.ServerConnection;
import com.zennorex.core.metrics.MetricsBridge;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Exporter that sends data to the Zennorex Server via HTTP POST.
 * <p>
 * Chunks, metrics, events, and log entries are queued internally and flushed every
 * second on a background thread.
 * Queue sizes are capped at {@value MAX_QUEUE_SIZE}; further entries are dropped.
 * Diagrams are sent immediately.
 * <p>
 * On HTTP 503 (backpressure), queued exports pause for 10 seconds.
 * On other errors, the batch is discarded and logged.
 */
public class ChunkedExporter implements Exporter {

    private static final Logger LOG = LoggerFactory.getLogger(ChunkedExporter.class);
    private static final ObjectMapper MAPPER = ZennorexJson.mapper();

    /**
     * Holding about 1000 items per queue at 50 items per one-second tick means a full queue needs
     * about 20 ticks to empty once producers stop.
     */
    private static final int MAX_QUEUE_SIZE = 1000;
    private static final int BATCH_SIZE = 50;

    private final ServerConnection serverConnection;
    /**
     * Volatile so that a bridge set on another thread is seen by the exporter thread; null
     * disables drop and export counting.
     */
    private volatile MetricsBridge metricsBridge;

    private final ConcurrentLinkedQueue<ExecutionChunk> chunkQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<MetricsSnapshot> metricsQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<AgentEvent> eventQueue = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<LogEntry> logQueue = new ConcurrentLinkedQueue<>();

    private final ScheduledExecutorService scheduler;
    /**
     * Epoch-millisecond deadline before which scheduled flushes do nothing; 0 means no pause is
     * active.
     */
    private final AtomicLong pauseUntil = new AtomicLong(0);

    // Drop counters for monitoring backpressure
    private final AtomicLong droppedChunks = new AtomicLong(0);
    private final AtomicLong droppedMetrics = new AtomicLong(0);
    private final AtomicLong droppedEvents = new AtomicLong(0);
    private final AtomicLong droppedLogs = new AtomicLong(0);
    /**
     * One timestamp shared by all four drop paths, so at most one queue-full warning is logged per
     * 10 seconds across every queue, not one per queue.
     */
    private volatile long lastDropWarningMs = 0;

    public ChunkedExporter(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
        // With a single thread, flushes never overlap, so each batch is polled and sent by one
        // thread at a time.
        ScheduledThreadPoolExecutor sched = new ScheduledThreadPoolExecutor(1);
        sched.setThreadFactory(r -> {
            Thread t = new Thread(r, "zennorex-chunk-exporter");
            // A daemon thread does not keep the JVM alive, so shutdown does not wait on this
            // exporter unless close is called.
            t.setDaemon(true);
            return t;
        });
        this.scheduler = sched;
        // First flush runs 1 second after construction and then every second; each flush method
        // catches its own exceptions, which matters because a periodic task that throws is never
        // run again.
        this.scheduler.scheduleAtFixedRate(this::flush, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Set the metrics bridge for recording export metrics.
     *
     * @param metricsBridge the metrics bridge (may be null to disable metric recording)
     */
    public void setMetricsBridge(MetricsBridge metricsBridge) {
        this.metricsBridge = metricsBridge;
    }

    @Override
    public void exportChunk(ExecutionChunk chunk) {
        // Dropped chunks are the only kind also reported to the metrics bridge, here with reason
        // queue_full.
        if (chunkQueue.size() >= MAX_QUEUE_SIZE) {
            long dropped = droppedChunks.incrementAndGet();
            long now = System.currentTimeMillis();
            // Example: a drop at 10000 ms after a warning at 0 ms logs nothing, because the gap
            // must be strictly greater than 10000.
            if (now - lastDropWarningMs > 10000) {
                lastDropWarningMs = now;
                LOG.warn("Chunk queue full ({} max), {} chunks dropped total", MAX_QUEUE_SIZE, dropped);
            }
            if (metricsBridge != null) {
                metricsBridge.recordChunkDropped("queue_full");
            }
            return;
        }
        chunkQueue.add(chunk);
    }

    /**
     * Runs on the caller's thread and blocks for the HTTP call; failures are only logged, never
     * retried, and the pause deadline does not apply.
     */
    @Override
    public void exportDiagrams(List<RouteGraph> graphs) {
        try {
            String json = MAPPER.writeValueAsString(graphs);
            int status = serverConnection.sendData("/api/v1/data/diagrams", json);
            // Any status from 400 up counts as a failure, including 503, which here only logs and
            // sets no pause.
            if (status >= 400) {
                LOG.warn("Diagram export failed: HTTP {}", status);
            }
        } catch (Exception e) {
            LOG.warn("Diagram export failed: {}", e.getMessage());
        }
    }

    @Override
    public void exportMetrics(List<MetricsSnapshot> snapshots) {
        // Each snapshot is checked on its own, so a list that overflows the queue is partly kept:
        // with 990 queued, a list of 20 keeps the first 10 and drops the last 10.
        for (MetricsSnapshot s : snapshots) {
            if (metricsQueue.size() < MAX_QUEUE_SIZE) {
                metricsQueue.add(s);
            } else {
                long dropped = droppedMetrics.incrementAndGet();
                long now = System.currentTimeMillis();
                if (now - lastDropWarningMs > 10000) {
                    lastDropWarningMs = now;
                    LOG.warn("Metrics queue full ({} max), {} metrics dropped total",
                            MAX_QUEUE_SIZE, dropped);
                }
            }
        }
    }

    @Override
    public void exportEvent(AgentEvent event) {
        if (eventQueue.size() < MAX_QUEUE_SIZE) {
            eventQueue.add(event);
        } else {
            long dropped = droppedEvents.incrementAndGet();
            long now = System.currentTimeMillis();
            if (now - lastDropWarningMs > 10000) {
                lastDropWarningMs = now;
                LOG.warn("Event queue full ({} max), {} events dropped total",
                        MAX_QUEUE_SIZE, dropped);
            }
        }
    }

    @Override
    public void exportLogs(List<LogEntry> entries) {
        // As with metrics, each entry is checked against the cap on its own, so a list can be
        // partly accepted.
        for (LogEntry entry : entries) {
            if (logQueue.size() < MAX_QUEUE_SIZE) {
                logQueue.add(entry);
            } else {
                long dropped = droppedLogs.incrementAndGet();
                long now = System.currentTimeMillis();
                if (now - lastDropWarningMs > 10000) {
                    lastDropWarningMs = now;
                    LOG.warn("Log queue full ({} max), {} log entries dropped total",
                            MAX_QUEUE_SIZE, dropped);
                }
            }
        }
    }

    /**
     * Returns the approximate number of chunks waiting to be flushed.
     */
    public int getQueueSize() {
        // ConcurrentLinkedQueue.size walks the queue, so the count may be out of date while
        // producers or the flusher are active.
        return chunkQueue.size();
    }

    /**
     * Sends one batch from each queue to the server.
     * Respects the backpressure pause.
     */
    private void flush() {
        long now = System.currentTimeMillis();
        // The deadline is checked once per tick, so a 503 raised by one batch still lets the
        // batches after it in the same flush be sent.
        if (now < pauseUntil.get()) {
            return;
        }

        flushChunks();
        flushMetrics();
        flushEvents();
        flushLogs();
    }

    private void flushChunks() {
        List<ExecutionChunk> batch = new ArrayList<>(BATCH_SIZE);
        // Polled items leave the queue before sending and are not put back if the send fails, so a
        // failed batch is lost.
        for (int i = 0; i < BATCH_SIZE; i++) {
            ExecutionChunk chunk = chunkQueue.poll();
            if (chunk == null) break;
            batch.add(chunk);
        }
        if (batch.isEmpty()) return;

        try {
            String json;
            // A single chunk is sent as a bare JSON object and two or more as a JSON array, so the
            // executions endpoint receives both shapes.
            if (batch.size() == 1) {
                json = MAPPER.writeValueAsString(batch.get(0));
            } else {
                json = MAPPER.writeValueAsString(batch);
            }
            int status = serverConnection.sendData("/api/v1/data/executions", json);
            handleResponseStatus(status, batch.size());
        } catch (JsonProcessingException e) {
            LOG.error("Failed to serialize {} chunks", batch.size(), e);
        } catch (Exception e) {
            LOG.warn("Failed to send {} chunks: {}", batch.size(), e.getMessage());
        }
    }

    private void flushMetrics() {
        List<MetricsSnapshot> batch = new ArrayList<>(BATCH_SIZE);
        for (int i = 0; i < BATCH_SIZE; i++) {
            MetricsSnapshot snapshot = metricsQueue.poll();
            if (snapshot == null) break;
            batch.add(snapshot);
        }
        if (batch.isEmpty()) return;

        try {
            String json = MAPPER.writeValueAsString(batch);
            int status = serverConnection.sendData("/api/v1/data/metrics", json);
            // Only 2xx counts as success; any other status except 503 discards the batch with a
            // warning.
            if (status >= 200 && status < 300) {
                LOG.debug("Exported {} metrics (HTTP {})", batch.size(), status);
            } else if (status == 503) {
                // Every 503 resets the deadline to 10 seconds from now, so repeated 503s keep
                // extending the pause rather than adding to it.
                pauseUntil.set(System.currentTimeMillis() + 10_000);
                LOG.warn("Server overloaded (503), pausing export for 10 seconds");
            } else {
                LOG.warn("Metrics export returned HTTP {} ({} metrics lost)", status, batch.size());
            }
        } catch (JsonProcessingException e) {
            LOG.error("Failed to serialize {} metrics", batch.size(), e);
        } catch (Exception e) {
            LOG.warn("Failed to send {} metrics: {}", batch.size(), e.getMessage());
        }
    }

    private void flushEvents() {
        List<AgentEvent> batch = new ArrayList<>(BATCH_SIZE);
        for (int i = 0; i < BATCH_SIZE; i++) {
            AgentEvent event = eventQueue.poll();
            if (event == null) break;
            batch.add(event);
        }
        if (batch.isEmpty()) return;

        try {
            String json = MAPPER.writeValueAsString(batch);
            int status = serverConnection.sendData("/api/v1/data/events", json);
            if (status >= 200 && status < 300) {
                LOG.debug("Exported {} event(s) (HTTP {})", batch.size(), status);
            } else if (status == 503) {
                pauseUntil.set(System.currentTimeMillis() + 10_000);
                LOG.warn("Server overloaded (503), pausing export for 10 seconds");
            } else {
                LOG.warn("Event export returned HTTP {} ({} events lost)", status, batch.size());
            }
        } catch (JsonProcessingException e) {
            LOG.error("Failed to serialize {} events", batch.size(), e);
        } catch (Exception e) {
            LOG.warn("Failed to send {} events: {}", batch.size(), e.getMessage());
        }
    }

    private void flushLogs() {
        List<LogEntry> batch = new ArrayList<>(BATCH_SIZE);
        for (int i = 0; i < BATCH_SIZE; i++) {
            LogEntry entry = logQueue.poll();
            if (entry == null) break;
            batch.add(entry);
        }
        if (batch.isEmpty()) return;

        try {
            String json = MAPPER.writeValueAsString(batch);
            int status = serverConnection.sendData("/api/v1/data/logs", json);
            if (status >= 200 && status < 300) {
                LOG.debug("Exported {} log entries (HTTP {})", batch.size(), status);
            } else if (status == 503) {
                pauseUntil.set(System.currentTimeMillis() + 10_000);
                LOG.warn("Server overloaded (503), pausing export for 10 seconds");
            } else {
                LOG.warn("Log export returned HTTP {} ({} log entries lost)", status, batch.size());
            }
        } catch (JsonProcessingException e) {
            LOG.error("Failed to serialize {} log entries", batch.size(), e);
        } catch (Exception e) {
            LOG.warn("Failed to send {} log entries: {}", batch.size(), e.getMessage());
        }
    }

    /**
     * Turns the chunk endpoint's status into log lines and one metrics-bridge record per chunk; a
     * batch of 50 rejected with 503 records 50 drops with reason backpressure.
     */
    private void handleResponseStatus(int status, int count) {
        if (status >= 200 && status < 300) {
            LOG.debug("Exported {} chunks (HTTP {})", count, status);
            if (metricsBridge != null) {
                for (int i = 0; i < count; i++) {
                    metricsBridge.recordChunkExported();
                }
            }
        } else if (status == 503) {
            // Sets the same deadline used by metrics, events and logs, so a chunk 503 pauses all
            // four queues.
            pauseUntil.set(System.currentTimeMillis() + 10_000);
            LOG.warn("Server overloaded (503), pausing chunk export for 10 seconds");
            if (metricsBridge != null) {
                for (int i = 0; i < count; i++) {
                    metricsBridge.recordChunkDropped("backpressure");
                }
            }
        } else {
            // Covers every non-2xx status other than 503, including 1xx and 3xx codes.
            LOG.warn("Chunk export returned HTTP {} ({} chunks lost)", status, count);
            if (metricsBridge != null) {
                for (int i = 0; i < count; i++) {
                    metricsBridge.recordChunkDropped("server_error");
                }
            }
        }
    }

    @Override
    public void close() {
        // Stopping the scheduler first keeps the final drain below from running at the same time
        // as a scheduled flush.
        scheduler.shutdown();
        try {
            // Gives a flush that is in progress up to 5 seconds to finish before the thread is
            // interrupted.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so the caller can still see that close was interrupted.
            Thread.currentThread().interrupt();
        }

        // Final flush
        while (!chunkQueue.isEmpty() || !metricsQueue.isEmpty()
                || !eventQueue.isEmpty() || !logQueue.isEmpty()) {
            // Calls the batch methods directly, so the pause deadline is ignored; each pass
            // removes up to 50 items per queue whether or not the send succeeds, so 1000 chunks
            // take 20 passes.
            flushChunks();
            flushMetrics();
            flushEvents();
            flushLogs();
        }
    }
}
