/*
 * Receives Camel context, route and exchange events and fans them out: exchange events drive the
 * execution collector and the per-thread MDC, route events update the shared RouteStateTracker and
 * are forwarded as agent events through the current exporter, and route add/remove rewrites or
 * deletes stored route diagrams. When the context starts stopping, it runs a time-bounded shutdown
 * of the components registered through setShutdownHooks. The setters can be called at any time,
 * but events that arrive before a setter runs find the matching field null and skip that work.
 * When the engine level is NONE, every event is ignored except context stopping.
 */
package com.zennorex.core.notifier;

import com.zennorex.common.model.AgentEvent;
import com.zennorex.common.model.EngineLevel;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.collector.ExecutionCollector;
import com.zennorex.core.connection.HeartbeatManager;
import com.zennorex.core.connection.ServerConnection;
import com.zennorex.core.connection.ServerSetup;
import com.zennorex.core.connection.SseClient;
import com.zennorex.core.diagram.RouteModelExtractor;
import com.zennorex.core.export.Exporter;
import com.zennorex.core.logging.LogForwarder;
import com.zennorex.core.logging.MdcEnricher;
import com.zennorex.core.metrics.MetricsBridge;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.model.ModelCamelContext;
import org.apache.camel.spi.CamelEvent;
import org.apache.camel.spi.CamelEvent.CamelContextStoppingEvent;
import org.apache.camel.spi.CamelEvent.ExchangeCompletedEvent;
import org.apache.camel.spi.CamelEvent.ExchangeCreatedEvent;
import org.apache.camel.spi.CamelEvent.ExchangeFailedEvent;
import org.apache.camel.spi.CamelEvent.ExchangeSendingEvent;
import org.apache.camel.spi.CamelEvent.ExchangeSentEvent;
import org.apache.camel.spi.CamelEvent.RouteAddedEvent;
import org.apache.camel.spi.CamelEvent.RouteRemovedEvent;
import org.apache.camel.spi.CamelEvent.RouteStartedEvent;
import org.apache.camel.spi.CamelEvent.RouteStoppedEvent;
import org.apache.camel.support.EventNotifierSupport;

/**
 * Event notifier that handles exchange, route and context lifecycle events.
 * <p>
 * Intercept strategy + per-exchange callbacks are the sole source of processor
 * metrics and execution data. Event notifier handles lifecycle events and
 * route graph extraction only — no double-recording from ExchangeSentEvent.
 * <p>
 * Events and diagrams are sent through the exporter provided via setter injection.
 */
public class ZennorexEventNotifier extends EventNotifierSupport {

    private static final Logger LOG = LoggerFactory.getLogger(ZennorexEventNotifier.class);
    /**
     * Key used in every route event's details map, so all route events report the route under the
     * same name.
     */
    private static final String ROUTE_ID = "routeId";

    private final ExecutionCollector collector;
    /**
     * Created and owned here and exposed through getRouteStateTracker; only notify writes to it,
     * storing the literal states "Started" and "Stopped".
     */
    private final RouteStateTracker routeStateTracker = new RouteStateTracker();
    /**
     * Both extractor and config stay null until setRouteModelExtractor runs, and the diagram
     * methods return early while config is null.
     */
    private RouteModelExtractor extractor;
    private ZennorexAgentConfig config;
    private MetricsBridge metricsBridge;
    /**
     * Held in an AtomicReference so an exporter set from another thread is seen by event threads;
     * readers copy it into a local once before use.
     */
    private final AtomicReference<Exporter> exporter = new AtomicReference<>();

    // Shutdown hooks
    private SseClient sseClient;
    private HeartbeatManager heartbeatManager;
    /**
     * The shutdown-hook fields are null until setShutdownHooks runs, and doGracefulShutdown skips
     * any that are still null.
     */
    private Exporter httpExporter;
    private MetricsBridge shutdownMetricsBridge;
    private ServerConnection serverConnection;
    private LogForwarder logForwarder;

    /**
     * Upper bound on how long context stopping waits for doGracefulShutdown; 30 becomes a join of
     * 30 * 1000L = 30000 ms.
     */
    private static final int SHUTDOWN_TIMEOUT_SECONDS = 30;

    public ZennorexEventNotifier(ExecutionCollector collector) {
        this.collector = collector;

        // Receive context, route and exchange events
        setIgnoreCamelContextEvents(false);
        setIgnoreRouteEvents(false);
        setIgnoreExchangeEvents(false);
    }

    /**
     * Set the route model extractor for re-extracting route graphs when routes are added or removed.
     *
     * @param extractor the route model extractor
     * @param config    the agent configuration
     */
    public void setRouteModelExtractor(RouteModelExtractor extractor, ZennorexAgentConfig config) {
        this.extractor = extractor;
        this.config = config;
    }

