/*
 * Takes commands from the server, limits how often each command type may run, and dispatches on
 * the type string to a private handler that returns a CommandResult. The handlers change the
 * shared ZennorexAgentConfig, the collector's TapEvaluator and the on-disk ConfigCacheManager
 * cache, start, stop, suspend or resume Camel routes, replay a message through a route, or
 * evaluate a Camel expression. Many handlers report what they did as AgentEvents through the
 * collector's Exporter, and they skip this when no exporter exists. Config updates must carry a
 * valid signature, and replay and route control must be enabled in config and pass the nonce
 * check. Any exception a handler throws becomes a failure result in handleCommand.
 */
package com.zennorex.core.command;

import com.zennorex.common.json.ZennorexJson;
import com.zennorex.common.model.AgentEvent;
import com.zennorex.common.model.ApplicationConfig;
import com.zennorex.common.model.TapDefinition;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.collector.ExecutionCollector;
import com.zennorex.core.config.ConfigCacheManager;
import com.zennorex.core.connection.ConfigVerifier;
import com.zennorex.core.connection.ServerConnection;
import com.zennorex.core.export.Exporter;
import com.zennorex.core.logging.LogLevelSetter;
import com.zennorex.core.notifier.RouteStateTracker;
import com.zennorex.core.tap.TapEvaluator;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Expression;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.Route;
import org.apache.camel.ServiceStatus;
import org.apache.camel.spi.Language;
import org.apache.camel.spi.RouteController;
import org.apache.camel.support.DefaultExchange;
import org.apache.camel.support.EventHelper;

/**
 * Default Camel-aware command handler.
 * Handles config-update, deep-trace, route-control, and replay commands.
 */
