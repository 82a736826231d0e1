/*
 * Connects a Micrometer MeterRegistry, passed in as a plain Object, to the agent without a
 * compile-time Micrometer dependency. The constructor looks up every Micrometer class and method
 * it needs by reflection, through the registry's own class loader, and then registers the agent's
 * own counters and a timer on that registry. start() launches one daemon thread that periodically
 * reads every meter, flattens each measurement into a MetricsSnapshot, caches the batch and hands
 * it to the current Exporter. The record* methods feed the registered meters, and the static
 * helpers check for Micrometer and locate a registry from a Camel context.
 */
package com.zennorex.core.metrics;

import com.zennorex.common.model.MetricsSnapshot;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.export.Exporter;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.camel.CamelContext;
import org.apache.camel.spi.Registry;

public class MicrometerMetricsBridge implements MetricsBridge {

    private static final Logger LOG = LoggerFactory.getLogger(MicrometerMetricsBridge.class);

    // --- Reflected Micrometer class handles ---
    private final Method registryGetMeters;       // meterRegistry.getMeters()
    private final Method meterGetId;              // meter.getId() -> Meter.Id
    private final Method meterMeasure;            // meter.measure() -> Iterable<Measurement>
    private final Method meterIdGetName;          // meterId.getName()
    private final Method meterIdGetTags;          // meterId.getTags() -> Iterable<Tag>
    private final Method tagGetKey;               // tag.getKey()
    private final Method tagGetValue;             // tag.getValue()
    private final Method measurementGetStatistic; // measurement.getStatistic() -> Statistic
    private final Method measurementGetValue;     // measurement.getValue() -> double
    private final Method statisticName;           // statistic.name()

    private final Method counterBuilder;          // Counter.builder(String) -> Builder
    private final Method counterIncrement;        // counter.increment()
    private final Method builderTag;              // builder.tag(String,String) -> Builder
    private final Method builderDescription;      // builder.description(String) -> Builder
    private final Method builderRegister;         // builder.register(MeterRegistry) -> Counter

    private final Method timerBuilder;            // Timer.builder(String) -> TimerBuilder
    private final Method timerBuilderTag;         // timerBuilder.tag(String,String) -> TimerBuilder
    private final Method timerBuilderDescription; // timerBuilder.description(String) -> TimerBuilder
    private final Method timerBuilderRegister;    // timerBuilder.register(MeterRegistry) -> Timer
    private final Method timerRecord;             // timer.record(long, TimeUnit)

    // --- Zennorex-managed counters (stored as Object to avoid compile-time dep) ---
    private final Object chunksExportedCounter;
    /**
     * The three dropped-chunk counters share the name zennorex.chunks.dropped and differ only in
     * their reason tag, so the registry keeps them as separate meters; recordChunkDropped picks
     * one by the reason string.
     */
    private final Object chunksDroppedQueueFullCounter;
    private final Object chunksDroppedServerErrorCounter;
    private final Object chunksDroppedBackpressureCounter;
    private final Object sseReconnectsCounter;
    private final Object tapsEvaluatedCounter;
    private final Object tapsErrorsCounter;
    private final Object metricsExportedCounter;
    /**
     * Any of these handles is null when its registration failed; incrementCounter and
     * recordHeartbeatLatency check for null and do nothing in that case.
     */
    private final Object heartbeatLatencyTimer;

    // --- Core fields ---
    private final Object meterRegistry;
    /**
     * Supplies the scrape interval, which start() uses as both the initial delay and the period.
     */
    private final ZennorexAgentConfig config;
    /**
     * Held in an AtomicReference because setExporter may run on another thread while the scheduler
     * thread reads it; each scrape calls get() afresh, so a swap takes effect on the next run.
     */
    private final AtomicReference<Exporter> exporter = new AtomicReference<>();
    private final String instanceId;