    /**
     * Set the metrics bridge, stopped on shutdown when no shutdown metrics bridge is registered.
     *
     * @param metricsBridge the metrics bridge
     */
    public void setMetricsBridge(MetricsBridge metricsBridge) {
        // Only used at shutdown, as the fallback when setShutdownHooks registered no metrics
        // bridge.
        this.metricsBridge = metricsBridge;
    }

    /**
     * Set the exporter for sending data to the server.
     * Updates the internal reference so all event forwarding uses the new exporter.
     *
     * @param exporter the exporter
     */
    public void setExporter(Exporter exporter) {
        this.exporter.set(exporter);
    }

    /**
     * Get the route state tracker.
     *
     * @return the route state tracker
     */
    public RouteStateTracker getRouteStateTracker() {
        return routeStateTracker;
    }

    /**
     * Reading the reference once keeps the null check and the export call on the same exporter
     * even if setExporter runs concurrently; with no exporter set, the event is dropped without
     * logging.
     */
    private void sendEvent(String eventType, Map<String, String> details) {
        Exporter exp = exporter.get();
        if (exp != null) {
            exp.exportEvent(new AgentEvent(eventType, details));
        }
    }

    /**
     * Register objects that need cleanup on shutdown.
     */
    public void setShutdownHooks(SseClient sseClient, HeartbeatManager heartbeatManager,
                                  Exporter httpExporter, MetricsBridge metricsBridge,
                                  ServerConnection serverConnection, LogForwarder logForwarder) {
        this.sseClient = sseClient;
        this.heartbeatManager = heartbeatManager;
        this.httpExporter = httpExporter;
        // Kept apart from metricsBridge; step 8 of the shutdown stops this one in preference and
        // ignores metricsBridge whenever this is non-null.
        this.shutdownMetricsBridge = metricsBridge;
        this.serverConnection = serverConnection;
        this.logForwarder = logForwarder;
    }

    @Override
    public void notify(CamelEvent event) throws Exception {
        // Uses the config singleton rather than the config field, which can still be null here; at
        // NONE, stopping still triggers shutdown so registered resources are released.
        if (ZennorexAgentConfig.getInstance().getEngineLevel() == EngineLevel.NONE) {
            if (event instanceof CamelContextStoppingEvent) {
                gracefulShutdown();
            }
            return;
        }

        if (event instanceof ExchangeCreatedEvent created) {
            Exchange exchange = created.getExchange();
            ZennorexAgentConfig agentConfig = ZennorexAgentConfig.getInstance();

            // The correlation header may be absent, in which case null is handed to the MDC as is.
            String correlationId = exchange.getIn().getHeader(
                    "X-Zennorex-CorrelationId", String.class);

            // For on-completion exchanges, use the original correlation ID so MDC
            // matches the main route's execution ID instead of the synthetic one
            String effectiveExchangeId;
            // Boolean.TRUE.equals treats a missing property (null) as false, so ordinary exchanges
            // take the else branch.
            if (Boolean.TRUE.equals(exchange.getProperty(Exchange.ON_COMPLETION, Boolean.class))) {
                effectiveExchangeId = exchange.getProperty(Exchange.CORRELATION_ID, String.class);
                // An on-completion exchange without a correlation property falls back to its own
                // ID rather than leaving the MDC execution ID null.
                if (effectiveExchangeId == null) {
                    effectiveExchangeId = exchange.getExchangeId();
                }
            } else {
                effectiveExchangeId = exchange.getExchangeId();
            }

            // The MDC is filled on the thread that fires the created event and is cleared by the
            // completed or failed branch below.
            MdcEnricher.setExchangeContext(
                    agentConfig.getApplicationId(), agentConfig.getInstanceId(),
                    correlationId, effectiveExchangeId);

            collector.onExchangeCreated(exchange);

        } else if (event instanceof ExchangeCompletedEvent completed) {
            // The collector runs before the MDC is cleared, so anything it logs still carries the
            // exchange context.
            collector.onExchangeCompleted(completed.getExchange());
            MdcEnricher.clearExchangeContext();

        } else if (event instanceof ExchangeFailedEvent failed) {
            collector.onExchangeFailed(failed.getExchange());
            MdcEnricher.clearExchangeContext();

        } else if (event instanceof ExchangeSendingEvent sending) {
            LOG.trace("Exchange sending to: {}", sending.getEndpoint().getEndpointUri());

        } else if (event instanceof ExchangeSentEvent sent) {
            // Trace only: intercept strategy owns processor metrics
            LOG.trace("Exchange sent to: {} ({}ms)",
                    sent.getEndpoint().getEndpointUri(),
                    sent.getTimeTaken());

        } else if (event instanceof RouteStartedEvent routeStarted) {
            String routeId = routeStarted.getRoute().getRouteId();
            LOG.info("Zennorex: Route started: {}", routeId);
            // The previous state decides whether a transition happened: a first start (previous
            // null) only sends ROUTE_STARTED, while Stopped then Started also sends
            // ROUTE_STATE_CHANGED with reason "startup".
            String previousState = routeStateTracker.updateState(routeId, "Started");
            sendEvent("ROUTE_STARTED", Map.of(ROUTE_ID, routeId));
            if (previousState != null && !"Started".equals(previousState)) {
                emitStateChangedEvent(routeId, previousState, "Started", "startup");
            }
        } else if (event instanceof RouteStoppedEvent routeStopped) {
            String routeId = routeStopped.getRoute().getRouteId();
            LOG.info("Zennorex: Route stopped: {}", routeId);
            // Same rule as the start branch: Started then Stopped also sends ROUTE_STATE_CHANGED
            // with reason "external", and stopping an untracked or already stopped route does not.
            String previousState = routeStateTracker.updateState(routeId, "Stopped");
            sendEvent("ROUTE_STOPPED", Map.of(ROUTE_ID, routeId));
            if (previousState != null && !"Stopped".equals(previousState)) {
                emitStateChangedEvent(routeId, previousState, "Stopped", "external");
            }
        } else if (event instanceof RouteAddedEvent routeAdded) {
            String routeId = routeAdded.getRoute().getRouteId();
            LOG.info("Zennorex: Route added: {}", routeId);
            // Runs before ROUTE_ADDED is sent, so an exporter present at that time receives the
            // new diagram before the add event.
            reExtractRoute(routeAdded.getRoute().getCamelContext(), routeId);
            sendEvent("ROUTE_ADDED", Map.of(ROUTE_ID, routeId));
        } else if (event instanceof RouteRemovedEvent routeRemoved) {
            String routeId = routeRemoved.getRoute().getRouteId();
            LOG.info("Zennorex: Route removed: {}", routeId);
            // Dropping the entry means a route that is later added and started again has a null
            // previous state and gets no state-change event.
            routeStateTracker.removeRoute(routeId);
            // Routes are also removed while the context stops; their graph versions stay then.
            if (!routeRemoved.getRoute().getCamelContext().isStopping()) {
                deleteRouteGraph(routeId);
            }
            sendEvent("ROUTE_REMOVED", Map.of(ROUTE_ID, routeId));

        } else if (event instanceof CamelContextStoppingEvent) {
            LOG.info("Zennorex: Context stopping, cleaning up agent resources");
            gracefulShutdown();
        }
    }

