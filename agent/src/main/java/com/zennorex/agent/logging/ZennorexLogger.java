/*
 * Implements the agent's SLF4J logger. Each call is formatted once, then written to stderr when
 * the config allows it, then handed to the shared log forwarder once one is installed. Every level
 * check reads the threshold again from a system property, so changing the property takes effect
 * without recreating loggers. Lines from LogExporter's own logger reach stderr but are never
 * forwarded.
 */
package com.zennorex.agent.logging;

import com.zennorex.common.model.LogEntry;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.export.LogExporter;
import com.zennorex.core.logging.LogForwarder;
import com.zennorex.core.logging.LogLevelSetter;
import com.zennorex.shaded.slf4j.Marker;
import com.zennorex.shaded.slf4j.event.Level;
import com.zennorex.shaded.slf4j.helpers.LegacyAbstractLogger;
import com.zennorex.shaded.slf4j.helpers.MessageFormatter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The agent's own logger. Lines at or above the threshold that {@link LogLevelSetter} keeps in
 * the system property {@value LogLevelSetter#AGENT_THRESHOLD_PROPERTY} (INFO when unset) go to
 * stderr while {@code zennorex.agent.logs.stderr} is on, and to {@link #FORWARDER} once one is set.
 */
public class ZennorexLogger extends LegacyAbstractLogger {

    /** Set by ZennorexHookInstaller once log forwarding runs. */
    public static final AtomicReference<LogForwarder> FORWARDER = new AtomicReference<>();

    /**
     * LogExporter's lines are the export itself (ZENNOREX_LOGS among them): forwarding them again
     * would loop.
     */
    private static final String EXPORTER_LOGGER = LogExporter.class.getName();

    public ZennorexLogger(String name) {
        this.name = name;
    }

    /**
     * Reads the property again on every call. The value is trimmed and upper-cased, so " debug "
     * gives DEBUG. An unrecognised name such as "verbose", or an unset property, gives INFO.
     */
    static Level threshold() {
        String value = System.getProperty(LogLevelSetter.AGENT_THRESHOLD_PROPERTY);
        if (value != null) {
            try {
                return Level.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // Unknown names keep the default below
            }
        }
        return Level.INFO;
    }

    private static boolean isEnabled(Level level) {
        // Compares SLF4J's integer levels, which rise from TRACE (0) to ERROR (40). With threshold
        // WARN (30), an INFO call (20) is disabled and a WARN or ERROR call passes.
        return level.toInt() >= threshold().toInt();
    }

    @Override public boolean isTraceEnabled() { return isEnabled(Level.TRACE); }
    @Override public boolean isDebugEnabled() { return isEnabled(Level.DEBUG); }
    @Override public boolean isInfoEnabled() { return isEnabled(Level.INFO); }
    @Override public boolean isWarnEnabled() { return isEnabled(Level.WARN); }
    @Override public boolean isErrorEnabled() { return isEnabled(Level.ERROR); }

    @Override
    protected String getFullyQualifiedCallerName() {
        // handleNormalizedLoggingCall never uses a caller class name, so none is supplied.
        return null;
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String messagePattern,
                                               Object[] arguments, Throwable throwable) {
        // Placeholders are filled in order from the arguments. For example, the pattern "sent {}
        // of {}" with arguments [3, 5] gives "sent 3 of 5".
        String message = MessageFormatter.basicArrayFormat(messagePattern, arguments);
        String stackTrace = null;
        if (throwable != null) {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            stackTrace = sw.toString();
        }
        // Thread name and timestamp are taken once, so the stderr line and the forwarded entry
        // show the same values.
        String thread = Thread.currentThread().getName();
        Instant now = Instant.now();

        // Null while the config class itself is being initialised: stderr stays on then.
        ZennorexAgentConfig config = ZennorexAgentConfig.getInstance();
        if (config == null || config.isLogStderrEnabled()) {
            System.err.println(now + " [" + thread + "] " + level + " " + name + " - " + message
                    + (stackTrace != null ? System.lineSeparator() + stackTrace : ""));
        }

        LogForwarder forwarder = FORWARDER.get();
        // The comparison is by exact logger name, so only a logger named exactly after
        // LogExporter's class is excluded. Its lines still go to stderr.
        if (forwarder != null && !EXPORTER_LOGGER.equals(name)) {
            // MDC is passed as null, so agent entries carry no MDC. Setting the source to "agent"
            // is what sets them apart from application entries.
            LogEntry entry = new LogEntry(now, level.name(), name, message, thread, stackTrace, null);
            entry.setSource("agent");
            forwarder.forwardDirect(entry);
        }
    }
}
