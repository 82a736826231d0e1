/*
 * Runs the one-time startup sequence after the Camel hooks are in place and returns the objects
 * the agent keeps using. Route graphs and the metrics bridge are built first because the server
 * connection, the startup report and the tap evaluator all take them as inputs. A Prometheus
 * endpoint is started only on a JMX bridge, and the health endpoint reuses its HTTP server when
 * one exists. An HTTP export type triggers a server connection that may replace the exporter and
 * log forwarder. The startup report is then logged and exported, followed by the health endpoint
 * and the OTel bridge. All state is local to run(); only the shutdown hooks registered along the
 * way outlive it.
 */
package com.zennorex.core;

import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.model.AgentEvent;
import com.zennorex.core.collector.ExecutionCollector;
import com.zennorex.core.connection.ServerSetup;
import com.zennorex.core.diagram.RouteModelExtractor;
import com.zennorex.core.export.ChunkedExporter;
import com.zennorex.core.export.Exporter;
import com.zennorex.core.health.HealthEndpoint;
import com.zennorex.core.health.StartupReport;
import com.zennorex.core.logging.LogForwarder;
import com.zennorex.core.metrics.JmxMetricsBridge;
import com.zennorex.core.metrics.MetricsBridge;
import com.zennorex.core.metrics.MicrometerMetricsBridge;
import com.zennorex.core.metrics.PrometheusEndpoint;
import com.zennorex.core.notifier.ZennorexEventNotifier;
import com.zennorex.core.otel.OtelBridge;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;

/**
 * Coordinates post-start setup after all Camel hooks are installed:
 * diagram extraction, metrics initialization, server connection,
 * startup report building, health endpoint creation, and OTel bridge.
 */
public class PostStartSetup {

    /**
     * Shared by run() and every helper for progress and failure messages.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PostStartSetup.class);

    /**
     * Immutable context carrying references needed for post-start setup.
     */
    public record Context(
            ZennorexAgentConfig config,
            CamelContext camelContext,
            ExecutionCollector collector,
            Exporter initialExporter,
            ZennorexEventNotifier eventNotifier,
            boolean skipJmxMetrics,
            ServerSetup.EarlyConnection earlyConnection,
            LogForwarder logForwarder
    ) {}

    /**
     * Result of post-start setup, carrying references that may have been
     * updated (exporter, log forwarder) or created (route graphs, metrics bridge).
     */
    public record Result(
            Exporter activeExporter,
            List<RouteGraph> graphs,
            MetricsBridge metricsBridge,
            LogForwarder logForwarder
    ) {}