    /**
     * Map.of throws NullPointerException on null values; the callers only get here when
     * previousState is non-null, and routeId comes from the route.
     */
    private void emitStateChangedEvent(String routeId, String previousState, String newState, String reason) {
        sendEvent("ROUTE_STATE_CHANGED", Map.of(
                ROUTE_ID, routeId,
                "previousState", previousState,
                "newState", newState,
                "reason", reason));
    }

    /**
     * Perform graceful shutdown on a daemon thread with a timeout.
     */
    private void gracefulShutdown() {
        // The work runs on a separate daemon thread so that a hung step cannot delay context
        // stopping past the timeout and cannot keep the JVM alive.
        Thread shutdownThread = new Thread(this::doGracefulShutdown, "zennorex-shutdown");
        shutdownThread.setDaemon(true);
        shutdownThread.start();

        try {
            shutdownThread.join(SHUTDOWN_TIMEOUT_SECONDS * 1000L);
            if (shutdownThread.isAlive()) {
                LOG.warn("Zennorex: Graceful shutdown timed out after {}s, forcing exit",
                        SHUTDOWN_TIMEOUT_SECONDS);
                // Interrupting only asks the thread to stop; the steps it has not reached may
                // never run, and being a daemon it will not block JVM exit.
                shutdownThread.interrupt();
            }
        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag so the Camel thread that is stopping the
            // context still sees the interruption.
            Thread.currentThread().interrupt();
            LOG.warn("Zennorex: Shutdown interrupted");
        }
    }