    /**
     * Only start() writes this, setting it to true after the scrape task is scheduled.
     */
    private volatile boolean available = false;
    /**
     * Stays null until start(); stop() checks for null, so calling stop() before start() does
     * nothing.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Starts as an empty immutable list, so getLatestSnapshots() returns an empty list, never
     * null, before the first scrape completes.
     */
    private final AtomicReference<List<MetricsSnapshot>> latestSnapshots =
            new AtomicReference<>(List.of());

    /**
     * Create a new MicrometerMetricsBridge.
     *
     * @param meterRegistry the Micrometer MeterRegistry instance
     * @param config        agent configuration (metrics interval, etc.)
     * @param initialExporter the initial Exporter to use for metric delivery
     * @param instanceId    the agent instance identifier
     * @throws IllegalStateException if any Micrometer class or method cannot be resolved
     */
    public MicrometerMetricsBridge(Object meterRegistry, ZennorexAgentConfig config,
                                    Exporter initialExporter, String instanceId) {
        this.meterRegistry = meterRegistry;
        this.config = config;
        this.exporter.set(initialExporter);
        this.instanceId = instanceId;

        // Micrometer is resolved through the loader that loaded the registry instance itself.
        // Classes with the same name from different loaders are distinct, and Method.invoke
        // rejects a receiver of a mismatched class.
        ClassLoader cl = meterRegistry.getClass().getClassLoader();
        try {
            // Passing false loads each class without running its static initializer.
            Class<?> meterRegistryClass = Class.forName("io.micrometer.core.instrument.MeterRegistry", false, cl);
            Class<?> meterClass = Class.forName("io.micrometer.core.instrument.Meter", false, cl);
            Class<?> meterIdClass = Class.forName("io.micrometer.core.instrument.Meter$Id", false, cl);
            Class<?> tagClass = Class.forName("io.micrometer.core.instrument.Tag", false, cl);
            Class<?> measurementClass = Class.forName("io.micrometer.core.instrument.Measurement", false, cl);
            Class<?> statisticClass = Class.forName("io.micrometer.core.instrument.Statistic", false, cl);
            Class<?> counterClass = Class.forName("io.micrometer.core.instrument.Counter", false, cl);
            Class<?> counterBuilderClass = Class.forName("io.micrometer.core.instrument.Counter$Builder", false, cl);
            Class<?> timerClass = Class.forName("io.micrometer.core.instrument.Timer", false, cl);
            Class<?> timerBuilderClass = Class.forName("io.micrometer.core.instrument.Timer$Builder", false, cl);

            // getMethod finds only public methods, including inherited ones. A missing method
            // throws NoSuchMethodException, which the catch below turns into an
            // IllegalStateException.
            this.registryGetMeters = meterRegistryClass.getMethod("getMeters");
            this.meterGetId = meterClass.getMethod("getId");
            this.meterMeasure = meterClass.getMethod("measure");
            this.meterIdGetName = meterIdClass.getMethod("getName");
            this.meterIdGetTags = meterIdClass.getMethod("getTags");
            this.tagGetKey = tagClass.getMethod("getKey");
            this.tagGetValue = tagClass.getMethod("getValue");
            this.measurementGetStatistic = measurementClass.getMethod("getStatistic");
            this.measurementGetValue = measurementClass.getMethod("getValue");
            this.statisticName = statisticClass.getMethod("name");

            // Counter.builder is static, so registerCounter later invokes it with a null receiver.
            this.counterBuilder = counterClass.getMethod("builder", String.class);
            this.counterIncrement = counterClass.getMethod("increment");
            this.builderTag = counterBuilderClass.getMethod("tag", String.class, String.class);
            this.builderDescription = counterBuilderClass.getMethod("description", String.class);
            // register is looked up by its declared MeterRegistry parameter type, not by the
            // runtime class of the instance passed in.
            this.builderRegister = counterBuilderClass.getMethod("register", meterRegistryClass);

            this.timerBuilder = timerClass.getMethod("builder", String.class);
            this.timerBuilderTag = timerBuilderClass.getMethod("tag", String.class, String.class);
            this.timerBuilderDescription = timerBuilderClass.getMethod("description", String.class);
            this.timerBuilderRegister = timerBuilderClass.getMethod("register", meterRegistryClass);
            // TimeUnit comes from the JDK, so the same Class object matches whichever loader
            // loaded Micrometer.
            this.timerRecord = timerClass.getMethod("record", long.class, TimeUnit.class);
        } catch (Exception e) {
            // Any lookup failure aborts construction. A bridge therefore either holds every handle
            // or is never created.
            throw new IllegalStateException("Failed to resolve Micrometer reflection handles", e);
        }

        // Register Zennorex-managed metrics
        this.chunksExportedCounter = registerCounter("zennorex.chunks.exported",
                Map.of("instanceId", instanceId), "Execution chunks sent to server");
        // Micrometer identifies a meter by its name plus its tags, so these three registrations
        // create three distinct counters.
        this.chunksDroppedQueueFullCounter = registerCounter("zennorex.chunks.dropped",
                Map.of("instanceId", instanceId, "reason", "queue_full"), "Chunks dropped due to queue full");
        this.chunksDroppedServerErrorCounter = registerCounter("zennorex.chunks.dropped",
                Map.of("instanceId", instanceId, "reason", "server_error"), "Chunks dropped due to server error");
        this.chunksDroppedBackpressureCounter = registerCounter("zennorex.chunks.dropped",
                Map.of("instanceId", instanceId, "reason", "backpressure"), "Chunks dropped due to backpressure");
        this.sseReconnectsCounter = registerCounter("zennorex.sse.reconnects",
                Map.of("instanceId", instanceId), "SSE reconnection count");
        this.tapsEvaluatedCounter = registerCounter("zennorex.taps.evaluated",
                Map.of("instanceId", instanceId), "Tap expression evaluations");
        this.tapsErrorsCounter = registerCounter("zennorex.taps.errors",
                Map.of("instanceId", instanceId), "Failed tap evaluations");
        this.metricsExportedCounter = registerCounter("zennorex.metrics.exported",
                Map.of("instanceId", instanceId), "Metric batches pushed to server");
        // This is the only timer. It is fed solely by recordHeartbeatLatency.
        this.heartbeatLatencyTimer = registerTimer("zennorex.heartbeat.latency",
                Map.of("instanceId", instanceId), "Heartbeat round-trip time");
    }

