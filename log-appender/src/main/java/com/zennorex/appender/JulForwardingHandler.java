/*
 * Forwards java.util.logging records to the agent as an event array through
 * LogAppenderRegistrar.forward. install attaches one instance to the root logger, and publish
 * converts each record it accepts into the fixed seven-slot layout. Levels are mapped to the
 * agent's names by threshold, and any throwable is rendered as stack-trace text.
 */
package com.zennorex.appender;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * java.util.logging handler on the root logger that forwards every record to the agent. JUL has
 * no MDC, so the map is empty.
 */
public class JulForwardingHandler extends Handler {

    private final SimpleFormatter formatter = new SimpleFormatter();

    /**
     * Idempotent: an existing instance on the root logger is kept. It returns true on both paths,
     * so the caller always sees success.
     */
    static boolean install() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            if (h instanceof JulForwardingHandler) {
                return true;
            }
        }
        root.addHandler(new JulForwardingHandler());
        return true;
    }

    /** JUL levels in the names the agent uses. */
    static String levelName(Level level) {
        // Thresholds by numeric level. CONFIG (700) falls to DEBUG because it is at least FINE
        // (500), FINER (400) becomes TRACE, and a custom level of 850 becomes INFO.
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) return "ERROR";
        if (value >= Level.WARNING.intValue()) return "WARN";
        if (value >= Level.INFO.intValue()) return "INFO";
        if (value >= Level.FINE.intValue()) return "DEBUG";
        return "TRACE";
    }

    @Override
    public void publish(LogRecord record) {
        // Records below the handler's level, or rejected by its filter, are dropped here.
        if (record == null || !isLoggable(record)) {
            return;
        }
        String stackTrace = null;
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            stackTrace = sw.toString();
        }
        // formatMessage fills in the record's parameters and localizes the message without adding
        // the formatter's timestamp or level prefix. The slot order must match the layout that
        // LogAppenderRegistrar documents.
        LogAppenderRegistrar.forward(new Object[]{
                record.getMillis(),
                levelName(record.getLevel()),
                record.getLoggerName(),
                formatter.formatMessage(record),
                Thread.currentThread().getName(),
                stackTrace,
                Map.of()
        });
    }

    /**
     * Nothing is buffered, so flush and close have nothing to do.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
