package com.zennorex.core.logging;

import com.zennorex.common.model.LogEntry;
import com.zennorex.core.export.Exporter;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Forwards captured log events to the configured exporter on a background thread.
 *
 * Uses a ConcurrentLinkedQueue (bounded by MAX_QUEUE_SIZE) with a scheduled drain.
 * Each drain cycle sends a batch to the exporter. The forward() method is
 * non-blocking and safe for use from logger threads.
 */
public class LogForwarder {

    private static final Logger LOG = LoggerFactory.getLogger(LogForwarder.class);
    private static final int MAX_QUEUE_SIZE = 1000;
    private static final int BATCH_SIZE = 50;

    private final AtomicReference<Exporter> exporter = new AtomicReference<>();
    private final ConcurrentLinkedQueue<LogEntry> queue = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService scheduler;
    private final AtomicLong droppedLogs = new AtomicLong(0);
    private volatile long lastDropWarningMs = 0;

    public LogForwarder(Exporter exporter) {
        if (exporter == null) {
            throw new IllegalArgumentException("Exporter must not be null");
        }
        this.exporter.set(exporter);

        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "zennorex-log-forwarder");
            // A daemon thread does not keep the JVM alive at exit.
            t.setDaemon(true);
            return t;
        });

        // Drain the queue every second
        this.scheduler.scheduleAtFixedRate(this::flush, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Replace the exporter. Thread-safe.
     */
    public void setExporter(Exporter exporter) {
        this.exporter.set(exporter);
    }

    /**
     * Accepts structured arrays from the appender.
     * Array layout: [timestamp(Long), level(String), loggerName(String),
     *                message(String), threadName(String), stackTrace(String|null),
     *                mdc(Map<String,String>), source(String|null)]
     *
     * The appender doesn't need to know about LogEntry, only about the array contract.
     */
    @SuppressWarnings("unchecked")
    public void forward(Object data) {
        // Anything that is not an array of at least 7 elements is silently ignored. Element 0 must
        // be a Long.
        if (!(data instanceof Object[] arr) || arr.length < 7) return;

        LogEntry entry = new LogEntry(
                Instant.ofEpochMilli((Long) arr[0]),
                (String) arr[1],
                (String) arr[2],
                (String) arr[3],
                (String) arr[4],
                (String) arr[5],
                (Map<String, String>) arr[6]
        );
        // The eighth element, the source, is optional, so 7-element arrays from older appenders
        // still work.
        if (arr.length > 7 && arr[7] != null) {
            entry.setSource((String) arr[7]);
        }
        enqueue(entry);
    }

    /**
     * Enqueue a LogEntry directly.
     */
    public void forwardDirect(LogEntry entry) {
        enqueue(entry);
    }

    private void enqueue(LogEntry entry) {
        // The size check and the add are separate steps, so concurrent callers can push the queue
        // slightly past MAX_QUEUE_SIZE.
        if (queue.size() < MAX_QUEUE_SIZE) {
            queue.add(entry);
        } else {
            long dropped = droppedLogs.incrementAndGet();
            long now = System.currentTimeMillis();
            // Drops are always counted, but the warning is logged at most once every 10 seconds
            // and shows the running total.
            if (now - lastDropWarningMs > 10_000) {
                lastDropWarningMs = now;
                LOG.warn("Zennorex: Log queue full, {} total dropped", dropped);
            }
        }
    }

    /**
     * Flush remaining entries and shut down the scheduler.
     */
    public void close() {
        // Shutdown runs first so no new scheduled flush starts. The drain below then runs on the
        // caller's thread.
        scheduler.shutdown();
        try {
            // Drain remaining entries; without an exporter nothing can be drained
            while (!queue.isEmpty() && exporter.get() != null) {
                flush();
            }
            scheduler.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void flush() {
        Exporter exp = exporter.get();
        // With no exporter, entries stay queued until one is set or the queue fills.
        if (queue.isEmpty() || exp == null) return;

        List<LogEntry> batch = new ArrayList<>(BATCH_SIZE);
        for (int i = 0; i < BATCH_SIZE; i++) {
            LogEntry entry = queue.poll();
            if (entry == null) break;
            batch.add(entry);
        }

        if (!batch.isEmpty()) {
            // An exception escaping a fixed-rate task would cancel all later drains.
            try {
                exp.exportLogs(batch);
            } catch (Exception e) {
                LOG.warn("Zennorex: Failed to export {} log entries: {}", batch.size(), e.getMessage());
            }
        }
    }
}