    /**
     * Run the full post-start setup sequence.
     */
    public static Result run(Context ctx) {
        // Read once and passed to each helper so the whole sequence sees one configuration object.
        ZennorexAgentConfig config = ctx.config();

        // --- Diagram extraction ---
        List<RouteGraph> graphs = extractDiagrams(ctx);

        // --- Metrics ---
        PrometheusEndpoint prometheusEndpoint = null;
        // Null when metrics are disabled, when skipJmxMetrics is set, or when the JMX bridge
        // reports itself unavailable, so every later use checks for null.
        MetricsBridge metricsBridge = setupMetrics(ctx);

        // Prometheus requires JMX bridge
        if (metricsBridge instanceof JmxMetricsBridge && config.isPrometheusEnabled()) {
            // A Micrometer bridge never gets a Prometheus endpoint, and a failed start leaves the
            // endpoint null.
            prometheusEndpoint = setupPrometheus(config, metricsBridge);
        }

        // Wire metrics bridge into tap evaluator
        if (metricsBridge != null && ctx.collector() != null && ctx.collector().getTapEvaluator() != null) {
            // The tap evaluator receives the bridge only when the bridge, the collector and the
            // evaluator all exist.
            ctx.collector().getTapEvaluator().setMetricsBridge(metricsBridge);
        }

        // --- Server connection ---
        Exporter activeExporter = ctx.initialExporter();
        // These defaults hold unless an HTTP connection is attempted. A failed connect keeps the
        // initial exporter and log forwarder; its source is CACHE when a cached config applied.
        ServerSetup.ConfigSource configSource = ServerSetup.ConfigSource.DEFAULTS;
        // Zero stands for "no versioned config" and is reported as such unless the connection
        // result supplies a version.
        int configVersion = 0;
        LogForwarder logForwarder = ctx.logForwarder();

        // The match ignores case, so "http" also connects; any other export type keeps DEFAULTS as
        // the source and version 0.
        if ("HTTP".equalsIgnoreCase(config.getExportType())) {
            ServerSetup.ConnectionContext connCtx = new ServerSetup.ConnectionContext(
                    config, ctx.camelContext(), ctx.collector(),
                    graphs, ctx.eventNotifier(), metricsBridge, prometheusEndpoint,
                    ctx.earlyConnection(), logForwarder);
            // The connection receives the graphs, metrics bridge and Prometheus endpoint built
            // above, which is why they must exist before this call.
            ServerSetup.Result result = ServerSetup.connect(connCtx);
            if (result.isConnected()) {
                activeExporter = result.getExporter();
                logForwarder = result.getLogForwarder();
            }
            // Source and version are taken from the result whether or not the connection
            // succeeded.
            configSource = result.getConfigSource();
            configVersion = result.getConfigVersion();
        }

        // Graphs reach the server through connect(); an exporter that stayed in place gets them
        // here.
        if (activeExporter == ctx.initialExporter() && activeExporter != null && !graphs.isEmpty()) {
            // This is a reference comparison against the exporter passed in. A null exporter or an
            // empty graph list skips the export.
            activeExporter.exportDiagrams(graphs);
        }

        // Marks in the log the point where every hook is installed, before the report and
        // endpoints are created.
        LOG.info("=== Zennorex: All hooks installed for context '{}' ===",
                ctx.camelContext().getName());

        // --- Startup report ---
        int tapCount = (ctx.collector() != null && ctx.collector().getTapEvaluator() != null)
                ? ctx.collector().getTapEvaluator().getTapCount() : 0;
        // tapCount falls back to 0 when there is no collector or no tap evaluator. The report is
        // built from the exporter and log forwarder that remain after any connection.
        StartupReport startupReport = buildStartupReport(config, activeExporter, graphs,
                metricsBridge, prometheusEndpoint, logForwarder, tapCount, configVersion);
        // Events go out only through a non-null exporter, so with no exporter the report is logged
        // but never exported.
        emitStartupEvents(config, activeExporter, startupReport, configSource, configVersion);

        // --- Health endpoint ---
        setupHealth(config, startupReport.getContext(), prometheusEndpoint);

        // --- OTel bridge ---
        setupOtel(config, ctx);

        // Callers must adopt the returned exporter and log forwarder, because either may differ
        // from the ones in the Context.
        return new Result(activeExporter, graphs, metricsBridge, logForwarder);
    }

    // --- private helpers ---

    private static List<RouteGraph> extractDiagrams(Context ctx) {
        // Starts empty, never null, so callers can call size() and isEmpty() when diagrams are
        // disabled or extraction fails.
        List<RouteGraph> graphs = new ArrayList<>();
        if (ctx.config().isDiagramEnabled()) {
            try {
                RouteModelExtractor extractor = new RouteModelExtractor(ctx.config());
                // Replaces the empty list only if extractAndExport returns normally. A throw here
                // leaves the result empty.
                graphs = extractor.extractAndExport(ctx.camelContext());
                // The notifier gets the extractor only after extraction succeeds. If this call
                // throws, the extracted graphs are still returned and the error is logged.
                ctx.eventNotifier().setRouteModelExtractor(extractor, ctx.config());
                LOG.info("Zennorex: Route diagrams extracted ({} routes)", graphs.size());
            } catch (Exception e) {
                // The exception is logged and swallowed, so a diagram failure never stops the rest
                // of startup.
                LOG.error("Zennorex: Failed to extract route diagrams: {}", e.getMessage(), e);
            }
        }
        return graphs;
    }