    // ================================================================
    // MetricsBridge lifecycle
    // ================================================================

    @Override
    public void start() {
        // Verify JVM binders are active by checking for jvm.memory.used in registry
        boolean jvmBindersActive = false;
        // The scan only decides whether to log the hint below; the rest of start() runs the same
        // either way.
        try {
            List<?> meters = (List<?>) registryGetMeters.invoke(meterRegistry);
            for (Object meter : meters) {
                Object id = meterGetId.invoke(meter);
                String name = (String) meterIdGetName.invoke(id);
                if ("jvm.memory.used".equals(name)) {
                    jvmBindersActive = true;
                    break;
                }
            }
        } catch (Exception e) {
            // A failed scan is only logged. It leaves jvmBindersActive false, so the hint below is
            // logged as well.
            LOG.warn("Zennorex: Failed to check JVM binder status: {}", e.getMessage());
        }

        if (!jvmBindersActive) {
            LOG.info("Zennorex: JVM binders not active in MeterRegistry (jvm.memory.used not found) — " +
                    "consider adding io.micrometer:micrometer-binders or spring-boot-actuator");
        }

        // A daemon thread, so a running scrape schedule does not keep the JVM alive at shutdown.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "zennorex-micrometer-metrics");
            t.setDaemon(true);
            return t;
        });
        // The interval serves as both delay and period. With 30 seconds, the first scrape runs 30
        // seconds after start(), then at 60, 90 and so on. A run that overruns delays the next
        // one, and runs never overlap. A non-positive interval makes scheduleAtFixedRate throw
        // IllegalArgumentException, which leaves available false.
        scheduler.scheduleAtFixedRate(this::scrapeAndExport,
                config.getMetricsIntervalSeconds(),
                config.getMetricsIntervalSeconds(),
                TimeUnit.SECONDS);
        // Set only after scheduling succeeds, so isAvailable() reports true only once scrapes are
        // actually queued.
        this.available = true;
        LOG.info("Zennorex: Micrometer metrics bridge started (interval={}s)",
                config.getMetricsIntervalSeconds());
    }

    @Override
    public void stop() {
        if (scheduler != null) {
            // shutdownNow interrupts a scrape already in progress and drops future runs; the wait
            // afterwards is bounded to 5 seconds.
            scheduler.shutdownNow();
            try {
                scheduler.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that awaitTermination cleared, so the caller can
                // still see the interruption.
                Thread.currentThread().interrupt();
            }
            LOG.info("Zennorex: Micrometer metrics bridge stopped");
        }
    }

    @Override
    public List<MetricsSnapshot> getLatestSnapshots() {
        // Returns the immutable copy made by the latest successful scrape, which is safe to read
        // from any thread.
        return latestSnapshots.get();
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void setExporter(Exporter exporter) {
        // Affects only scrapes that start after this call; a scrape already running keeps the
        // exporter it read.
        this.exporter.set(exporter);
    }

    // ================================================================
    // Scrape + export
    // ================================================================

    private void scrapeAndExport() {
        // Everything is inside one catch because a ScheduledExecutorService cancels all later runs
        // of a task that throws. A failure here skips only this round.
        try {
            List<?> meters = (List<?>) registryGetMeters.invoke(meterRegistry);
            // Every snapshot in one batch shares this timestamp, even though the meters are read
            // one after another.
            Instant collectedAt = Instant.now();
            List<MetricsSnapshot> snapshots = new ArrayList<>();

            for (Object meter : meters) {
                Object id = meterGetId.invoke(meter);
                String metricName = (String) meterIdGetName.invoke(id);
                Iterable<?> tagIterable = (Iterable<?>) meterIdGetTags.invoke(id);
                // A fresh LinkedHashMap per meter keeps the tag order of the meter id. If two tags
                // share a key, the later value wins. All snapshots from this meter share this one
                // map.
                Map<String, String> tags = new LinkedHashMap<>();
                for (Object tag : tagIterable) {
                    String key = (String) tagGetKey.invoke(tag);
                    String value = (String) tagGetValue.invoke(tag);
                    tags.put(key, value);
                }

                // A meter yields one measurement per statistic; a timer, for example, yields
                // COUNT, TOTAL_TIME and MAX.
                Iterable<?> measurements = (Iterable<?>) meterMeasure.invoke(meter);
                for (Object measurement : measurements) {
                    Object statistic = measurementGetStatistic.invoke(measurement);
                    String statisticStr = (String) statisticName.invoke(statistic);
                    double value = (double) measurementGetValue.invoke(measurement);

                    // Append statistic suffix to metric name (lowercase)
                    String qualifiedName = metricName + "." + statisticStr.toLowerCase(Locale.ROOT);

                    // Each statistic becomes its own snapshot. For example, jvm.memory.used with
                    // statistic VALUE becomes jvm.memory.used.value, and
                    // zennorex.heartbeat.latency yields .count, .total_time and .max entries.
                    snapshots.add(new MetricsSnapshot(
                            instanceId,
                            collectedAt,
                            qualifiedName,
                            value,
                            tags
                    ));
                }
            }

            // The snapshots are cached before the export call, so getLatestSnapshots reflects this
            // scrape even if the export below throws.
            latestSnapshots.set(List.copyOf(snapshots));
            // The exporter receives the mutable working list, not the cached immutable copy.
            exporter.get().exportMetrics(snapshots);
            // Counted only after exportMetrics returns normally. recordMetricsExported increments
            // this same counter.
            incrementCounter(metricsExportedCounter);
        } catch (Exception e) {
            LOG.warn("Zennorex: Failed to scrape Micrometer metrics: {}", e.getMessage(), e);
        }
    }

    // ================================================================
    // Counter/timer registration helpers
    // ================================================================

    private Object registerCounter(String name, Map<String, String> tags, String description) {
        // Each builder call returns a builder, which is reassigned and chained. Tags are applied
        // in the map's iteration order. On any failure the method returns null, and
        // incrementCounter treats that as a no-op.
        try {
            Object builder = counterBuilder.invoke(null, name);
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                builder = builderTag.invoke(builder, entry.getKey(), entry.getValue());
            }
            builder = builderDescription.invoke(builder, description);
            // Micrometer returns the already-registered meter when the name and tags match one
            // already in the registry.
            return builderRegister.invoke(builder, meterRegistry);
        } catch (Exception e) {
            LOG.warn("Zennorex: Failed to register counter '{}': {}", name, e.getMessage());
            return null;
        }
    }

    /**
     * Increment a Micrometer counter via reflection.
     */
    public void incrementCounter(Object counter) {
        // A null handle means the registration failed in the constructor; the increment is skipped
        // silently.
        if (counter == null) return;
        try {
            // Failures are logged at debug level and never reach the caller, so the record*
            // methods cannot throw from here.
            counterIncrement.invoke(counter);
        } catch (Exception e) {
            LOG.debug("Zennorex: Failed to increment counter: {}", e.getMessage());
        }
    }

    // ================================================================
    // MetricsBridge recording methods
    // ================================================================

    @Override
    public void recordChunkExported() {
        incrementCounter(chunksExportedCounter);
    }

    @Override
    public void recordChunkDropped(String reason) {
        // The reason is matched exactly and case-sensitively; an unrecognised reason is only
        // logged. A null reason makes the String switch throw NullPointerException.
        switch (reason) {
            case "queue_full": incrementCounter(chunksDroppedQueueFullCounter); break;
            case "server_error": incrementCounter(chunksDroppedServerErrorCounter); break;
            case "backpressure": incrementCounter(chunksDroppedBackpressureCounter); break;
            default: LOG.debug("Zennorex: Unknown chunk drop reason: {}", reason); break;
        }
    }

    @Override
    public void recordHeartbeatLatency(long durationMs) {
        if (heartbeatLatencyTimer == null) return;
        try {
            // durationMs is boxed for the reflective call and recorded in milliseconds.
            timerRecord.invoke(heartbeatLatencyTimer, durationMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            LOG.debug("Zennorex: Failed to record heartbeat latency: {}", e.getMessage());
        }
    }

    @Override
    public void recordSseReconnect() {
        incrementCounter(sseReconnectsCounter);
    }

    @Override
    public void recordTapEvaluated() {
        incrementCounter(tapsEvaluatedCounter);
    }

    @Override
    public void recordTapError(String tapId) {
        incrementCounter(tapsErrorsCounter);
    }

    @Override
    public void recordMetricsExported() {
        // This is the same counter that each successful scrapeAndExport increments.
        incrementCounter(metricsExportedCounter);
    }

    /**
     * Mirrors registerCounter, using the Timer builder handles, and returns null on failure.
     */
    private Object registerTimer(String name, Map<String, String> tags, String description) {
        try {
            Object builder = timerBuilder.invoke(null, name);
            for (Map.Entry<String, String> entry : tags.entrySet()) {
                builder = timerBuilderTag.invoke(builder, entry.getKey(), entry.getValue());
            }
            builder = timerBuilderDescription.invoke(builder, description);
            return timerBuilderRegister.invoke(builder, meterRegistry);
        } catch (Exception e) {
            LOG.warn("Zennorex: Failed to register timer '{}': {}", name, e.getMessage());
            return null;
        }
    }

    // Accessors for counter handles
    public Object getChunksExportedCounter() { return chunksExportedCounter; }
    /**
     * These accessors return the raw Micrometer objects, or null where registration failed. The
     * counters can be passed back to incrementCounter.
     */
    public Object getChunksDroppedQueueFullCounter() { return chunksDroppedQueueFullCounter; }
    public Object getChunksDroppedServerErrorCounter() { return chunksDroppedServerErrorCounter; }
    public Object getChunksDroppedBackpressureCounter() { return chunksDroppedBackpressureCounter; }
    public Object getSseReconnectsCounter() { return sseReconnectsCounter; }
    public Object getTapsEvaluatedCounter() { return tapsEvaluatedCounter; }
    public Object getMetricsExportedCounter() { return metricsExportedCounter; }
    public Object getHeartbeatLatencyTimer() { return heartbeatLatencyTimer; }

    // ================================================================
    // Static helpers
    // ================================================================

    /**
     * Check if Micrometer is available on the classpath.
     *
     * @param classLoader classloader to check
     * @return true if {@code io.micrometer.core.instrument.MeterRegistry} is loadable
     */
    public static boolean isMicrometerAvailable(ClassLoader classLoader) {
        // Loads the class without initializing it. Only ClassNotFoundException maps to false;
        // other loading errors propagate to the caller.
        try {
            Class.forName("io.micrometer.core.instrument.MeterRegistry", false, classLoader);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Locate a Micrometer MeterRegistry from the Camel context.
     * <p>
     * First tries to find a MeterRegistry registered in the Camel registry via
     * {@code findByType()}. If none found, falls back to the Micrometer global registry
     * ({@code Metrics.globalRegistry}).
     *
     * @param camelContext the Camel context to search
     * @return the MeterRegistry instance, or null if Micrometer is not available or no registry could be located
     */
    public static Object findMeterRegistry(CamelContext camelContext) {
        // Prefers the application class loader configured on the Camel context, and falls back to
        // the calling thread's context loader when none is set.
        ClassLoader cl = camelContext.getApplicationContextClassLoader();
        if (cl == null) {
            cl = Thread.currentThread().getContextClassLoader();
        }
        if (!isMicrometerAvailable(cl)) {
            return null;
        }

        try {
            Class<?> meterRegistryClass = Class.forName(
                    "io.micrometer.core.instrument.MeterRegistry", false, cl);

            // Try to find in Camel registry
            try {
                Registry camelRegistry = camelContext.getRegistry();
                // findByType is looked up on the registry's runtime class and invoked with the
                // Class resolved from the chosen loader.
                Method findByType = camelRegistry.getClass().getMethod("findByType", Class.class);
                @SuppressWarnings("unchecked")
                Collection<Object> found = (Collection<Object>) findByType.invoke(camelRegistry, meterRegistryClass);
                // If several registries are bound, the first one the returned collection's
                // iterator yields is used.
                if (found != null && !found.isEmpty()) {
                    return found.iterator().next();
                }
            } catch (Exception ex) {
                // Any failure in the Camel lookup falls through to the global-registry fallback
                // below, not to a null return.
                LOG.debug("Zennorex: Could not find MeterRegistry in CamelContext registry: {}", ex.getMessage());
            }

            // Fallback: use global registry
            Class<?> metricsClass = Class.forName("io.micrometer.core.instrument.Metrics", false, cl);
            // globalRegistry is a public static field, so get(null) reads it without an instance.
            Field globalRegistryField = metricsClass.getField("globalRegistry");
            Object globalRegistry = globalRegistryField.get(null);
            if (globalRegistry != null) {
                LOG.info("Zennorex: Using Micrometer global registry (no registry found in Camel context)");
                return globalRegistry;
            }

            return null;
        } catch (Exception e) {
            // Any failure while loading Metrics or reading its field results in null, the same as
            // Micrometer being absent.
            LOG.debug("Zennorex: Failed to locate MeterRegistry: {}", e.getMessage());
            return null;
        }
    }
}