public class DefaultCommandHandler implements CommandHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultCommandHandler.class);
    private static final ObjectMapper MAPPER = ZennorexJson.mapper();

    /**
     * Each command type has its own rolling 60-second window. The 61st call of one type within a
     * minute is refused until the oldest recorded call drops out of the window.
     */
    private static final int MAX_COMMANDS_PER_MINUTE = 60;
    private static final String ROUTE_ID = "routeId";
    private static final String ORIGINAL_EXCHANGE_ID = "originalExchangeId";
    private static final String STATUS = "status";
    private static final String ERROR = "error";

    private final ConfigVerifier configVerifier;
    private final ServerConnection serverConnection;
    private final ExecutionCollector executionCollector;
    private final ZennorexAgentConfig config;
    private final CamelContext camelContext;
    private final ConfigCacheManager cacheManager;
    /**
     * Volatile because it is set through the setter after construction and read on command
     * threads. While it is null, updateRouteState emits its event but does not update any tracker.
     */
    private volatile RouteStateTracker routeStateTracker;

    /** Simple per-command-type rate limiter. */
    private final Map<String, List<Long>> commandTimestamps = new ConcurrentHashMap<>();

    /**
     * The cache manager is built at once from config's cache directory, so config must be
     * non-null. The route state tracker stays null until setRouteStateTracker is called.
     */
    public DefaultCommandHandler(ConfigVerifier configVerifier, ServerConnection serverConnection,
                                  ExecutionCollector executionCollector, ZennorexAgentConfig config,
                                  CamelContext camelContext) {
        this.configVerifier = configVerifier;
        this.serverConnection = serverConnection;
        this.executionCollector = executionCollector;
        this.config = config;
        this.camelContext = camelContext;
        this.cacheManager = new ConfigCacheManager(config.getConfigCacheDir());
    }

    /**
     * Set the route state tracker for manual control integration.
     */
    public void setRouteStateTracker(RouteStateTracker routeStateTracker) {
        this.routeStateTracker = routeStateTracker;
    }

    @Override
    public CommandResult handleCommand(String type, JsonNode payload, String commandId) {
        long now = System.currentTimeMillis();
        // computeIfAbsent on the ConcurrentHashMap gives every caller of the same type the same
        // list. That list is a plain ArrayList, so every read and write of it happens inside the
        // synchronized block below.
        List<Long> timestamps = commandTimestamps.computeIfAbsent(type, k -> new ArrayList<>());

        synchronized (timestamps) {
            // Prune old timestamps (older than 60 seconds)
            timestamps.removeIf(ts -> now - ts > 60_000L);

            // A rejected call is not recorded. For example, with 60 entries still inside the
            // window, the call fails and the list stays at 60, so rejections do not push the block
            // further out.
            if (timestamps.size() >= MAX_COMMANDS_PER_MINUTE) {
                LOG.warn("Zennorex: Rate limit exceeded for command '{}'", type);
                return CommandResult.failure("Rate limit exceeded for command: " + type);
            }

            // The call is recorded before dispatch, so commands that later fail or are unknown
            // still use up the quota.
            timestamps.add(now);
        }

        LOG.debug("Zennorex: Received command '{}' (commandId={})", type, commandId);

        // Each handler returns its own success or failure result. Validation failures come back as
        // results and are not thrown.
        try {
            return switch (type) {
                case "config-update" -> handleConfigUpdate(payload);
                case "deep-trace" -> handleDeepTrace(payload);
                case "replay" -> handleReplay(payload);
                case "set-traced-processors" -> handleSetTracedProcessors(payload);
                case "set-taps" -> handleSetTaps(payload);
                case "test-expression" -> handleTestExpression(payload);
                case "route-control" -> handleRouteControl(payload);
                default -> CommandResult.failure("Unknown command: " + type);
            };
        } catch (Exception e) {
            // The failure text is the exception's message, which can be null for some exception
            // types.
            return CommandResult.failure(e.getMessage());
        }
    }

    /**
     * The signature check runs before anything in the payload is read or applied, so an unsigned
     * or badly signed update changes nothing.
     */
    private CommandResult handleConfigUpdate(JsonNode payload) throws Exception {
        CommandResult signatureError = verifyCommandSignature(payload);
        if (signatureError != null) {
            return signatureError;
        }

        // The same payload, still holding its signature field, is bound to ApplicationConfig.
        ApplicationConfig appConfig = MAPPER.treeToValue(payload, ApplicationConfig.class);
        // The returned diff list has more entries appended below, so it must be mutable.
        List<ZennorexAgentConfig.ConfigChange> changes = config.applyServerConfigWithDiff(appConfig);

        // Log each changed field
        for (ZennorexAgentConfig.ConfigChange change : changes) {
            LOG.info("Zennorex: Config changed: {} {} → {}", change.field(), change.oldValue(), change.newValue());
        }

        // Log-level changes use the application's classloader
        ClassLoader appCL = camelContext.getClass().getClassLoader();
        // A log-level change is recorded only when setRootLevel reports success. Its old value is
        // written as an empty string because the previous level is not read.
        if (appConfig.getApplicationLogLevel() != null) {
            if (LogLevelSetter.setRootLevel(appConfig.getApplicationLogLevel(), appCL)) {
                changes.add(new ZennorexAgentConfig.ConfigChange("applicationLogLevel", "",
                        appConfig.getApplicationLogLevel()));
            }
        }
        if (appConfig.getAgentLogLevel() != null) {
            // Only the agent's own loggers under the com.zennorex prefix change here, and they use
            // the same application classloader.
            if (LogLevelSetter.setLoggerLevel("com.zennorex", appConfig.getAgentLogLevel(), appCL)) {
                changes.add(new ZennorexAgentConfig.ConfigChange("agentLogLevel", "", appConfig.getAgentLogLevel()));
            }
        }

        // Apply taps to evaluator
        if (appConfig.getTaps() != null) {
            // When the collector has no tap evaluator, the taps are not applied and no change is
            // recorded, but they are still written to the cache below.
            TapEvaluator eval = executionCollector.getTapEvaluator();
            if (eval != null) {
                eval.setTaps(appConfig.getTaps());
                changes.add(new ZennorexAgentConfig.ConfigChange("taps", "", eval.getTapCount() + " active definitions"));
            }
        }

        // Apply route sampling rates
        if (appConfig.getRouteSamplingRates() != null) {
            Map<String, Double> newRates = appConfig.getRouteSamplingRates();
            // The whole maps are compared, so an identical map yields no change entry and no
            // setter call.
            if (!newRates.equals(config.getRouteSamplingRates())) {
                // The old value is turned into text before the setter replaces it, so the change
                // entry shows the before and after states.
                changes.add(new ZennorexAgentConfig.ConfigChange("routeSamplingRates",
                        config.getRouteSamplingRates().toString(),
                        newRates.toString()));
                config.setRouteSamplingRates(newRates);
            }
        }

        // Cache config locally
        cacheManager.write(appConfig);

        // The cache was already written, so even a no-op update refreshes the stored copy.
        if (changes.isEmpty()) {
            LOG.debug("Zennorex: Config v{} received, no changes", appConfig.getVersion());
            return CommandResult.success("Config version " + appConfig.getVersion() + ": no changes");
        }

        // Entries are joined with "; ". For example, two changes give "a: 1 → 2; b: x → y".
        String summary = changes.stream()
                .map(c -> c.field() + ": " + c.oldValue() + " → " + c.newValue())
                .reduce((a, b) -> a + "; " + b)
                .orElse("");

        // Emit CONFIG_APPLIED event with batched details
        if (!changes.isEmpty()) {
            Exporter exp = executionCollector.getExporter();
            if (exp != null) {
                // Map.of rejects null values. Every value here is built with String.valueOf or is
                // the non-null summary.
                exp.exportEvent(new AgentEvent("CONFIG_APPLIED", Map.of(
                    "configVersion", String.valueOf(appConfig.getVersion()),
                    "changeCount", String.valueOf(changes.size()),
                    "summary", summary
                )));
            }
        }

        return CommandResult.success("Config version " + appConfig.getVersion()
                + ": " + changes.size() + " field(s) changed [" + summary + "]");
    }

    /**
     * A missing correlationId becomes an empty string. The duration is an ISO-8601 text that
     * defaults to PT5M, so "PT30S" means 30 seconds, and text that does not parse throws, which
     * handleCommand reports as a failure.
     */
    private CommandResult handleDeepTrace(JsonNode payload) {
        String correlationId = payload.path("correlationId").asText();
        Duration duration = Duration.parse(payload.path("duration").asText("PT5M"));
        executionCollector.enableDeepTrace(correlationId, duration);
        return CommandResult.success("Deep trace enabled for " + correlationId + " (" + duration + ")");
    }

    private record ReplayResult(String exchangeId, String status, String error, long durationMs) {}

    /**
     * Validation runs first, so the route lookup below never returns null and the body is known to
     * be within the size limit.
     */
    private CommandResult handleReplay(JsonNode payload) throws Exception {
        CommandResult validationError = validateReplayPayload(payload);
        if (validationError != null) {
            return validationError;
        }

        String routeId = payload.path(ROUTE_ID).asText();
        // A missing originalExchangeId gives null, and then the original-id header is left off the
        // replayed message.
        String originalExchangeId = payload.path(ORIGINAL_EXCHANGE_ID).asText(null);
        Route route = camelContext.getRoute(routeId);

        // validateReplayPayload has already dereferenced this node. When the node is absent, that
        // call throws and handleCommand reports the failure.
        JsonNode exchange = payload.get("exchange");
        String body = exchange.has("body") ? exchange.get("body").asText() : "";
        Map<String, Object> headers = new HashMap<>();
        if (exchange.has("headers")) {
            // Every header value is stored as the text form of its JSON node.
            exchange.get("headers").fields().forEachRemaining(
                    entry -> headers.put(entry.getKey(), entry.getValue().asText()));
        }

        String endpointUri = route.getEndpoint().getEndpointUri();
        // Direct and SEDA endpoints accept messages that are sent to them, so those replays go
        // through a producer. All other routes are replayed by calling the route's processor
        // directly. For example, "direct:orders" selects producer mode.
        boolean isMessageAccepting = endpointUri.startsWith("direct:") || endpointUri.startsWith("seda:");
        String replayMode = isMessageAccepting ? "producer" : "processor";

        ReplayResult result = isMessageAccepting
                ? executeDirectReplay(endpointUri, routeId, body, headers, originalExchangeId)
                : executeConsumerReplay(route, routeId, body, headers, originalExchangeId);

        LOG.info("Zennorex: Replay executed on route={} mode={} originalExchangeId={} replayExchangeId={} status={}",
                routeId, replayMode, originalExchangeId, result.exchangeId(), result.status());

        return buildReplayResponse(routeId, replayMode, originalExchangeId, result);
    }

    private CommandResult validateReplayPayload(JsonNode payload) {
        if (!config.isReplayEnabled()) {
            return CommandResult.failure("Replay not enabled");
        }

        // The nonce is checked before the route and body, and a false result from checkNonce ends
        // the replay.
        String nonce = payload.path("nonce").asText();
        if (!configVerifier.checkNonce(nonce)) {
            return CommandResult.failure("Nonce already used or empty");
        }

        String routeId = payload.path(ROUTE_ID).asText();
        Route route = camelContext.getRoute(routeId);
        if (route == null) {
            return CommandResult.failure("Route not found: " + routeId);
        }

        JsonNode exchange = payload.get("exchange");
        String body = exchange.has("body") ? exchange.get("body").asText() : "";
        // The limit is compared with the body's length in characters.
        if (body.length() > config.getPayloadMaxSize()) {
            return CommandResult.failure("Replay body exceeds max size: " + config.getPayloadMaxSize());
        }

        return null; // validation passed
    }

    private ReplayResult executeDirectReplay(String endpointUri, String routeId, String body,
                                             Map<String, Object> headers, String originalExchangeId) throws Exception {
        // Timing covers sending and processing. Integer division truncates, so 2,500,000 ns is
        // reported as 2 ms.
        long startNanos = System.nanoTime();
        // try-with-resources closes the producer template after the single send.
        try (ProducerTemplate template = camelContext.createProducerTemplate()) {
            // ProducerTemplate.send stores a processing failure on the returned exchange and does
            // not throw it, so failure is detected by inspecting getException.
            Exchange replayExchange = template.send(endpointUri, proc -> {
                proc.getIn().setBody(body);
                // A copy of the headers is set, so the shared map is never modified by route
                // processing.
                proc.getIn().setHeaders(new HashMap<>(headers));
                if (originalExchangeId != null) {
                    proc.getIn().setHeader("X-Zennorex-OriginalExchangeId", originalExchangeId);
                }
                // The marker headers are set after the payload headers, so they overwrite any
                // payload header of the same name.
                proc.getIn().setHeader("X-Zennorex-Replay", "true");
                proc.getIn().setHeader("X-Zennorex-ReplayRouteId", routeId);
            });
            long durationMs = (System.nanoTime() - startNanos) / 1_000_000L;
            if (replayExchange.getException() != null) {
                return new ReplayResult(replayExchange.getExchangeId(), "FAILED",
                        replayExchange.getException().getMessage(), durationMs);
            }
            return new ReplayResult(replayExchange.getExchangeId(), "COMPLETED", null, durationMs);
        }
    }

    /**
     * No producer can feed this route, so an exchange is built by hand and pushed straight into
     * the route's processor on the calling thread.
     */
    private ReplayResult executeConsumerReplay(Route route, String routeId, String body,
                                               Map<String, Object> headers, String originalExchangeId) {
        long startNanos = System.nanoTime();
        Exchange replayExchange = new DefaultExchange(camelContext);
        replayExchange.getIn().setBody(body);
        replayExchange.getIn().setHeaders(new HashMap<>(headers));
        if (originalExchangeId != null) {
            replayExchange.getIn().setHeader("X-Zennorex-OriginalExchangeId", originalExchangeId);
        }
        replayExchange.getIn().setHeader("X-Zennorex-Replay", "true");
        replayExchange.getIn().setHeader("X-Zennorex-ReplayRouteId", routeId);
        // Marking the exchange as coming from this route makes it carry the same origin as one its
        // consumer would create.
        replayExchange.getExchangeExtension().setFromRouteId(routeId);

        try {
            // Exchange event notifications let registered event listeners see the replay. A failed
            // notification is only logged, and the replay continues.
            EventHelper.notifyExchangeCreated(camelContext, replayExchange);
        } catch (Exception e) {
            LOG.debug("Zennorex: EventHelper.notifyExchangeCreated failed (replay tracking may be incomplete)", e);
        }
        try {
            route.getProcessor().process(replayExchange);
        } catch (Exception e) {
            // A thrown exception is stored on the exchange, so thrown failures and failures set
            // during processing both pass through the single check below.
            replayExchange.setException(e);
        }
        long durationMs = (System.nanoTime() - startNanos) / 1_000_000L;
        if (replayExchange.getException() != null) {
            // Errors from failure and completion notifications are swallowed, so a notifier
            // problem never changes the replay's result.
            try { EventHelper.notifyExchangeFailed(camelContext, replayExchange); } catch (Exception ex) {}
            return new ReplayResult(replayExchange.getExchangeId(), "FAILED",
                    replayExchange.getException().getMessage(), durationMs);
        }
        try { EventHelper.notifyExchangeDone(camelContext, replayExchange); } catch (Exception ex) {}
        return new ReplayResult(replayExchange.getExchangeId(), "COMPLETED", null, durationMs);
    }

    /**
     * The exported event holds only string values, while the response JSON keeps durationMs as a
     * number. The error field appears only in the response and only when the replay failed.
     */
    private CommandResult buildReplayResponse(String routeId, String replayMode, String originalExchangeId,
                                              ReplayResult result) throws Exception {
        Map<String, String> eventDetails = new HashMap<>();
        eventDetails.put(ROUTE_ID, routeId);
        eventDetails.put("replayExchangeId", result.exchangeId());
        eventDetails.put(STATUS, result.status());
        eventDetails.put("durationMs", String.valueOf(result.durationMs()));
        eventDetails.put("mode", replayMode);
        if (originalExchangeId != null) eventDetails.put(ORIGINAL_EXCHANGE_ID, originalExchangeId);

        Exporter exp = executionCollector.getExporter();
        if (exp != null) {
            exp.exportEvent(new AgentEvent("REPLAY_EXECUTED", eventDetails));
        }

        Map<String, Object> responseData = new HashMap<>();
        responseData.put(ROUTE_ID, routeId);
        responseData.put("replayExchangeId", result.exchangeId());
        responseData.put(STATUS, result.status());
        responseData.put("durationMs", result.durationMs());
        responseData.put("mode", replayMode);
        if (originalExchangeId != null) responseData.put(ORIGINAL_EXCHANGE_ID, originalExchangeId);
        if (result.error() != null) responseData.put(ERROR, result.error());

        String data = MAPPER.writeValueAsString(responseData);
        // The status is lower-cased for the message, for example "Replay completed on route=orders
        // replayExchangeId=...".
        return CommandResult.successWithData(
                "Replay " + result.status().toLowerCase(Locale.ROOT) + " on route=" + routeId
                        + " replayExchangeId=" + result.exchangeId(), data);
    }

    /**
     * The payload's processors object, mapping processor ids to capture modes, replaces the whole
     * traced set. It is not merged with the previous set.
     */
    private CommandResult handleSetTracedProcessors(JsonNode payload) {
        JsonNode processorsNode = payload.get("processors");
        if (processorsNode != null && processorsNode.isObject()) {
            Map<String, ZennorexAgentConfig.PayloadCaptureMode> traced = new HashMap<>();
            processorsNode.fields().forEachRemaining(entry -> {
                // Mode text is upper-cased before valueOf, so case does not matter. An unknown
                // name throws IllegalArgumentException before setTracedProcessors is reached, so
                // nothing is applied and handleCommand reports the failure.
                traced.put(entry.getKey(),
                        ZennorexAgentConfig.PayloadCaptureMode.valueOf(entry.getValue().asText().toUpperCase(Locale.ROOT)));
            });
            // Map.copyOf stores an immutable snapshot, so later changes to the working map cannot
            // reach config.
            config.setTracedProcessors(Map.copyOf(traced));
            return CommandResult.success("Traced processors updated (" + traced.size() + " processors)");
        } else {
            // A missing or non-object processors field clears all traced processors.
            config.setTracedProcessors(Map.of());
            return CommandResult.success("Traced processors cleared");
        }
    }

    /**
     * Expressions run against a fresh exchange whose only content is the given body, so headers
     * and properties start empty.
     */
    private CommandResult handleTestExpression(JsonNode payload) {
        if (!config.isTestExpressionEnabled()) {
            return CommandResult.failure("Expression testing not enabled");
        }

        String expression = payload.path("expression").asText(null);
        // The language defaults to "simple" and the body to an empty string when those fields are
        // absent.
        String language = payload.path("language").asText("simple");
        String body = payload.path("body").asText("");

        if (expression == null || expression.isBlank()) {
            return CommandResult.failure("Expression is required");
        }

        try {
            Language lang = camelContext.resolveLanguage(language);
            Expression compiled = lang.createExpression(expression);
            
            // Build exchange
            Exchange exchange = new DefaultExchange(camelContext);
            exchange.getIn().setBody(body);
            
            // Evaluate
            Object result = compiled.evaluate(exchange, Object.class);
            String resultStr = result != null ? result.toString() : null;
            
            // A null result still counts as success, and the data carries an error field instead
            // of a result.
            if (resultStr == null) {
                String dataJson = MAPPER.writeValueAsString(Map.of(ERROR, "Expression returned null"));
                return CommandResult.successWithData("Expression returned null", dataJson);
            }
            
            String dataJson = MAPPER.writeValueAsString(Map.of("result", resultStr));
            return CommandResult.successWithData("Expression evaluated successfully", dataJson);
            
        } catch (Exception e) {
            // Resolution, compile and evaluation errors are also returned as success, with the
            // message in the data. A failure result is returned only when the error JSON itself
            // cannot be written.
            try {
                // A null exception message is replaced by the simple class name, because Map.of
                // rejects null values.
                String dataJson = MAPPER.writeValueAsString(Map.of(ERROR, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                return CommandResult.successWithData("Expression evaluation failed", dataJson);
            } catch (Exception jsonEx) {
                return CommandResult.failure("Expression evaluation failed: " + e.getMessage());
            }
        }
    }

    private CommandResult handleSetTaps(JsonNode payload) throws Exception {
        JsonNode tapsNode = payload.get("taps");
        if (tapsNode != null && tapsNode.isArray()) {
            // The JSON array is bound to a list of TapDefinition. A binding error is thrown and
            // reported by handleCommand before any state changes.
            List<TapDefinition> definitions = MAPPER.convertValue(tapsNode,
                    new TypeReference<List<TapDefinition>>() {});
            TapEvaluator eval = executionCollector.getTapEvaluator();
            // The method returns here before the cache is touched, so a failed update leaves the
            // cached taps as they were.
            if (eval == null) {
                return CommandResult.failure("Tap evaluator not initialized");
            }
            eval.setTaps(definitions);
            // Update cached config with new taps
            ApplicationConfig cachedConfig = cacheManager.read();
            if (cachedConfig == null) cachedConfig = new ApplicationConfig();
            cachedConfig.setTaps(definitions);
            cachedConfig.setTapVersion(eval.getTapVersion());
            cacheManager.write(cachedConfig);
            return CommandResult.success("Taps updated (" + eval.getTapCount() + " active definitions)");
        } else {
            // A missing or non-array taps field clears the taps, and this branch succeeds even
            // when no evaluator exists.
            TapEvaluator eval = executionCollector.getTapEvaluator();
            if (eval != null) eval.setTaps(List.of());
            // The cached config loses its taps too, so they do not return after a restart
            ApplicationConfig cachedConfig = cacheManager.read();
            // When there is no cached file, nothing is written, and no new cache file is created
            // just to hold empty taps.
            if (cachedConfig != null) {
                cachedConfig.setTaps(List.of());
                cacheManager.write(cachedConfig);
            }
            return CommandResult.success("Taps cleared");
        }
    }

    /**
     * The order of checks is enable flag, nonce, required fields, route lookup, then the action
     * itself.
     */
    private CommandResult handleRouteControl(JsonNode payload) throws Exception {
        if (!config.isRouteControlEnabled()) {
            return CommandResult.failure("Route control not enabled");
        }

        String nonce = payload.path("nonce").asText();
        if (!configVerifier.checkNonce(nonce)) {
            return CommandResult.failure("Nonce already used or empty");
        }

        // Missing fields become null, so the blank checks below cover both absent and empty
        // values.
        String routeId = payload.path(ROUTE_ID).asText(null);
        String action = payload.path("action").asText(null);

        if (routeId == null || routeId.isBlank()) {
            return CommandResult.failure("routeId is required");
        }
        if (action == null || action.isBlank()) {
            return CommandResult.failure("action is required");
        }

        Route route = camelContext.getRoute(routeId);
        if (route == null) {
            return CommandResult.failure("Route not found: " + routeId);
        }

        RouteController controller = camelContext.getRouteController();

        // A non-null result means the action was not carried out: the route was already in the
        // target state, the transition is not allowed, or the action is unknown. Null means a
        // controller call was made.
        CommandResult earlyResult = executeRouteAction(controller, routeId, action);
        if (earlyResult != null) return earlyResult;

        // The status is read again after the action, so the event and the response show the state
        // the controller reports afterwards.
        ServiceStatus newStatus = controller.getRouteStatus(routeId);
        LOG.info("Zennorex: Route control {}({}) -> {}", action, routeId, newStatus);

        emitRouteEvent("ROUTE_CONTROL", routeId, Map.of("action", action, STATUS, newStatus.name()));

        String data = MAPPER.writeValueAsString(Map.of(ROUTE_ID, routeId, STATUS, newStatus.name()));
        return CommandResult.successWithData(
                "Route " + action + " executed: " + routeId + " (status=" + newStatus + ")", data);
    }

    /**
     * The status is read once before the switch. Start and stop succeed without a call when the
     * route is already in the target state. Suspend needs Started, and resume needs Suspended.
     */
    private CommandResult executeRouteAction(RouteController controller, String routeId, String action) throws Exception {
        ServiceStatus currentStatus = controller.getRouteStatus(routeId);
        switch (action) {
            case "start" -> {
                if (currentStatus == ServiceStatus.Started) {
                    String data = MAPPER.writeValueAsString(Map.of(ROUTE_ID, routeId, STATUS, "Started"));
                    return CommandResult.successWithData("Route already started: " + routeId, data);
                }
                controller.startRoute(routeId);
            }
            case "stop" -> {
                if (currentStatus == ServiceStatus.Stopped) {
                    String data = MAPPER.writeValueAsString(Map.of(ROUTE_ID, routeId, STATUS, "Stopped"));
                    return CommandResult.successWithData("Route already stopped: " + routeId, data);
                }
                controller.stopRoute(routeId);
            }
            case "suspend" -> {
                if (currentStatus == ServiceStatus.Suspended) {
                    String data = MAPPER.writeValueAsString(Map.of(ROUTE_ID, routeId, STATUS, "Suspended"));
                    return CommandResult.successWithData("Route already suspended: " + routeId, data);
                }
                // Suspend is allowed only from Started. For example, a Stopped route gets a
                // failure and no controller call is made.
                if (currentStatus != ServiceStatus.Started) {
                    return CommandResult.failure(
                            "Cannot suspend route in state " + currentStatus + ": " + routeId);
                }
                controller.suspendRoute(routeId);
                // Only suspend and resume emit their own events and update the route state
                // tracker. Start and stop rely on the ROUTE_CONTROL event that the caller emits.
                emitRouteEvent("ROUTE_SUSPENDED", routeId);
                updateRouteState(routeId, "Started", "Suspended", "command");
            }
            case "resume" -> {
                if (currentStatus != ServiceStatus.Suspended) {
                    return CommandResult.failure(
                            "Cannot resume route in state " + currentStatus + ": " + routeId);
                }
                controller.resumeRoute(routeId);
                emitRouteEvent("ROUTE_RESUMED", routeId);
                updateRouteState(routeId, "Suspended", "Started", "command");
            }
            default -> {
                return CommandResult.failure("Unknown action: " + action
                        + " (valid: start, stop, suspend, resume)");
            }
        }
        // The caller treats null as success and goes on to read the new status.
        return null; // null means success, continue after switch
    }

    /**
     * The tracker is optional, but the state-change event is always emitted when an exporter
     * exists.
     */
    private void updateRouteState(String routeId, String previousState, String newState, String reason) {
        if (routeStateTracker != null) {
            routeStateTracker.updateState(routeId, newState);
        }
        emitRouteEvent("ROUTE_STATE_CHANGED", routeId,
                Map.of("previousState", previousState, "newState", newState, "reason", reason));
    }

    /**
     * Returns null when the signature is valid, otherwise a failure result for the caller to
     * return.
     */
    private CommandResult verifyCommandSignature(JsonNode payload) throws Exception {
        String signatureBase64 = payload.path("signature").asText(null);
        if (signatureBase64 == null) {
            return CommandResult.failure("Config update rejected: missing signature");
        }

        // The signature is removed from a deep copy, so the caller's payload still holds it. The
        // remaining fields are serialized again with the shared mapper, so verification succeeds
        // only when that text matches the text that was signed.
        ObjectNode payloadCopy = payload.deepCopy();
        payloadCopy.remove("signature");
        String originalJson = MAPPER.writeValueAsString(payloadCopy);

        if (!configVerifier.verifyPayload(originalJson, signatureBase64)) {
            return CommandResult.failure("Invalid signature");
        }
        return null;
    }

    private void emitRouteEvent(String eventType, String routeId) {
        emitRouteEvent(eventType, routeId, Map.of());
    }

    /**
     * The extra details are added after routeId, so an extra entry named routeId would replace it.
     * A HashMap is used because the extra maps from Map.of are immutable.
     */
    private void emitRouteEvent(String eventType, String routeId, Map<String, String> extra) {
        Exporter exp = executionCollector.getExporter();
        if (exp != null) {
            Map<String, String> details = new HashMap<>();
            details.put(ROUTE_ID, routeId);
            details.putAll(extra);
            exp.exportEvent(new AgentEvent(eventType, details));
        }
    }

}