    private static MetricsBridge setupMetrics(Context ctx) {
        ZennorexAgentConfig config = ctx.config();
        // Disabled metrics skip both bridges and yield no Prometheus endpoint.
        if (!config.isMetricsEnabled()) {
            return null;
        }

        String instanceId = config.getInstanceId();

        // Try Micrometer first (skipped on native image)
        if (!ctx.skipJmxMetrics()) {
            // Uses the class loader that loaded the Camel context, so Micrometer is found only if
            // the application itself has it.
            ClassLoader cl = ctx.camelContext().getClass().getClassLoader();
            if (MicrometerMetricsBridge.isMicrometerAvailable(cl)) {
                // With no registry found, control falls through to the JMX bridge.
                Object registry = MicrometerMetricsBridge.findMeterRegistry(ctx.camelContext());
                if (registry != null) {
                    try {
                        MicrometerMetricsBridge bridge = new MicrometerMetricsBridge(
                                registry, config, ctx.initialExporter(), instanceId);
                        // The bridge is started before the notifier sees it. If construction or
                        // start throws, the JMX fallback below runs instead.
                        bridge.start();
                        ctx.eventNotifier().setMetricsBridge(bridge);
                        LOG.info("Zennorex: Micrometer metrics bridge active");
                        return bridge;
                    } catch (Exception e) {
                        LOG.warn("Zennorex: Failed to initialize Micrometer bridge, falling back to JMX: {}",
                                e.getMessage());
                    }
                }
            }
        }

        // On native image, skip JMX MBeans
        if (ctx.skipJmxMetrics()) {
            // With skipJmxMetrics set, the Micrometer block above was also skipped, so this path
            // always returns null.
            LOG.info("Zennorex: JMX metrics skipped (native image)");
            return null;
        }

        // Fallback to JMX bridge
        JmxMetricsBridge metricsBridge = new JmxMetricsBridge(
                config, ctx.camelContext(), ctx.initialExporter(), instanceId);
        // Starts the bridge first and only then checks availability. An unavailable bridge is
        // dropped and never handed to the notifier.
        metricsBridge.start();
        if (!metricsBridge.isAvailable()) {
            return null;
        }
        ctx.eventNotifier().setMetricsBridge(metricsBridge);
        LOG.info("Zennorex: JMX metrics bridge active (Micrometer not found)");
        return metricsBridge;
    }

    private static PrometheusEndpoint setupPrometheus(ZennorexAgentConfig config, MetricsBridge metricsBridge) {
        try {
            String instanceId = config.getInstanceId();
            PrometheusEndpoint endpoint = new PrometheusEndpoint(
                    metricsBridge, instanceId, config.getPrometheusPort(), config.getPrometheusPath());
            // The shutdown hook is registered only after start succeeds, so a failed start leaves
            // no hook behind.
            endpoint.start();
            Runtime.getRuntime().addShutdownHook(new Thread(endpoint::stop, "zennorex-prometheus-shutdown"));
            return endpoint;
        } catch (Exception e) {
            LOG.error("Zennorex: Failed to start Prometheus endpoint: {}", e.getMessage(), e);
            // A failed start yields null, so the health endpoint gets no server to share and the
            // report lists no Prometheus URL.
            return null;
        }
    }

    private static StartupReport buildStartupReport(ZennorexAgentConfig config,
                                                     Exporter activeExporter,
                                                     List<RouteGraph> graphs,
                                                     MetricsBridge metricsBridge,
                                                     PrometheusEndpoint prometheusEndpoint,
                                                     LogForwarder logForwarder,
                                                     int tapCount,
                                                     int configVersion) {
        // Extracted and loaded counts are both graphs.size(). Chunked mode is inferred from the
        // exporter's type. The log forwarder appears as "active" or null. Metrics count as enabled
        // only if the bridge exists and reports itself available.
        StartupReport.StartupContext startupCtx = new StartupReport.StartupContext(
                config.getInstanceId(),
                config.getEngineLevel().name(),
                graphs.size(),
                graphs.size(), // extracted = loaded = graphs.size()
                activeExporter instanceof ChunkedExporter,
                logForwarder != null ? "active" : null,
                metricsBridge != null && metricsBridge.isAvailable(),
                prometheusEndpoint != null ? prometheusEndpoint.getEndpointUrl() : null,
                tapCount, configVersion,
                config.getExportType());
        StartupReport startupReport = new StartupReport(startupCtx);
        // The report is logged even when no exporter exists to send it.
        startupReport.log();
        return startupReport;
    }

