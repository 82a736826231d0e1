/*
 * Turns one StartupContext snapshot into a fixed list of named PASS/WARN checks. The constructor
 * runs evaluate once and keeps the result, and getOverallStatus, log and toEvent all read that
 * stored list, so the status they report is the same one; HealthEndpoint asks its supplier for a
 * report on each request. Checks are appended in a set order (routes, server, logForwarding,
 * metrics, diagrams, config), which is the order of the log block and of the endpoint's JSON.
 */
package com.zennorex.core.health;

import com.zennorex.common.model.AgentEvent;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Startup health report that evaluates agent capabilities and logs a
 * structured status block to SLF4J.
 *
 * Each check produces PASS/WARN/FAIL. Overall status is the worst of any.
 */
public class StartupReport {

    private static final Logger LOG = LoggerFactory.getLogger(StartupReport.class);

    /**
     * The name doubles as the key in the endpoint's checks map and, capitalized, as the log label,
     * so names should stay unique.
     */
    public record HealthCheck(String name, HealthCheck.Status status, String detail) {
        public enum Status {
            PASS, WARN, FAIL
        }
    }

    public record StartupContext(
            String instanceId,
            String engineLevel,
            int routeCount,
            int diagramCount,
            boolean serverConnected,
            String logForwardingFramework,
            boolean metricsAvailable,
            String prometheusUrl,
            int tapCount,
            int configVersion,
            String exportType
    ) {}

    private final List<HealthCheck> checks;
    private final StartupContext context;

    public StartupReport(StartupContext context) {
        this.context = context;
        // Evaluation happens once here; a null context fails at once with a NullPointerException
        // when evaluate reads its first field.
        this.checks = evaluate(context);
    }

    /**
     * Returns all evaluated health checks.
     */
    public List<HealthCheck> getChecks() {
        return checks;
    }

    public StartupContext getContext() {
        return context;
    }

    /**
     * Overall status: DOWN if any FAIL, DEGRADED if any WARN, otherwise UP.
     */
    public String getOverallStatus() {
        // Any FAIL wins over any WARN regardless of position: statuses WARN, FAIL, PASS give DOWN.
        // An empty list gives UP. evaluate in this class only yields PASS or WARN, so its reports
        // come out UP or DEGRADED.
        boolean hasFail = false;
        boolean hasWarn = false;
        for (HealthCheck check : checks) {
            if (check.status() == HealthCheck.Status.FAIL) {
                hasFail = true;
            } else if (check.status() == HealthCheck.Status.WARN) {
                hasWarn = true;
            }
        }
        if (hasFail) return "DOWN";
        if (hasWarn) return "DEGRADED";
        return "UP";
    }

