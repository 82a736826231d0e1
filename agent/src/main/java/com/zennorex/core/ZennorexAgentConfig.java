/*
 * Holds the agent's settings as one process-wide instance, read from JVM system properties or
 * environment variables when the class loads and again on each reload. Server-pushed configuration
 * later overwrites a subset of fields: applyServerConfig does so silently, while
 * applyServerConfigWithDiff also returns a ConfigChange for each field whose value actually
 * differs. Maps and sets changed at runtime sit in AtomicReference holders and are swapped whole
 * rather than edited in place. Several scalar fields the server can change are volatile, so other
 * threads see the new value once it is written.
 */
package com.zennorex.core;

import com.zennorex.common.model.ApplicationConfig;
import com.zennorex.common.model.EngineLevel;
import com.zennorex.core.collector.SensitiveKeyMatcher;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ZennorexAgentConfig {
    private static final Logger LOG = LoggerFactory.getLogger(ZennorexAgentConfig.class);
    /**
     * Static initialisers run in textual order, so LOG already exists when this constructor calls
     * reload, which logs. Moving this line above LOG would make that logging call hit a null
     * logger during class initialisation.
     */
    private static final ZennorexAgentConfig INSTANCE = new ZennorexAgentConfig();

    /**
     * Selects which side of an exchange is captured. It is also the value type of the
     * per-processor map in tracedProcessors.
     */
    public enum PayloadCaptureMode { NONE, INPUT, OUTPUT, BOTH }

    private boolean enabled;
    private volatile PayloadCaptureMode payloadCapture;
    private int payloadMaxSize;
    private volatile SensitiveKeyMatcher sensitiveKeyMatcher;
    private volatile boolean metricsEnabled;
    private int metricsIntervalSeconds;
    private boolean diagramEnabled;
    private String diagramOutputDir;
    private boolean debugSvg;
    private int diagramRetention;
    private String exportType;
    private String exportEndpoint;
    private String instanceIdOverride;
    private String applicationId;
    private String environmentId;
    private boolean replayEnabled;
    private boolean routeControlEnabled;
    private boolean testExpressionEnabled;
    private boolean prometheusEnabled;
    private int prometheusPort;
    private String prometheusPath;
    private boolean exportPrettyPrint;
    private int staleTtlSeconds;
    private String authToken;
    private String engineLevelStr;
    /**
     * Starts at REGULAR, but the constructor's reload always replaces it with the parsed property
     * value.
     */
    private volatile EngineLevel engineLevel = EngineLevel.REGULAR;
    private boolean logForwardingEnabled;
    private volatile String applicationLogLevel;
    private boolean logStderrEnabled;
    /**
     * Maps a processor key to its capture mode. It starts as an empty immutable map and is only
     * ever replaced as a whole, by the setter or by server config.
     */
    private final AtomicReference<Map<String, PayloadCaptureMode>> tracedProcessors = new AtomicReference<>(Map.of());
    private boolean tapsEnabled;
    private int tapsMaxResults;
    private long tapsTimeoutMs;
    /**
     * Holds route ids whose recording is off. An empty set means every route records.
     */
    private final AtomicReference<Set<String>> disabledRoutes = new AtomicReference<>(Set.of());
    private volatile boolean compressSuccess;
    private volatile double samplingRate = 1.0;
    /**
     * Per-route overrides of samplingRate, looked up by getRouteSamplingRate.
     */
    private final AtomicReference<Map<String, Double>> routeSamplingRates = new AtomicReference<>(Map.of());
    private boolean healthEnabled;
    private int healthPort;
    private String healthPath;
    private String otelMode;
    private String otelEndpoint;
    private String otelServiceName;

    private ZennorexAgentConfig() {
        reload();
    }

    /**
     * Reads every property again, each falling back to its default when unset. It does not touch
     * tracedProcessors, disabledRoutes or routeSamplingRates, so values from the server survive a
     * reload. It does overwrite scalar fields such as samplingRate and engineLevel, which server
     * config also sets.
     */
    public void reload() {
        enabled = getBoolProp("zennorex.agent.enabled", true);
        // Unlike the engine level, there is no fallback here. After upper-casing, the text must
        // name a constant exactly, e.g. "input" becomes INPUT.
        payloadCapture = PayloadCaptureMode.valueOf(
                getStringProp("zennorex.agent.payload.capture", "BOTH").toUpperCase(Locale.ROOT));
        payloadMaxSize = getIntProp("zennorex.agent.payload.maxsize", 4096);
        String keys = getStringProp("zennorex.agent.payload.sensitivekeys",
                "Authorization,Cookie,Set-Cookie,X-API-Key,X-Auth-Token,Proxy-Authorization");
        // The list is split on commas with no trimming at this point, so "A, B" passes "A" and "
        // B" to the matcher.
        sensitiveKeyMatcher = new SensitiveKeyMatcher(Arrays.asList(keys.split(",")));
        metricsEnabled = getBoolProp("zennorex.agent.metrics.enabled", true);
        metricsIntervalSeconds = getIntProp("zennorex.agent.metrics.interval", 60);
        diagramEnabled = getBoolProp("zennorex.agent.diagram.enabled", true);
        diagramOutputDir = getStringProp("zennorex.agent.diagram.outputdir", "./zennorex-diagrams");
        debugSvg = getBoolProp("zennorex.agent.diagram.debugsvg", false);
        diagramRetention = getIntProp("zennorex.agent.diagram.retention", 0);
        exportType = getStringProp("zennorex.agent.export.type", "LOG");
        exportEndpoint = getStringProp("zennorex.agent.export.endpoint", null);
        instanceIdOverride = getStringProp("zennorex.agent.instanceid", null);
        applicationId = getStringProp("zennorex.agent.application", "default");
        environmentId = getStringProp("zennorex.agent.environment", "default");
        replayEnabled = getBoolProp("zennorex.agent.replay.enabled", false);
        routeControlEnabled = getBoolProp("zennorex.agent.routecontrol.enabled", false);
        testExpressionEnabled = getBoolProp("zennorex.agent.testexpression.enabled", false);
        prometheusEnabled = getBoolProp("zennorex.agent.prometheus.enabled", false);
        prometheusPort = getIntProp("zennorex.agent.prometheus.port", 9464);
        prometheusPath = getStringProp("zennorex.agent.prometheus.path", "/metrics");
        exportPrettyPrint = getBoolProp("zennorex.agent.export.prettyprint", false);
        staleTtlSeconds = getIntProp("zennorex.agent.collector.stalettlseconds", 300);
        authToken = getStringProp("zennorex.agent.auth.token", null);
        logForwardingEnabled = getBoolProp("zennorex.agent.logs.enabled", true);
        applicationLogLevel = getStringProp("zennorex.agent.logs.level", "INFO").toUpperCase(Locale.ROOT);
        logStderrEnabled = getBoolProp("zennorex.agent.logs.stderr", true);
        tapsEnabled = getBoolProp("zennorex.agent.taps.enabled", true);
        tapsMaxResults = getIntProp("zennorex.agent.taps.maxresults", 100);
        // The value is parsed as an int and then widened to long, so any value that does not fit
        // in an int falls back to 50.
        tapsTimeoutMs = getIntProp("zennorex.agent.taps.timeout", 50);

        compressSuccess = getBoolProp("zennorex.agent.execution.compresssuccess", false);
        samplingRate = getDoubleProp("zennorex.agent.sampling.rate", 1.0);
        healthEnabled = getBoolProp("zennorex.agent.health.enabled", true);
        healthPort = getIntProp("zennorex.agent.health.port", 9464);
        healthPath = getStringProp("zennorex.agent.health.path", "/zennorex/health");
        otelMode = getStringProp("zennorex.agent.otel.mode", "OFF").toUpperCase();
        otelEndpoint = getStringProp("zennorex.agent.otel.endpoint", "http://localhost:4318");
        // The default is the application id just read, so this line has to stay after the
        // applicationId assignment.
        otelServiceName = getStringProp("zennorex.agent.otel.servicename", applicationId);

        engineLevelStr = getStringProp("zennorex.agent.engine.level", "REGULAR").toUpperCase(Locale.ROOT);
        // The raw text is kept in engineLevelStr for logging and for the diff comparison, while
        // engineLevel holds the parsed constant.
        engineLevel = parseEngineLevel(engineLevelStr);

        LOG.debug("Zennorex: Config loaded — engine={}, export={}, taps={}, compress={}, replay={}, routeControl={}",
                engineLevelStr, exportType, tapsEnabled, compressSuccess, replayEnabled, routeControlEnabled);
    }

    /**
     * Returns the constant whose name matches str exactly. An unknown name is logged as a warning
     * and mapped to REGULAR instead of failing. Callers always pass upper-cased non-null text.
     */
    private static EngineLevel parseEngineLevel(String str) {
        try {
            return EngineLevel.valueOf(str);
        } catch (IllegalArgumentException e) {
            LOG.warn("Zennorex: Invalid engine level '{}', defaulting to REGULAR", str);
            return EngineLevel.REGULAR;
        }
    }

    /**
     * Any failure in the host lookup yields "unknown". It is not cached and runs on every
     * getInstanceId call that has no override.
     */
    private static String getDefaultHostname() {
        try { return InetAddress.getLocalHost().getHostName(); }
        catch (Exception e) { return "unknown"; }
    }

    public static ZennorexAgentConfig getInstance() { return INSTANCE; }

    /**
     * A system property wins over the environment. The environment name is the key with dots
     * turned into underscores and upper-cased, e.g. "zennorex.agent.taps.timeout" becomes
     * "ZENNOREX_AGENT_TAPS_TIMEOUT".
     */
    static String resolve(String key) {
        // An empty system property still counts as set and hides the environment variable.
        String value = System.getProperty(key);
        if (value != null) return value;
        String envKey = key.replace(".", "_").toUpperCase(Locale.ROOT);
        return System.getenv(envKey);
    }

    private static String getStringProp(String key, String defaultValue) {
        String value = resolve(key);
        return value != null ? value : defaultValue;
    }

    private static boolean getBoolProp(String key, boolean defaultValue) {
        String value = resolve(key);
        // Only "true", in any letter case, parses as true. Other text such as "yes" or "1" gives
        // false, not the default.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    private static int getIntProp(String key, int defaultValue) {
        String value = resolve(key);
        if (value != null) {
            // Malformed text falls back to the default, e.g. "60s" for the metrics interval yields
            // 60.
            try { return Integer.parseInt(value); }
            catch (NumberFormatException e) { return defaultValue; }
        }
        return defaultValue;
    }

    private static double getDoubleProp(String key, double defaultValue) {
        String value = resolve(key);
        if (value != null) {
            try { return Double.parseDouble(value); }
            catch (NumberFormatException e) { return defaultValue; }
        }
        return defaultValue;
    }

    public boolean isEnabled() { return enabled; }
    public PayloadCaptureMode getPayloadCapture() { return payloadCapture; }
    public int getPayloadMaxSize() { return payloadMaxSize; }
    public SensitiveKeyMatcher getSensitiveKeyMatcher() { return sensitiveKeyMatcher; }
    public boolean isMetricsEnabled() { return metricsEnabled; }
    public int getMetricsIntervalSeconds() { return metricsIntervalSeconds; }
    public boolean isDiagramEnabled() { return diagramEnabled; }
    public String getDiagramOutputDir() { return diagramOutputDir; }
    public boolean isDebugSvg() { return debugSvg; }
    public int getDiagramRetention() { return diagramRetention; }
    public String getExportType() { return exportType; }
    public String getExportEndpoint() { return exportEndpoint; }

    /**
     * A non-empty override wins. Otherwise the id is the host name and process id joined by a
     * dash, e.g. "web01-4242", so two agents on one host get different ids.
     */
    public String getInstanceId() {
        if (instanceIdOverride != null && !instanceIdOverride.isEmpty()) return instanceIdOverride;
        return getDefaultHostname() + "-" + ProcessHandle.current().pid();
    }
    public String getApplicationId() { return applicationId; }
    public String getEnvironmentId() { return environmentId; }
    public boolean isReplayEnabled() { return replayEnabled; }
    public boolean isRouteControlEnabled() { return routeControlEnabled; }
    public boolean isTestExpressionEnabled() { return testExpressionEnabled; }
    public boolean isPrometheusEnabled() { return prometheusEnabled; }
    public int getPrometheusPort() { return prometheusPort; }
    public String getPrometheusPath() { return prometheusPath; }
    public boolean isExportPrettyPrint() { return exportPrettyPrint; }
    public int getStaleTtlSeconds() { return staleTtlSeconds; }
    public String getAuthToken() { return authToken; }

    public EngineLevel getEngineLevel() { return engineLevel; }
    public boolean isLogForwardingEnabled() { return logForwardingEnabled; }
    public String getApplicationLogLevel() { return applicationLogLevel; }
    public boolean isLogStderrEnabled() { return logStderrEnabled; }
    public Map<String, PayloadCaptureMode> getTracedProcessors() { return tracedProcessors.get(); }
    /**
     * Stores the given map reference as is, replacing the previous map in one step.
     */
    public void setTracedProcessors(Map<String, PayloadCaptureMode> tracedProcessors) { this.tracedProcessors.set(tracedProcessors); }
    public boolean isTapsEnabled() { return tapsEnabled; }
    public int getTapsMaxResults() { return tapsMaxResults; }
    public long getTapsTimeoutMs() { return tapsTimeoutMs; }
    /**
     * Routes missing from the disabled set, including ones the server never mentioned, count as
     * enabled.
     */
    public boolean isRouteRecordingEnabled(String routeId) { return !disabledRoutes.get().contains(routeId); }
    public Set<String> getDisabledRoutes() { return disabledRoutes.get(); }
    public boolean isCompressSuccess() { return compressSuccess; }
    public double getSamplingRate() { return samplingRate; }
    public Map<String, Double> getRouteSamplingRates() { return routeSamplingRates.get(); }
    public void setRouteSamplingRates(Map<String, Double> rates) { routeSamplingRates.set(rates); }
    public boolean isHealthEnabled() { return healthEnabled; }
    public int getHealthPort() { return healthPort; }
    public String getHealthPath() { return healthPath; }
    public String getOtelMode() { return otelMode; }
    public String getOtelEndpoint() { return otelEndpoint; }
    public String getOtelServiceName() { return otelServiceName; }

    /**
     * A per-route entry wins over the global rate. With overrides {"orders": 0.1} and a global
     * rate of 1.0, "orders" gets 0.1 and any other route gets 1.0.
     */
    public double getRouteSamplingRate(String routeId) {
        Double perRoute = routeSamplingRates.get().get(routeId);
        return perRoute != null ? perRoute : samplingRate;
    }

    /**
     * Resolved on every call rather than stored by reload, so a changed property takes effect
     * without a reload.
     */
    public String getConfigCacheDir() {
        return getStringProp("zennorex.agent.config.cachedir", "./zennorex-config");
    }

    /**
     * Fields the server sends as objects are applied only when non-null, keeping the local value
     * otherwise. metricsEnabled and samplingRate are always overwritten. No change list is built.
     */
    public void applyServerConfig(ApplicationConfig config) {
        LOG.debug("Zennorex: Applying server config v{} (startup, silent)", config.getVersion());
        if (config.getEngineLevel() != null) {
            engineLevelStr = config.getEngineLevel().toUpperCase(Locale.ROOT);
            engineLevel = parseEngineLevel(engineLevelStr);
        }
        if (config.getPayloadCaptureMode() != null) {
            payloadCapture = PayloadCaptureMode.valueOf(config.getPayloadCaptureMode().toUpperCase(Locale.ROOT));
        }
        metricsEnabled = config.isMetricsEnabled();
        if (config.getTracedProcessors() != null) {
            // Mode names are upper-cased before valueOf, so "output" maps to OUTPUT. The collected
            // map is unmodifiable.
            tracedProcessors.set(config.getTracedProcessors().entrySet().stream()
                    .collect(Collectors.toUnmodifiableMap(
                            Map.Entry::getKey, e -> PayloadCaptureMode.valueOf(e.getValue().toUpperCase(Locale.ROOT)))));
        }
        if (config.getApplicationLogLevel() != null) {
            applicationLogLevel = config.getApplicationLogLevel().toUpperCase(Locale.ROOT);
        }
        if (config.getRouteRecording() != null) {
            // Entries whose value is anything but Boolean.TRUE (false or null) are disabled. For
            // {a: true, b: false, c: null} the set is {b, c}.
            disabledRoutes.set(config.getRouteRecording().entrySet().stream()
                    .filter(e -> !Boolean.TRUE.equals(e.getValue()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toUnmodifiableSet()));
        }
        if (config.getCompressSuccess() != null) {
            compressSuccess = config.getCompressSuccess();
        }
        samplingRate = config.getSamplingRate();
        if (config.getRouteSamplingRates() != null) {
            // Map.copyOf takes a snapshot and rejects null keys or values with a
            // NullPointerException.
            routeSamplingRates.set(Map.copyOf(config.getRouteSamplingRates()));
        }
        if (config.getSensitiveKeys() != null) {
            sensitiveKeyMatcher = new SensitiveKeyMatcher(config.getSensitiveKeys());
        }
    }

    /**
     * Apply server config and return a list of changed fields.
     * Returns empty list for no-op updates.
     */
    public List<ConfigChange> applyServerConfigWithDiff(ApplicationConfig config) {
        List<ConfigChange> changes = new ArrayList<>();

        // Each block below mirrors applyServerConfig, but routes the write through applyChange so
        // that only differing values are set and recorded.
        if (config.getEngineLevel() != null) {
            String newLevel = config.getEngineLevel().toUpperCase(Locale.ROOT);
            // The comparison uses the upper-cased text, not the parsed constant, so the recorded
            // old and new values are the texts as given.
            applyChange("engineLevel", engineLevelStr, newLevel,
                    v -> { engineLevelStr = v; engineLevel = parseEngineLevel(v); }, changes);
        }
        if (config.getPayloadCaptureMode() != null) {
            var newMode = PayloadCaptureMode.valueOf(config.getPayloadCaptureMode().toUpperCase(Locale.ROOT));
            applyChange("payloadCaptureMode", payloadCapture, newMode, v -> payloadCapture = v, changes);
        }
        // Compared on every call because the server value is a primitive with no "absent" state.
        applyChange("metricsEnabled", metricsEnabled, config.isMetricsEnabled(), v -> metricsEnabled = v, changes);
        if (config.getApplicationLogLevel() != null) {
            // Listed as a change by the caller once the level is set on the application's logger.
            applicationLogLevel = config.getApplicationLogLevel().toUpperCase(Locale.ROOT);
        }
        if (config.getTracedProcessors() != null) {
            var newTraced = config.getTracedProcessors().entrySet().stream()
                    .collect(Collectors.toUnmodifiableMap(
                            Map.Entry::getKey, e -> PayloadCaptureMode.valueOf(e.getValue().toUpperCase(Locale.ROOT))));
            // Map equality compares entries, so a server map with the same content as the current
            // one records nothing and keeps the existing instance.
            applyChange("tracedProcessors", tracedProcessors.get(), newTraced, tracedProcessors::set, changes);
        }
        if (config.getRouteRecording() != null) {
            var newDisabled = config.getRouteRecording().entrySet().stream()
                    .filter(e -> !Boolean.TRUE.equals(e.getValue()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toUnmodifiableSet());
            // As in applyServerConfig, routes mapped to false or null end up in the disabled set
            // before being compared with the current set.
            applyChange("disabledRoutes", disabledRoutes.get(), newDisabled, disabledRoutes::set, changes);
        }
        if (config.getCompressSuccess() != null) {
            applyChange("compressSuccess", compressSuccess, config.getCompressSuccess(), v -> compressSuccess = v, changes);
        }
        // Both doubles are boxed, and Double.equals compares bit patterns, so 0.0 and -0.0 count
        // as different while NaN equals NaN.
        applyChange("samplingRate", samplingRate, config.getSamplingRate(), v -> samplingRate = v, changes);
        if (config.getRouteSamplingRates() != null) {
            Map<String, Double> newRates = Map.copyOf(config.getRouteSamplingRates());
            applyChange("routeSamplingRates", routeSamplingRates.get(), newRates, routeSamplingRates::set, changes);
        }
        // Handled outside applyChange because the old value comes from the matcher rather than a
        // field. The matcher is rebuilt only when the keys differ, and both lists are recorded as
        // text.
        if (config.getSensitiveKeys() != null) {
            List<String> newKeys = List.copyOf(config.getSensitiveKeys());
            var oldKeys = sensitiveKeyMatcher.getKeys();
            if (!Objects.equals(oldKeys, newKeys)) {
                changes.add(new ConfigChange("sensitiveKeys", oldKeys.toString(), newKeys.toString()));
                sensitiveKeyMatcher = new SensitiveKeyMatcher(newKeys);
            }
        }
        return changes;
    }

    /**
     * Compares the values with the null-safe Objects.equals. On a difference, it appends a
     * ConfigChange with both values rendered by String.valueOf (null becomes "null") and then
     * calls the setter. Equal values add nothing and leave the field untouched.
     */
    private <T> void applyChange(String field, T oldVal, T newVal,
                                  Consumer<T> setter,
                                  List<ConfigChange> changes) {
        if (!Objects.equals(oldVal, newVal)) {
            changes.add(new ConfigChange(field, String.valueOf(oldVal), String.valueOf(newVal)));
            setter.accept(newVal);
        }
    }

    /**
     * Describes one applied change: the field name and its before and after values as text, for
     * callers to report.
     */
    public record ConfigChange(String field, String oldValue, String newValue) {}
}