    private static void emitStartupEvents(ZennorexAgentConfig config,
                                           Exporter activeExporter,
                                           StartupReport startupReport,
                                           ServerSetup.ConfigSource configSource,
                                           int configVersion) {
        if (activeExporter == null) {
            return;
        }
        // The report event is always sent before any config-source event.
        activeExporter.exportEvent(startupReport.toEvent());
        // Any source other than SERVER adds a second event, with the enum name lowercased: CACHE
        // becomes "cache" and gets the cached-config reason, and every other non-SERVER source
        // gets the agent-defaults reason.
        if (configSource != ServerSetup.ConfigSource.SERVER) {
            activeExporter.exportEvent(new AgentEvent(
                    "CONFIG_DEFAULTS_APPLIED",
                    Map.of(
                            "source", configSource.name().toLowerCase(),
                            "reason", (configSource == ServerSetup.ConfigSource.CACHE)
                                    ? "Server config fetch failed, using cached config"
                                    : "No server config available, using agent defaults",
                            "configVersion", String.valueOf(configVersion),
                            "engineLevel", config.getEngineLevel().name(),
                            "payloadCapture", config.getPayloadCapture().name()
                    )
            ));
        }
    }

    private static void setupHealth(ZennorexAgentConfig config,
                                     StartupReport.StartupContext startupCtx,
                                     PrometheusEndpoint prometheusEndpoint) {
        // A disabled health check creates no endpoint and registers no hook.
        if (!config.isHealthEnabled()) {
            return;
        }
        try {
            // When Prometheus is running, its HttpServer is passed along so health can be served
            // from it; otherwise null is passed.
            HttpServer existingServer = (prometheusEndpoint != null) ? prometheusEndpoint.getServer() : null;
            // Each call of the supplier builds a new StartupReport from the same captured
            // StartupContext, so health reflects startup values, not live state.
            HealthEndpoint healthEndpoint = new HealthEndpoint(
                    config.getHealthPath(), config.getHealthPort(),
                    existingServer,
                    () -> new StartupReport(startupCtx));
            healthEndpoint.start();
            // The stop hook is added only after start returns normally.
            Runtime.getRuntime().addShutdownHook(new Thread(healthEndpoint::stop, "zennorex-health-shutdown"));
        } catch (Exception e) {
            // Failures are logged and swallowed, so the OTel setup that follows still runs.
            LOG.error("Zennorex: Failed to start health endpoint: {}", e.getMessage(), e);
        }
    }

    private static void setupOtel(ZennorexAgentConfig config, Context ctx) {
        // The comparison is case-sensitive: anything except exactly "OFF", including null, enables
        // the bridge, as long as there is a collector to hand it to.
        if (!"OFF".equals(config.getOtelMode()) && ctx.collector() != null) {
            // Initialized with the Camel context's class loader before being attached to the
            // collector, so the collector only ever receives an initialized bridge.
            OtelBridge otelBridge = new OtelBridge();
            otelBridge.initialize(config, ctx.camelContext().getClass().getClassLoader());
            ctx.collector().setOtelBridge(otelBridge);
            // Logs the mode the bridge reports after initialization, which may differ from the
            // configured mode string.
            LOG.info("Zennorex: OTel bridge active (mode={})", otelBridge.getActiveMode());
        }
    }

    /**
     * Only the static run() entry point is meant to be used.
     */
    private PostStartSetup() {}
}
