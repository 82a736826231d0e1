package com.zennorex.core.connection;

import com.zennorex.common.graph.RouteGraph;
import com.zennorex.common.model.ApplicationConfig;
import com.zennorex.common.model.EngineLevel;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.collector.ExecutionCollector;
import com.zennorex.core.command.DefaultCommandHandler;
import com.zennorex.core.config.ConfigCacheManager;
import com.zennorex.core.export.ChunkedExporter;
import com.zennorex.core.export.Exporter;
import com.zennorex.core.logging.LogEventBridge;
import com.zennorex.core.logging.LogForwarder;
import com.zennorex.core.logging.LogLevelSetter;
import com.zennorex.core.metrics.MetricsBridge;
import com.zennorex.core.metrics.PrometheusEndpoint;
import com.zennorex.core.notifier.ZennorexEventNotifier;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.camel.CamelContext;

/**
 * Handles server connection establishment, registration, and runtime setup.
 */
public class ServerSetup {

    private static final Logger LOG = LoggerFactory.getLogger(ServerSetup.class);

    /**
     * Early connection result: eagerly established connection with a minimal exporter.
     */
    public record EarlyConnection(ServerConnection serverConnection, ChunkedExporter exporter) {}

    /**
     * Attempt an early server connection with minimal capabilities.
     * Connects directly (no retry), returns null if the server is unreachable.
     * The returned serverConnection and exporter can be reused by connect() later.
     */
    public static EarlyConnection earlyConnect(ZennorexAgentConfig config) {
        // Only the HTTP export type connects early; every other type gets null here, and connect()
        // is never fed an early connection for it.
        if (!"HTTP".equalsIgnoreCase(config.getExportType())) {
            return null;
        }
        String endpoint = config.getExportEndpoint();
        String authToken = config.getAuthToken();
        if (endpoint == null || endpoint.isEmpty()) {
            LOG.warn("Zennorex: HTTP export configured but zennorex.export.endpoint not set");
            return null;
        }
        if (authToken == null || authToken.isEmpty()) {
            LOG.warn("Zennorex: HTTP export configured but ZENNOREX_AUTH_TOKEN not set");
            return null;
        }
        try {
            ServerConnection conn = new ServerConnection(endpoint, authToken);
            Map<String, Object> minimalCapabilities = new LinkedHashMap<>();
            // The early registration reports only tracing and logForwarding. connect() registers
            // again with the route IDs and the full capability map.
            minimalCapabilities.put("tracing", config.getEngineLevel() != EngineLevel.NONE);
            // Always reported false at this stage. The re-registration in connect() sends whether
            // a LogForwarder actually exists.
            minimalCapabilities.put("logForwarding", false);
            // The route list is empty because no graphs are passed in here. connect() re-registers
            // with the real route IDs.
            conn.register(config.getInstanceId(), config.getApplicationId(),
                    config.getEnvironmentId(), "1.0-SNAPSHOT", List.of(), minimalCapabilities);
            LOG.info("Zennorex: Early server registration successful (instanceId={})", config.getInstanceId());
            ChunkedExporter exporter = new ChunkedExporter(conn);
            return new EarlyConnection(conn, exporter);
        } catch (Exception e) {
            LOG.warn("Zennorex: Early server connection failed, will retry in postInstall: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Set up log forwarding: installs the log appender in the application's class loader
     * via reflection and wires the LogEventBridge handler to a new LogForwarder.
     *
     * @return the LogForwarder instance, or null if log forwarding is disabled or no supported framework was found
     */
    public static LogForwarder setupLogForwarding(
            ZennorexAgentConfig config, Exporter exporter, ClassLoader appClassLoader) {
        if (!config.isLogForwardingEnabled()) {
            return null;
        }

        // Register appender reflectively via com.zennorex.appender.LogAppenderRegistrar
        String framework = registerAppenderViaReflection(appClassLoader);
        // A null result covers both a missing registrar class and a registrar that reported no
        // supported framework.
        if (framework == null) {
            LOG.warn("Zennorex: No supported logging framework found, log forwarding disabled");
            return null;
        }

        // The forwarder is created with the early (or null) exporter. connect() later points it at
        // the final exporter through setExporter.
        LogForwarder forwarder = new LogForwarder(exporter);

        // Route bridged log events to the forwarder
        setBridgeHandler(forwarder::forward);

        LOG.info("Zennorex: Log forwarding started (framework={})", framework);
        return forwarder;
    }

    /**
     * Context for connect() — aggregates all prerequisites from entry points.
     */
    public record ConnectionContext(
            ZennorexAgentConfig config,
            CamelContext camelContext,
            ExecutionCollector collector,
            List<RouteGraph> graphs,
            ZennorexEventNotifier eventNotifier,
            MetricsBridge metricsBridge,
            PrometheusEndpoint prometheusEndpoint,
            EarlyConnection earlyConnection,
            LogForwarder logForwarder
    ) {}

    /**
     * Source of the finally-applied config.
     */
    public enum ConfigSource {
        SERVER,
        CACHE,
        DEFAULTS
    }

    /**
     * Result of connect() — exposes components needed for shutdown hooks.
     */
    public static class Result {
        private final ChunkedExporter exporter;
        private final ServerConnection serverConnection;
        private final HeartbeatManager heartbeatManager;
        private final SseClient sseClient;
        private final LogForwarder logForwarder;
        private final ConfigSource configSource;
        private final int configVersion;

        Result(ChunkedExporter exporter, ServerConnection serverConnection,
               HeartbeatManager heartbeatManager, SseClient sseClient,
               LogForwarder logForwarder, ConfigSource configSource, int configVersion) {
            this.exporter = exporter;
            this.serverConnection = serverConnection;
            this.heartbeatManager = heartbeatManager;
            this.sseClient = sseClient;
            this.logForwarder = logForwarder;
            this.configSource = configSource;
            this.configVersion = configVersion;
        }

        public ChunkedExporter getExporter() { return exporter; }
        public ServerConnection getServerConnection() { return serverConnection; }
        public HeartbeatManager getHeartbeatManager() { return heartbeatManager; }
        public SseClient getSseClient() { return sseClient; }
        public LogForwarder getLogForwarder() { return logForwarder; }
        /**
         * A null exporter is the only failure signal. A failed registration carries the cached
         * config's source and version (CACHE, or DEFAULTS and 0 without a cache); every other
         * failure path carries DEFAULTS and version 0.
         */
        public boolean isConnected() { return exporter != null; }
        public ConfigSource getConfigSource() { return configSource; }
        public int getConfigVersion() { return configVersion; }
    }

    /**
     * Full server connection: register (again, if early connected), config download, component wiring,
     * heartbeat, SSE client, shutdown hooks.
     *
     * @return Result with initialized components, or a result with null exporter
     *         if connection fails (null exporter signals caller to keep LOG fallback)
     */
    public static Result connect(ConnectionContext ctx) {
        ZennorexAgentConfig config = ctx.config();
        // With an early connection, its ServerConnection and exporter are reused as is. The
        // endpoint and token checks below apply only when there was none.
        boolean earlyConnected = ctx.earlyConnection() != null;

        ServerConnection serverConnection;
        ChunkedExporter exporter;

        if (earlyConnected) {
            serverConnection = ctx.earlyConnection().serverConnection();
            exporter = ctx.earlyConnection().exporter();
        } else {
            // Create new connection
            String endpoint = config.getExportEndpoint();
            String authToken = config.getAuthToken();
            if (endpoint == null || endpoint.isEmpty()) {
                LOG.warn("Zennorex: HTTP export configured but zennorex.export.endpoint not set, staying with LOG");
                // The existing logForwarder is kept in failure Results so the caller still holds
                // it.
                return new Result(null, null, null, null, ctx.logForwarder(), ConfigSource.DEFAULTS, 0);
            }
            if (authToken == null || authToken.isEmpty()) {
                LOG.warn("Zennorex: HTTP export configured but ZENNOREX_AUTH_TOKEN not set, staying with LOG");
                return new Result(null, null, null, null, ctx.logForwarder(), ConfigSource.DEFAULTS, 0);
            }
            try {
                serverConnection = new ServerConnection(endpoint, authToken);
                exporter = new ChunkedExporter(serverConnection);
            } catch (Exception e) {
                LOG.error("Zennorex: Server connection failed: {}", e.getMessage(), e);
                return new Result(null, null, null, null, ctx.logForwarder(), ConfigSource.DEFAULTS, 0);
            }
        }

        // All prerequisites present — attempt full registration
        HeartbeatManager heartbeatManager = null;
        SseClient sseClient = null;
        try {
            List<String> routeIds = new ArrayList<>();
            for (RouteGraph graph : ctx.graphs()) {
                routeIds.add(graph.getRouteId());
            }

            // The logForwarding capability reflects only whether a forwarder was created, not
            // whether it has an exporter yet.
            Map<String, Object> capabilities = buildCapabilities(config, ctx.metricsBridge(), ctx.prometheusEndpoint(), ctx.logForwarder() != null);

            // This registration also runs after a successful early registration. It is the one
            // that carries route IDs and full capabilities and supplies the heartbeat interval and
            // server public key.
            ServerConnection.RegistrationResponse response = serverConnection.register(
                    config.getInstanceId(), config.getApplicationId(),
                    config.getEnvironmentId(), "1.0-SNAPSHOT", routeIds, capabilities);

            LOG.info("Zennorex: {} with server (instanceId={})",
                    earlyConnected ? "Re-registered" : "Registered", response.agentId());

            // Config download with fallback chain: SERVER → CACHE → DEFAULTS
            ConfigResult configResult = downloadApplicationConfig(serverConnection, config, ctx.camelContext(), ctx.collector());

            // Wire metrics into exporter
            if (ctx.metricsBridge() != null) {
                exporter.setMetricsBridge(ctx.metricsBridge());
            }

            // Wire up components on the exporter
            ctx.collector().setExporter(exporter);
            ctx.eventNotifier().setExporter(exporter);
            if (ctx.metricsBridge() != null) {
                ctx.metricsBridge().setExporter(exporter);
            }
            LogForwarder logForwarder = ctx.logForwarder();
            if (logForwarder != null) {
                logForwarder.setExporter(exporter);
            }

            // Export route graphs to server
            if (!ctx.graphs().isEmpty()) {
                exporter.exportDiagrams(ctx.graphs());
            }

            // Start heartbeat
            long heartbeatIntervalMs = response.heartbeatIntervalMs() > 0 ? response.heartbeatIntervalMs() : 30000;
            heartbeatManager = new HeartbeatManager(
                    serverConnection, ctx.eventNotifier().getRouteStateTracker());
            if (ctx.metricsBridge() != null) {
                heartbeatManager.setMetricsBridge(ctx.metricsBridge());
            }
            heartbeatManager.start(heartbeatIntervalMs);
            LOG.info("Zennorex: Heartbeat started (interval={}ms)", heartbeatIntervalMs);

            // Wire config verifier for SSE command signature verification
            ConfigVerifier configVerifier = new ConfigVerifier(response.serverPublicKey());
            serverConnection.setConfigVerifier(configVerifier);

            // Start SSE client for command reception
            DefaultCommandHandler commandHandler = new DefaultCommandHandler(
                    configVerifier, serverConnection, ctx.collector(), config, ctx.camelContext());
            commandHandler.setRouteStateTracker(ctx.eventNotifier().getRouteStateTracker());
            sseClient = new SseClient(serverConnection, commandHandler);
            if (ctx.metricsBridge() != null) {
                sseClient.setMetricsBridge(ctx.metricsBridge());
            }
            sseClient.start();
            LOG.info("Zennorex: SSE client started");

            // Set up ordered shutdown hooks
            ctx.eventNotifier().setShutdownHooks(
                    sseClient, heartbeatManager, exporter, ctx.metricsBridge(), serverConnection, logForwarder);

            return new Result(exporter, serverConnection, heartbeatManager, sseClient,
                    logForwarder, configResult.source, configResult.version);

        } catch (Exception e) {
            LOG.error("Zennorex: Server registration failed, continuing with LOG exporter: {}", e.getMessage(), e);
            // Threads already started would otherwise run on with no handle to stop them.
            if (heartbeatManager != null) heartbeatManager.stop();
            if (sseClient != null) sseClient.stop();
            // Use the LOG exporter fallback — return null exporter so caller knows. The server is
            // out of reach, so the cached config applies when there is one.
            ConfigResult cached = fallbackToCachedConfig(new ConfigCacheManager(config.getConfigCacheDir()),
                    config, ctx.collector(), ctx.camelContext());
            return new Result(null, null, null, null, ctx.logForwarder(), cached.source, cached.version);
        }
    }

    /**
     * Build capability map from agent configuration and metrics system availability.
     */
    private static Map<String, Object> buildCapabilities(ZennorexAgentConfig config, MetricsBridge metricsBridge, PrometheusEndpoint prometheusEndpoint, boolean logForwardingActive) {
        Map<String, Object> capabilities = new LinkedHashMap<>();
        capabilities.put("tracing", config.getEngineLevel() != EngineLevel.NONE);
        capabilities.put("metrics", metricsBridge != null && metricsBridge.isAvailable());
        capabilities.put("diagrams", config.isDiagramEnabled());
        capabilities.put("replay", config.isReplayEnabled());
        capabilities.put("routeControl", config.isRouteControlEnabled());
        capabilities.put("logForwarding", logForwardingActive);
        // The prometheus key is added only when both the flag is set and an endpoint exists.
        // Otherwise it is absent rather than false.
        if (config.isPrometheusEnabled() && prometheusEndpoint != null) {
            capabilities.put("prometheus", prometheusEndpoint.getEndpointUrl());
        }
        return capabilities;
    }

    /**
     * Set the bridge handler on the LogEventBridge loaded with this class and, if present,
     * also on the copy loaded by the system class loader.
     */
    public static void setBridgeHandler(Consumer<Object> handler) {
        // Set on the directly imported bridge class
        LogEventBridge.handler.set(handler);

        // Also set on the system class loader's bridge
        try {
            // When the system class loader resolves to this same class, the same reference is set
            // twice with the same handler.
            Class<?> bridgeClass = ClassLoader.getSystemClassLoader()
                    .loadClass("com.zennorex.core.logging.LogEventBridge");
            Field f = bridgeClass.getField("handler");
            @SuppressWarnings("unchecked")
            AtomicReference<Consumer<Object>> ref =
                (AtomicReference<Consumer<Object>>) f.get(null);
            ref.set(handler);
        } catch (ClassNotFoundException e) {
            // No bridge class on the system class loader
        } catch (Exception e) {
            LOG.warn("Zennorex: Failed to set bridge handler on system CL: {}", e.getMessage());
        }
    }

    /**
     * Call LogAppenderRegistrar.install in the application's class loader via reflection.
     *
     * @return the logging framework name if installed, null otherwise
     */
    private static String registerAppenderViaReflection(ClassLoader appClassLoader) {
        try {
            // The registrar is loaded through the application's class loader so it binds to the
            // application's logging framework classes rather than this module's.
            Class<?> registrarClass = appClassLoader.loadClass(
                    "com.zennorex.appender.LogAppenderRegistrar");
            Method install = registrarClass.getMethod("install", ClassLoader.class);
            // The registrar returns the framework name, or null when no supported framework is
            // present.
            return (String) install.invoke(null, appClassLoader);
        } catch (ClassNotFoundException e) {
            LOG.warn("Zennorex: zennorex-log-appender JAR not found on app classpath");
        } catch (Exception e) {
            LOG.warn("Zennorex: Failed to register log appender: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Internal result from config download attempt.
     */
    private record ConfigResult(ConfigSource source, int version) {}

    /**
     * Download application configuration from the server and apply it.
     * Uses fallback chain: SERVER → CACHE → DEFAULTS.
     */
    private static ConfigResult downloadApplicationConfig(
            ServerConnection serverConnection, ZennorexAgentConfig config, CamelContext camelContext,
            ExecutionCollector collector) {
        ConfigCacheManager cacheManager = new ConfigCacheManager(config.getConfigCacheDir());
        String application = config.getApplicationId();
        // An exception from applying the server config or writing the cache also lands in the
        // catch, so a config that fails to apply falls back to the cached one.
        try {
            ApplicationConfig appConfig = serverConnection.fetchApplicationConfig(application);
            // A null response means the server has no config for this application. Defaults are
            // used and the cache is not consulted; the cache serves only when the fetch or apply
            // throws.
            if (appConfig != null) {
                applyAndCacheConfig(appConfig, config, collector, camelContext);
                // The cache is written only after the config was applied without throwing.
                cacheManager.write(appConfig);
                logConfigApplied("Applied server config", appConfig, application);
                return new ConfigResult(ConfigSource.SERVER, appConfig.getVersion());
            }
            LOG.info("Zennorex: No server config for '{}', using defaults", application);
            return new ConfigResult(ConfigSource.DEFAULTS, 0);
        } catch (Exception e) {
            LOG.warn("Zennorex: Failed to download config from server: {}", e.getMessage());
            return fallbackToCachedConfig(cacheManager, config, collector, camelContext);
        }
    }

    /**
     * Apply config to agent config, apply taps, and adjust log levels.
     */
    private static void applyAndCacheConfig(ApplicationConfig appConfig, ZennorexAgentConfig config,
            ExecutionCollector collector, CamelContext camelContext) {
        config.applyServerConfig(appConfig);
        applyCachedTaps(appConfig, collector);
        applyLogLevels(appConfig, camelContext);
    }

    /**
     * Log a structured summary of the applied configuration.
     */
    private static void logConfigApplied(String prefix, ApplicationConfig appConfig, String application) {
        // Null processor or tap lists are logged as 0.
        LOG.info("Zennorex: {} v{} for '{}' [engineLevel={}, payloadCapture={}, metrics={}, logLevel={}, agentLogLevel={}, tracedProcessors={}, taps={}]",
                prefix, appConfig.getVersion(), application,
                appConfig.getEngineLevel(), appConfig.getPayloadCaptureMode(),
                appConfig.isMetricsEnabled(),
                appConfig.getApplicationLogLevel(), appConfig.getAgentLogLevel(),
                appConfig.getTracedProcessors() != null ? appConfig.getTracedProcessors().size() : 0,
                appConfig.getTaps() != null ? appConfig.getTaps().size() : 0);
    }

    /**
     * Attempt fallback to cached config, or return DEFAULTS if no cache available.
     */
    private static ConfigResult fallbackToCachedConfig(ConfigCacheManager cacheManager,
            ZennorexAgentConfig config, ExecutionCollector collector, CamelContext camelContext) {
        ApplicationConfig cached = cacheManager.read();
        if (cached != null) {
            // The cached config goes through the same apply path as a server config but is not
            // written back.
            applyAndCacheConfig(cached, config, collector, camelContext);
            LOG.warn("Zennorex: Using cached config v{} from {} [engineLevel={}, payloadCapture={}, metrics={}, logLevel={}, agentLogLevel={}, tracedProcessors={}, taps={}]",
                    cached.getVersion(), cached.getUpdatedAt(),
                    cached.getEngineLevel(), cached.getPayloadCaptureMode(),
                    cached.isMetricsEnabled(),
                    cached.getApplicationLogLevel(), cached.getAgentLogLevel(),
                    cached.getTracedProcessors() != null ? cached.getTracedProcessors().size() : 0,
                    cached.getTaps() != null ? cached.getTaps().size() : 0);
            return new ConfigResult(ConfigSource.CACHE, cached.getVersion());
        }
        LOG.warn("Zennorex: No cached config available, using defaults");
        return new ConfigResult(ConfigSource.DEFAULTS, 0);
    }

    /**
     * Set log levels on the application's logging framework.
     */
    private static void applyLogLevels(ApplicationConfig appConfig, CamelContext camelContext) {
        // The CamelContext's class loader stands in for the application's. Without a context, no
        // levels are changed.
        if (camelContext == null) return;
        ClassLoader appCL = camelContext.getClass().getClassLoader();

        // Null levels leave the current framework levels untouched.
        if (appConfig.getApplicationLogLevel() != null) {
            LogLevelSetter.setRootLevel(appConfig.getApplicationLogLevel(), appCL);
        }
        if (appConfig.getAgentLogLevel() != null) {
            // Only the "com.zennorex" logger subtree is set, separately from the root level.
            LogLevelSetter.setLoggerLevel("com.zennorex", appConfig.getAgentLogLevel(), appCL);
        }
    }

    /**
     * Apply tap definitions to the tap evaluator immediately.
     */
    private static void applyCachedTaps(ApplicationConfig appConfig, ExecutionCollector collector) {
        // Null or empty taps leave the evaluator's existing taps in place rather than clearing
        // them. Server configs pass through here too.
        if (appConfig.getTaps() != null && !appConfig.getTaps().isEmpty()
                && collector != null && collector.getTapEvaluator() != null) {
            collector.getTapEvaluator().setTaps(appConfig.getTaps());
            LOG.info("Zennorex: Loaded {} cached tap definitions", appConfig.getTaps().size());
        }
    }
}
