/*
 * Samples JVM statistics, Camel route, processor and context MBean attributes and this bridge's
 * own health counters on a fixed interval, and turns each reading into a MetricsSnapshot tagged
 * with the instance id. start() fixes whether Camel JMX is read and schedules
 * collectAndExportMetrics on a single daemon thread. Each round reads JVM values first, then Camel
 * values, then the counters, stores an immutable copy for getLatestSnapshots and hands the list to
 * the current exporter. The record* methods run on callers' threads and only bump AtomicLong
 * counters, which the collection thread reads as cumulative totals that are never reset.
 */
package com.zennorex.core.metrics;

import com.zennorex.common.model.MetricsSnapshot;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.export.Exporter;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.camel.CamelContext;
import org.apache.camel.spi.ManagementAgent;

/**
 * Collects metrics from the Camel Management API via {@link ManagementAgent}.
 *
 * Collects per-CamelContext route/processor metrics from JMX, agent health counters,
 * and JVM-level metrics (memory, GC, threads, CPU).
 * Camel-specific metrics are only collected when {@link ManagementAgent} is available
 * (requires camel-management dependency).
 */
public class JmxMetricsBridge implements MetricsBridge {

    private static final Logger LOG = LoggerFactory.getLogger(JmxMetricsBridge.class);
    /**
     * The context key is completed with the Camel management name, then a type and name key, to
     * form the ObjectName patterns and the context MBean name.
     */
    private static final String JMX_DOMAIN_PREFIX = "org.apache.camel:context=";

    private final ZennorexAgentConfig config;
    private final CamelContext camelContext;
    /**
     * Held atomically so setExporter can swap the exporter while the scheduler runs; the next
     * round picks up the new one.
     */
    private final AtomicReference<Exporter> exporter = new AtomicReference<>();
    private final String instanceId;
    /**
     * Null until start(); stop() checks for null so it can be called before start.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Starts as an empty list so readers never get null before the first round completes.
     */
    private final AtomicReference<List<MetricsSnapshot>> latestSnapshots = new AtomicReference<>(List.of());
    private volatile boolean available = false;
    /**
     * Decided once in start(); a management agent added later is not noticed.
     */
    private volatile boolean camelJmxAvailable = false;

    // Agent health counters (thread-safe via AtomicLong)
    private final AtomicLong chunksExported = new AtomicLong(0);
    /**
     * One counter per known drop reason; they are reported as a single metric name distinguished
     * by a reason tag.
     */
    private final AtomicLong chunksDroppedQueueFull = new AtomicLong(0);
    private final AtomicLong chunksDroppedServerError = new AtomicLong(0);
    private final AtomicLong chunksDroppedBackpressure = new AtomicLong(0);
    private final AtomicLong sseReconnects = new AtomicLong(0);
    private final AtomicLong tapsEvaluated = new AtomicLong(0);
    private final AtomicLong tapsErrors = new AtomicLong(0);
    private final AtomicLong metricsExported = new AtomicLong(0);
    private final AtomicLong heartbeatCount = new AtomicLong(0);
    /**
     * Sum of all recorded latencies; together with heartbeatCount a consumer can derive the mean.
     */
    private final AtomicLong heartbeatTotalMs = new AtomicLong(0);
    private final AtomicLong heartbeatMaxMs = new AtomicLong(0);

    public JmxMetricsBridge(ZennorexAgentConfig config, CamelContext camelContext,
                             Exporter exporter, String instanceId) {
        this.config = config;
        this.camelContext = camelContext;
        this.exporter.set(exporter);
        this.instanceId = instanceId;
    }

    @Override
    public void setExporter(Exporter exporter) {
        this.exporter.set(exporter);
    }

    @Override
    public List<MetricsSnapshot> getLatestSnapshots() {
        return latestSnapshots.get();
    }

