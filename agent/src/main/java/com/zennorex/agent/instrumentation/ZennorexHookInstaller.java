package com.zennorex.agent.instrumentation;

import com.zennorex.agent.logging.ZennorexLogger;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.PostStartSetup;
import com.zennorex.core.collector.ExecutionCollector;
import com.zennorex.core.collector.FlatExecutionCollector;
import com.zennorex.core.connection.ServerSetup;
import com.zennorex.core.export.Exporter;
import com.zennorex.core.export.ExporterFactory;
import com.zennorex.core.logging.LogForwarder;
import com.zennorex.core.logging.MdcEnricher;
import com.zennorex.core.notifier.ZennorexEventNotifier;
import com.zennorex.core.notifier.ZennorexInterceptStrategy;
import com.zennorex.core.tap.TapEvaluator;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.CamelContext;
import org.apache.camel.Route;

/**
 * Installs Zennorex event hooks on a CamelContext. Called via reflection
 * from CamelContextAdvice using the bridge classloader.
 *
 * <p>Split into two phases:
 * <ul>
 *   <li>{@link #preInstall(Object)} -- called at method-ENTER.
 *       Creates the exporter and collector, installs the InterceptStrategy and
 *       sets up the early connection and log forwarding.</li>
 *   <li>{@link #postInstall(Object)} -- called at method-EXIT.
 *       Installs the EventNotifier and runs the shared post-start setup.</li>
 * </ul>
 */
public class ZennorexHookInstaller {

    private static final Logger LOG = LoggerFactory.getLogger(ZennorexHookInstaller.class);

    // Stored across both phases so postInstall can pick them up
    private static ExecutionCollector sharedCollector;
    private static Exporter sharedExporter;
    private static CamelContext sharedCamelContext;
    private static LogForwarder logForwarder;
    private static ServerSetup.EarlyConnection earlyConnection;

    /**
     * Called at method-ENTER of the instrumented CamelContext method.
     */
    public static void preInstall(Object contextObj) {
        // This cast works because this class was loaded by the bridge, whose parent is the
        // context's loader.
        CamelContext camelContext = (CamelContext) contextObj;
        LOG.info("=== Zennorex: Pre-installing hooks for context '{}' ===",
                camelContext.getName());

        ZennorexAgentConfig config = ZennorexAgentConfig.getInstance();

        // Create exporter and collector from factory based on config
        sharedExporter = ExporterFactory.create();
        // The collector starts with the factory exporter. It is swapped below when an early
        // connection exists.
        sharedCollector = new FlatExecutionCollector(config, sharedExporter);

        // Enable MDC logging so trace/correlation IDs propagate to logs.
        camelContext.setUseMDCLogging(true);
        MdcEnricher.init();

        // Link dynamic URI capture: SendDynamicAwareTransformer stores resolved
        // URIs in SendDynamicUriAdvice.CAPTURED_URIS (loaded by system classloader).
        try {
            // The bridge would define its own copy of SendDynamicUriAdvice from the agent JAR,
            // with a separate empty map. The system loader is asked directly to reach the map the
            // advice writes to.
            Class<?> adviceClass = ClassLoader.getSystemClassLoader().loadClass(
                    "com.zennorex.agent.instrumentation.SendDynamicUriAdvice");
            @SuppressWarnings("unchecked")
            ConcurrentHashMap<String, String> capturedUris =
                (ConcurrentHashMap<String, String>)
                    adviceClass.getField("CAPTURED_URIS").get(null);
            sharedCollector.setCapturedDynamicUris(capturedUris);
            LOG.debug("Zennorex: Dynamic URI capture initialized");
        } catch (Exception e) {
            // A failure here disables only dynamic URI capture. The remaining hooks still install.
            LOG.warn("Zennorex: Could not initialize dynamic URI capture: {}", e.getMessage());
        }

        // Install InterceptStrategy for per-processor visibility
        ZennorexInterceptStrategy interceptStrategy =
                new ZennorexInterceptStrategy(sharedCollector, config);
        // Added in the enter phase, before the context starts its routes, so processors are
        // wrapped as routes start.
        camelContext.getCamelContextExtension().addInterceptStrategy(interceptStrategy);
        LOG.info("Zennorex: InterceptStrategy installed (pre-start, level={})", config.getEngineLevel());

        // Try early connect to the server
        earlyConnection = ServerSetup.earlyConnect(config);
        // earlyConnect returns null when no connection is made. The factory exporter then stays
        // active.
        Exporter activeExporter = earlyConnection != null ? earlyConnection.exporter() : sharedExporter;

        // Swap to early-connected exporter if available
        if (earlyConnection != null) {
            // Only the collector is switched. sharedExporter keeps the factory exporter, and
            // postInstall hands both it and earlyConnection to PostStartSetup.
            sharedCollector.setExporter(earlyConnection.exporter());
        }

        // Set up log forwarding early (before routes start) to capture startup logs
        ClassLoader appCL = camelContext.getClass().getClassLoader();
        // Runs before routes start so that startup logs are forwarded, through the early exporter
        // when connected.
        logForwarder = ServerSetup.setupLogForwarding(config, activeExporter, appCL);
    }

