package com.zennorex.core.connection;

import com.zennorex.core.metrics.MetricsBridge;
import com.zennorex.core.notifier.RouteStateTracker;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Manages periodic heartbeat pings to the server to indicate agent liveness.
 */
public class HeartbeatManager {

    private static final Logger LOG = LoggerFactory.getLogger(HeartbeatManager.class);

    private final ServerConnection serverConnection;
    private final RouteStateTracker routeStateTracker;
    private ScheduledExecutorService scheduler;
    /**
     * The field is volatile because it may be set from another thread while the scheduler thread
     * reads it.
     */
    private volatile MetricsBridge metricsBridge;

    /**
     * Creates a new HeartbeatManager.
     *
     * @param serverConnection the server connection to send heartbeats through
     * @param routeStateTracker tracker for route state, or null if not available
     */
    public HeartbeatManager(ServerConnection serverConnection, RouteStateTracker routeStateTracker) {
        this.serverConnection = serverConnection;
        this.routeStateTracker = routeStateTracker;
    }

    /**
     * Sets the metrics bridge for recording heartbeat latency metrics.
     *
     * @param metricsBridge the metrics bridge, or null to disable
     */
    public void setMetricsBridge(MetricsBridge metricsBridge) {
        this.metricsBridge = metricsBridge;
    }

    /**
     * Starts the heartbeat scheduler.
     *
     * @param intervalMs interval between heartbeats in milliseconds
     */
    public void start(long intervalMs) {
        // A daemon thread keeps the heartbeat from holding the JVM open at shutdown.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "zennorex-heartbeat");
            t.setDaemon(true);
            return t;
        });
        // The first heartbeat fires after one interval, not immediately. A non-positive intervalMs
        // makes scheduleAtFixedRate throw IllegalArgumentException.
        scheduler.scheduleAtFixedRate(this::sendHeartbeat, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the heartbeat scheduler.
     */
    public void stop() {
        if (scheduler != null) {
            // This interrupts a heartbeat in flight, then waits up to 5 seconds for it to finish.
            scheduler.shutdownNow();
            try {
                scheduler.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restore the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void sendHeartbeat() {
        // Everything is caught because an exception escaping a fixed-rate task would cancel all
        // later runs.
        try {
            Map<String, String> routeStates = routeStateTracker != null
                    ? routeStateTracker.getRouteStates() : null;
            long start = System.currentTimeMillis();
            serverConnection.heartbeat(routeStates);
            // The measured time includes any re-registration, token refresh and retry done inside
            // heartbeat.
            long durationMs = System.currentTimeMillis() - start;
            if (metricsBridge != null) {
                metricsBridge.recordHeartbeatLatency(durationMs);
            }
        } catch (Exception e) {
            LOG.warn("Zennorex: Heartbeat failed: {}", e.getMessage(), e);
        }
    }
}