    @Override
    public void start() {
        // A null agent means the camel-management module is not present, so only JVM and agent
        // metrics are produced.
        ManagementAgent mgmtAgent = camelContext.getManagementStrategy().getManagementAgent();
        if (mgmtAgent == null) {
            LOG.info("Zennorex: Camel JMX management agent not available \u2014 "
                    + "route/processor metrics disabled, JVM metrics still active. "
                    + "Add camel-management to enable full Camel metrics.");
            camelJmxAvailable = false;
        } else {
            camelJmxAvailable = true;
        }

        // A daemon thread does not keep the JVM alive if stop() is never called.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "zennorex-metrics");
            t.setDaemon(true);
            return t;
        });

        // The first run waits a full interval, so getLatestSnapshots stays empty for that long
        // after start.
        scheduler.scheduleAtFixedRate(this::collectAndExportMetrics,
                config.getMetricsIntervalSeconds(), config.getMetricsIntervalSeconds(),
                TimeUnit.SECONDS);

        available = true;
        LOG.info("Zennorex: Metrics bridge started (interval={}s, camelJmx={})",
                config.getMetricsIntervalSeconds(), camelJmxAvailable);
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void stop() {
        if (scheduler != null) {
            // shutdownNow interrupts a round in progress instead of letting it finish.
            scheduler.shutdownNow();
            try {
                scheduler.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that awaitTermination cleared so the caller can
                // still see it.
                Thread.currentThread().interrupt();
            }
            LOG.info("Zennorex: Metrics bridge stopped");
        }
    }

    // --- Agent health counter accessors ---

    @Override
    public void recordChunkExported() {
        chunksExported.incrementAndGet();
    }

    @Override
    public void recordChunkDropped(String reason) {
        // Unknown reasons are only logged and counted nowhere; a null reason throws
        // NullPointerException from the string switch.
        switch (reason) {
            case "queue_full" -> chunksDroppedQueueFull.incrementAndGet();
            case "server_error" -> chunksDroppedServerError.incrementAndGet();
            case "backpressure" -> chunksDroppedBackpressure.incrementAndGet();
            default -> LOG.debug("Zennorex: Unknown chunk drop reason: {}", reason);
        }
    }

    @Override
    public void recordHeartbeatLatency(long durationMs) {
        heartbeatCount.incrementAndGet();
        heartbeatTotalMs.addAndGet(durationMs);
        // accumulateAndGet keeps the running maximum under concurrent calls; latencies of 40 and
        // 120 give count 2, total 160 and max 120.
        heartbeatMaxMs.accumulateAndGet(durationMs, Math::max);
    }

    @Override
    public void recordSseReconnect() {
        sseReconnects.incrementAndGet();
    }

    @Override
    public void recordTapEvaluated() {
        tapsEvaluated.incrementAndGet();
    }

    @Override
    public void recordTapError(String tapId) {
        // Only the total is kept; the tap id is not recorded.
        tapsErrors.incrementAndGet();
    }

    @Override
    public void recordMetricsExported() {
        // Shares the counter with the increment at the end of each collection round.
        metricsExported.incrementAndGet();
    }

    private void collectAndExportMetrics() {
        // The catch keeps the task scheduled, since a periodic task that throws is not run again
        // by ScheduledExecutorService. An exception from the Camel step also skips the agent
        // counters and the export for that round.
        try {
            Instant collectedAt = Instant.now();
            List<MetricsSnapshot> snapshots = new ArrayList<>();

            // Always collect JVM metrics
            collectJvmMetrics(snapshots, collectedAt);

            // Only collect Camel metrics when JMX is available
            if (camelJmxAvailable) {
                collectCamelMetrics(snapshots, collectedAt);
            }

            // Always collect agent health counters
            collectAgentMetrics(snapshots, collectedAt);

            // Readers get an immutable copy, while the exporter receives the list that was built.
            latestSnapshots.set(List.copyOf(snapshots));
            exporter.get().exportMetrics(snapshots);
            // Agent metrics are gathered before this increment, so each round reports the exports
            // of earlier rounds: the first round reports 0.
            metricsExported.incrementAndGet();

        } catch (Exception e) {
            LOG.warn("Zennorex: Failed to collect metrics: {}", e.getMessage(), e);
        }
    }

    private void collectCamelMetrics(List<MetricsSnapshot> snapshots, Instant collectedAt) throws Exception {
        // The agent is fetched again on every round rather than kept from start().
        ManagementAgent agent = camelContext.getManagementStrategy().getManagementAgent();
        MBeanServer mbeanServer = agent.getMBeanServer();
        // Without an MBeanServer no route, processor or context metrics are added for the round.
        if (mbeanServer == null) {
            LOG.debug("Zennorex: MBeanServer not available");
            return;
        }

        // The management name, not the context id, is what appears in the context key of the
        // ObjectNames.
        String contextName = camelContext.getManagementName();

        // Collect route-level metrics from JMX
        Set<ObjectName> routeNames = mbeanServer.queryNames(
                new ObjectName(JMX_DOMAIN_PREFIX + contextName + ",type=routes,name=*"), null);

        for (ObjectName routeName : routeNames) {
            // A missing RouteId attribute makes toString throw, which ends the whole Camel step
            // for this round.
            String routeId = mbeanServer.getAttribute(routeName, "RouteId").toString();
            Map<String, String> tags = new LinkedHashMap<>();
            tags.put("routeId", routeId);

            // These values come straight from the route MBean and are cumulative since the route
            // started.
            addMetric(snapshots, collectedAt, "camel.exchanges.succeeded.count",
                    toLong(mbeanServer.getAttribute(routeName, "ExchangesCompleted")), tags);
            addMetric(snapshots, collectedAt, "camel.exchanges.failed.count",
                    toLong(mbeanServer.getAttribute(routeName, "ExchangesFailed")), tags);
            addMetric(snapshots, collectedAt, "camel.exchanges.total.count",
                    toLong(mbeanServer.getAttribute(routeName, "ExchangesTotal")), tags);

            // Synthesize policy-style metrics from standard Camel route stats
            long completed = toLong(mbeanServer.getAttribute(routeName, "ExchangesCompleted"));
            long meanMs = toLong(mbeanServer.getAttribute(routeName, "MeanProcessingTime"));
            // Total time is approximated as completed count times mean processing time: 200
            // completed exchanges with a mean of 15 gives 3000.
            addMetric(snapshots, collectedAt, "camel.route.policy.total_time",
                    completed * meanMs, tags);
            addMetric(snapshots, collectedAt, "camel.route.policy.count", completed, tags);
            addMetric(snapshots, collectedAt, "camel.route.policy.max",
                    toLong(mbeanServer.getAttribute(routeName, "MaxProcessingTime")), tags);
        }

        // Collect processor-level metrics from JMX
        Set<ObjectName> processorNames = mbeanServer.queryNames(
                new ObjectName(JMX_DOMAIN_PREFIX + contextName + ",type=processors,name=*"), null);

        for (ObjectName procName : processorNames) {
            Map<String, String> tags = new LinkedHashMap<>();
            tags.put("nodeId", mbeanServer.getAttribute(procName, "ProcessorId").toString());
            tags.put("routeId", mbeanServer.getAttribute(procName, "RouteId").toString());

            // Processor stats get the same count-times-mean approximation as routes, tagged by
            // node and route.
            long procCompleted = toLong(mbeanServer.getAttribute(procName, "ExchangesCompleted"));
            long procMean = toLong(mbeanServer.getAttribute(procName, "MeanProcessingTime"));

            addMetric(snapshots, collectedAt, "camel.message.history.count", procCompleted, tags);
            // For example 50 completions with a mean of 4 give a total_time of 200.
            addMetric(snapshots, collectedAt, "camel.message.history.total_time",
                    procCompleted * procMean, tags);
        }

        // Collect context-level metrics
        collectContextMetrics(snapshots, collectedAt, mbeanServer, contextName);
    }

    private void collectAgentMetrics(List<MetricsSnapshot> snapshots, Instant collectedAt) {
        Map<String, String> empty = Map.of();

        addMetric(snapshots, collectedAt, "zennorex.chunks.exported.count",
                chunksExported.get(), empty);
        addMetric(snapshots, collectedAt, "zennorex.chunks.dropped.count",
                chunksDroppedQueueFull.get(), Map.of("reason", "queue_full"));
        addMetric(snapshots, collectedAt, "zennorex.chunks.dropped.count",
                chunksDroppedServerError.get(), Map.of("reason", "server_error"));
        addMetric(snapshots, collectedAt, "zennorex.chunks.dropped.count",
                chunksDroppedBackpressure.get(), Map.of("reason", "backpressure"));

        addMetric(snapshots, collectedAt, "zennorex.heartbeat.latency.count",
                heartbeatCount.get(), empty);
        addMetric(snapshots, collectedAt, "zennorex.heartbeat.latency.total_time",
                heartbeatTotalMs.get(), empty);
        addMetric(snapshots, collectedAt, "zennorex.heartbeat.latency.max",
                heartbeatMaxMs.get(), empty);

        addMetric(snapshots, collectedAt, "zennorex.sse.reconnects.count",
                sseReconnects.get(), empty);
        addMetric(snapshots, collectedAt, "zennorex.taps.evaluated.count",
                tapsEvaluated.get(), empty);
        addMetric(snapshots, collectedAt, "zennorex.taps.errors.count",
                tapsErrors.get(), empty);
        addMetric(snapshots, collectedAt, "zennorex.metrics.exported.count",
                metricsExported.get(), empty);
    }

    private void collectJvmMetrics(List<MetricsSnapshot> snapshots, Instant collectedAt) {
        Map<String, String> empty = Map.of();

        // Heap memory
        MemoryUsage heapUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        Map<String, String> heapTags = Map.of("area", "heap");
        addMetric(snapshots, collectedAt, "jvm.memory.used.value", heapUsage.getUsed(), heapTags);
        // MemoryUsage reports -1 for max when no limit is defined, and that value is exported as
        // is.
        addMetric(snapshots, collectedAt, "jvm.memory.max.value", heapUsage.getMax(), heapTags);

        // Non-heap memory
        MemoryUsage nonHeapUsage = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        Map<String, String> nonHeapTags = Map.of("area", "nonheap");
        addMetric(snapshots, collectedAt, "jvm.memory.used.value", nonHeapUsage.getUsed(), nonHeapTags);

        // GC metrics
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Each collector is tagged by name, so the number of GC series depends on the
            // collectors the JVM runs.
            Map<String, String> gcTags = Map.of("gc", gc.getName());
            addMetric(snapshots, collectedAt, "jvm.gc.pause.count", gc.getCollectionCount(), gcTags);
            addMetric(snapshots, collectedAt, "jvm.gc.pause.total_time", gc.getCollectionTime(), gcTags);
        }

        // Threads
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        addMetric(snapshots, collectedAt, "jvm.threads.live.value", threads.getThreadCount(), empty);
        addMetric(snapshots, collectedAt, "jvm.threads.daemon.value", threads.getDaemonThreadCount(), empty);

        // CPU (via the com.sun.management OS bean)
        try {
            // The cast needs the com.sun.management bean; when it fails, the catch drops only the
            // two CPU metrics.
            OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            addMetric(snapshots, collectedAt, "process.cpu.usage.value",
                    osBean.getProcessCpuLoad(), empty);
            addMetric(snapshots, collectedAt, "system.cpu.usage.value",
                    osBean.getCpuLoad(), empty);
        } catch (Exception e) {
            // CPU metrics not available on this JVM
        }
    }

    private void collectContextMetrics(List<MetricsSnapshot> snapshots, Instant collectedAt,
                                        MBeanServer mbeanServer, String contextName) {
        Map<String, String> empty = Map.of();
        try {
            // The name key is quoted, so a context name containing characters such as commas still
            // forms a valid ObjectName.
            ObjectName contextMBean = new ObjectName(
                    JMX_DOMAIN_PREFIX + contextName + ",type=context,name=\"" + contextName + "\"");

            // If the context MBean is not registered, the four context metrics are simply omitted.
            if (mbeanServer.isRegistered(contextMBean)) {
                safeAddMetric(snapshots, collectedAt, "camel.routes.running.value",
                        mbeanServer, contextMBean, "StartedRoutes", empty);
                safeAddMetric(snapshots, collectedAt, "camel.routes.total.value",
                        mbeanServer, contextMBean, "TotalRoutes", empty);
                safeAddMetric(snapshots, collectedAt, "camel.context.inflight.value",
                        mbeanServer, contextMBean, "ExchangesInflight", empty);
                safeAddMetric(snapshots, collectedAt, "process.uptime.value",
                        mbeanServer, contextMBean, "UptimeMillis", empty);
            }
        } catch (Exception e) {
            // Reached when the ObjectName cannot be built or isRegistered fails; routes and
            // processors already added stay in the list.
            LOG.warn("Zennorex: Failed to collect context metrics: {}", e.getMessage());
        }
    }

    private void safeAddMetric(List<MetricsSnapshot> snapshots, Instant collectedAt,
                                String metricName, MBeanServer mbeanServer,
                                ObjectName objectName, String attribute,
                                Map<String, String> tags) {
        try {
            // Each attribute is read in its own try, so one missing attribute drops only that
            // metric.
            addMetric(snapshots, collectedAt, metricName,
                    toLong(mbeanServer.getAttribute(objectName, attribute)), tags);
        } catch (Exception e) {
            LOG.debug("Zennorex: Attribute '{}' not available: {}", attribute, e.getMessage());
        }
    }

    private void addMetric(List<MetricsSnapshot> snapshots, Instant collectedAt,
                            String metricName, double value, Map<String, String> tags) {
        // The value is a double, so long counters above 2^53 lose precision.
        snapshots.add(new MetricsSnapshot(instanceId, collectedAt, metricName, value, tags));
    }

    private long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Null or non-numeric attributes become 0, and fractional numbers are truncated, so 12.7
        // becomes 12.
        return 0L;
    }
}