    /** Called at method-EXIT of the instrumented CamelContext method. */
    public static void postInstall(Object contextObj) {
        CamelContext camelContext = (CamelContext) contextObj;
        // Published first, so getCamelContext is non-null even if later steps throw.
        sharedCamelContext = camelContext;
        ZennorexAgentConfig config = ZennorexAgentConfig.getInstance();

        // Install EventNotifier for routeEvents + exchange completion
        ZennorexEventNotifier eventNotifier = new ZennorexEventNotifier(sharedCollector);
        camelContext.getManagementStrategy().addEventNotifier(eventNotifier);
        try {
            // A start failure is logged only. The notifier stays registered and setup continues.
            eventNotifier.start();
        } catch (Exception e) {
            LOG.error("Zennorex: Failed to start EventNotifier: {}", e.getMessage(), e);
        }
        LOG.info("Zennorex: EventNotifier installed");
        // The routes started inside start(), before the notifier could see their events.
        for (Route route : camelContext.getRoutes()) {
            eventNotifier.getRouteStateTracker().updateState(route.getRouteId(),
                    camelContext.getRouteController().getRouteStatus(route.getRouteId()).name());
        }

        // Install TapEvaluator if taps are enabled
        if (config.isTapsEnabled()) {
            // When taps are disabled, the collector never receives an evaluator.
            TapEvaluator tapEvaluator =
                    new TapEvaluator(
                            camelContext,
                            config.getTapsTimeoutMs(),
                            config.getTapsMaxResults());
            sharedCollector.setTapEvaluator(tapEvaluator);
            LOG.info("Zennorex: TapEvaluator initialized (timeout={}ms, maxResults={})",
                    config.getTapsTimeoutMs(), config.getTapsMaxResults());
        }

        // Wire exporter to event notifier
        eventNotifier.setExporter(sharedExporter);

        // Start exporter and background threads via shared post-start logic
        PostStartSetup.Context ctx = new PostStartSetup.Context(
                config, camelContext, sharedCollector, sharedExporter, eventNotifier,
                false,
                earlyConnection, logForwarder);

        // The result replaces the exporter and forwarder, and the getters below return these
        // values.
        PostStartSetup.Result result = PostStartSetup.run(ctx);
        sharedExporter = result.activeExporter();
        logForwarder = result.logForwarder();

        // Expose log forwarder via ZennorexLogger static field
        if (logForwarder != null) {
            // When the result's forwarder is null, FORWARDER is left unchanged.
            ZennorexLogger.FORWARDER.set(logForwarder);
        }
    }

    /** Returns the CamelContext that was instrumented, or null if postInstall has not run. */
    public static CamelContext getCamelContext() {
        return sharedCamelContext;
    }

    /** Returns the log forwarder, or null if not initialized. */
    public static LogForwarder getLogForwarder() {
        return logForwarder;
    }

}