    /**
     * Actual shutdown sequence.
     */
    private void doGracefulShutdown() {
        // 1. Stop receiving commands
        if (sseClient != null) {
            // The order matters: inbound commands and heartbeats stop first, then log forwarding,
            // then AGENT_STOPPED is sent through the current exporter before the collector shuts
            // down and the HTTP exporter closes. Steps 1, 2, 3 and 6 catch and log their own
            // exceptions, so a failure in one of them does not skip the steps after it.
            try {
                sseClient.stop();
            } catch (Exception e) {
                LOG.debug("Zennorex: Error stopping SSE client", e);
            }
        }

        // 2. Stop heartbeats
        if (heartbeatManager != null) {
            try {
                heartbeatManager.stop();
            } catch (Exception e) {
                LOG.debug("Zennorex: Error stopping heartbeat", e);
            }
        }

        // 3. Stop log forwarding
        stopLogForwarding();

        // 4. Send AGENT_STOPPED event via single path
        sendEvent("AGENT_STOPPED", Map.of());

        // 5. Shutdown collector
        collector.shutdown();

        // 6. Close exporter
        if (httpExporter != null) {
            // Closed only after AGENT_STOPPED and the collector shutdown, so the output of those
            // steps can still use the exporter.
            try {
                httpExporter.close();
            } catch (Exception e) {
                LOG.debug("Zennorex: Error closing HTTP exporter", e);
            }
        }

        // 7. Deregister from server
        if (serverConnection != null) {
            // Deregistration comes after the exporter is closed, near the end of the sequence.
            serverConnection.deregister();
        }

        // 8. Stop metrics
        if (shutdownMetricsBridge != null) {
            // Only one bridge is stopped; the one registered as a shutdown hook wins when both are
            // set.
            shutdownMetricsBridge.stop();
        } else if (metricsBridge != null) {
            metricsBridge.stop();
        }
    }

    /**
     * The bridge handler is set to null before the forwarder closes, and any failure while doing
     * so is swallowed so the forwarder is still closed.
     */
    private void stopLogForwarding() {
        try {
            ServerSetup.setBridgeHandler(null);
        } catch (Exception e) {
            // Ignored: removing the bridge handler is best effort
        }
        if (logForwarder != null) {
            try {
                logForwarder.close();
            } catch (Exception e) {
                LOG.debug("Zennorex: Error closing log forwarder", e);
            }
        }
    }

    /**
     * Does nothing when diagrams are disabled or the extractor or config is unset, or when the
     * context is not a ModelCamelContext or has no definition for the route. Any failure is logged
     * as a warning rather than thrown, so a diagram problem never fails the route-added event.
     */
    private void reExtractRoute(CamelContext camelContext, String routeId) {
        if (extractor == null || config == null || !config.isDiagramEnabled()) {
            return;
        }

        try {
            if (camelContext instanceof ModelCamelContext modelContext) {
                var routeDef = modelContext.getRouteDefinition(routeId);
                if (routeDef != null) {
                    var graph = extractor.extractRoute(routeDef);
                    // createDirectories succeeds when the directory already exists, so this is
                    // repeated on every added route.
                    var outputDir = Paths.get(config.getDiagramOutputDir());
                    Files.createDirectories(outputDir);
                    // The versioned graph is written first and the manifest rewritten after, so
                    // the manifest reflects the version just written; the configured retention is
                    // passed along.
                    var result = extractor.getVersionManager().writeVersionedGraph(
                            graph, outputDir, config.getDiagramRetention());
                    extractor.getVersionManager().writeManifest(outputDir);
                    LOG.info("Zennorex: Re-extracted route graph for route: {} (hash={}, new={})",
                            routeId, result.getHash(), result.isNewVersion());

                    // Read from the reference again at this point, so a newly set exporter
                    // receives the diagram.
                    Exporter exp = exporter.get();
                    if (exp != null) {
                        exp.exportDiagrams(List.of(graph));
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("Zennorex: Failed to re-extract route graph for: {}", routeId, e);
        }
    }

    /**
     * Only runs when diagrams are enabled and a config is set; only IOException is caught and
     * logged here.
     */
    private void deleteRouteGraph(String routeId) {
        if (config == null || !config.isDiagramEnabled()) {
            return;
        }

        try {
            var outputDir = Paths.get(config.getDiagramOutputDir());
            extractor.getVersionManager().deleteAllVersions(routeId, outputDir);
            extractor.getVersionManager().writeManifest(outputDir);
            LOG.info("Zennorex: Deleted all route graph versions for removed route: {}", routeId);
        } catch (IOException e) {
            LOG.warn("Zennorex: Failed to delete route graph for: {}", routeId, e);
        }
    }

    /**
     * Limits delivery to exactly the event types that notify handles, so other Camel events are
     * not passed to it.
     */
    @Override
    public boolean isEnabled(CamelEvent event) {
        return event instanceof ExchangeCreatedEvent
                || event instanceof ExchangeCompletedEvent
                || event instanceof ExchangeFailedEvent
                || event instanceof ExchangeSendingEvent
                || event instanceof ExchangeSentEvent
                || event instanceof RouteStartedEvent
                || event instanceof RouteStoppedEvent
                || event instanceof RouteAddedEvent
                || event instanceof RouteRemovedEvent
                || event instanceof CamelContextStoppingEvent;
    }
}