    /**
     * Log a formatted startup report block at INFO level.
     */
    public void log() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n=== Zennorex Startup Report ===\n");
        sb.append(String.format("  Instance ID:     %s%n", context.instanceId()));
        sb.append(String.format("  Engine Level:    %s%n", context.engineLevel()));
        sb.append(String.format("  Export Type:     %s%n", context.exportType()));
        for (HealthCheck check : checks) {
            // Labels are padded to 16 characters and details to 30: "logForwarding" becomes
            // "LogForwarding:" (14 chars) plus two spaces, keeping the status brackets aligned.
            String label = capitalize(check.name()) + ":";
            sb.append(String.format("  %-16s %-30s [%s]%n", label, check.detail(), check.status()));
        }
        sb.append(String.format("  Overall:         %s%n", getOverallStatus()));
        sb.append("================================");
        LOG.info(sb.toString());
    }

    /**
     * Create an AGENT_STARTED AgentEvent with details from the report.
     */
    public AgentEvent toEvent() {
        // LinkedHashMap keeps keys in insertion order; numbers and booleans are stringified, so
        // routeCount 3 becomes "3" and serverConnected false becomes "false".
        Map<String, String> details = new LinkedHashMap<>();
        details.put("instanceId", context.instanceId());
        details.put("engineLevel", context.engineLevel());
        details.put("exportType", context.exportType());
        details.put("routeCount", String.valueOf(context.routeCount()));
        details.put("diagramCount", String.valueOf(context.diagramCount()));
        details.put("serverConnected", String.valueOf(context.serverConnected()));
        details.put("metricsAvailable", String.valueOf(context.metricsAvailable()));
        details.put("tapCount", String.valueOf(context.tapCount()));
        details.put("configVersion", String.valueOf(context.configVersion()));
        details.put("overallStatus", getOverallStatus());
        // Optional fields are left out when null instead of being stored as a null value.
        if (context.logForwardingFramework() != null) {
            details.put("logForwardingFramework", context.logForwardingFramework());
        }
        if (context.prometheusUrl() != null) {
            details.put("prometheusUrl", context.prometheusUrl());
        }
        return new AgentEvent("AGENT_STARTED", details);
    }

    // --- Check evaluation ---

    static List<HealthCheck> evaluate(StartupContext ctx) {
        List<HealthCheck> checks = new ArrayList<>();

        // Routes
        if (ctx.routeCount() > 0) {
            checks.add(new HealthCheck("routes", HealthCheck.Status.PASS, ctx.routeCount() + " detected"));
        } else {
            // Zero routes is a WARN, which alone makes the overall status DEGRADED.
            checks.add(new HealthCheck("routes", HealthCheck.Status.WARN, "no routes detected"));
        }

        // Server — only relevant for HTTP export mode
        checks.add(evaluateServerCheck(ctx));

        // Log forwarding
        if (ctx.logForwardingFramework() != null) {
            checks.add(new HealthCheck("logForwarding", HealthCheck.Status.PASS, ctx.logForwardingFramework()));
        } else {
            // A missing framework is still PASS, so log forwarding never lowers the overall
            // status.
            checks.add(new HealthCheck("logForwarding", HealthCheck.Status.PASS, "not active"));
        }

        // Metrics
        if (ctx.metricsAvailable()) {
            checks.add(new HealthCheck("metrics", HealthCheck.Status.PASS, "available"));
        } else {
            checks.add(new HealthCheck("metrics", HealthCheck.Status.WARN, "unavailable"));
        }

        // Diagrams
        if (ctx.diagramCount() > 0) {
            checks.add(new HealthCheck("diagrams", HealthCheck.Status.PASS, ctx.diagramCount() + " extracted"));
        } else if (ctx.routeCount() > 0) {
            checks.add(new HealthCheck("diagrams", HealthCheck.Status.WARN, "no diagrams but routes exist"));
        } else {
            checks.add(new HealthCheck("diagrams", HealthCheck.Status.PASS, "none (no routes)"));
        }

        // Config
        if (ctx.configVersion() > 0) {
            checks.add(new HealthCheck("config", HealthCheck.Status.PASS, "v" + ctx.configVersion()));
        } else {
            // A configVersion of 0 or below is reported as defaults and still passes.
            checks.add(new HealthCheck("config", HealthCheck.Status.PASS, "using defaults"));
        }

        return checks;
    }

    private static HealthCheck evaluateServerCheck(StartupContext ctx) {
        // Comparing from the literal side means a null exportType is not an error; it and every
        // non-HTTP value fall through to the LOG-mode PASS.
        if ("HTTP".equalsIgnoreCase(ctx.exportType())) {
            if (ctx.serverConnected()) {
                return new HealthCheck("server", HealthCheck.Status.PASS, "connected");
            } else {
                // Only this combination, HTTP export without a connection, makes the server check
                // warn.
                return new HealthCheck("server", HealthCheck.Status.WARN, "HTTP configured but not connected");
            }
        }
        return new HealthCheck("server", HealthCheck.Status.PASS, "LOG mode (no server needed)");
    }

    private static String capitalize(String s) {
        // Null and empty names are returned unchanged rather than throwing on charAt(0).
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
