/*
 * Bean for one forwarded log event, serialised with null fields omitted. ZennorexLogger builds
 * entries for the agent's own lines.
 */
package com.zennorex.common.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.Instant;
import java.util.Map;

/**
 * One forwarded log event. Source is "agent" for the agent's own lines and null for the
 * application's.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LogEntry {

    private Instant timestamp;
    /**
     * The level as text, for example "WARN" from Level.name().
     */
    private String level;
    private String loggerName;
    private String message;
    private String threadName;
    /**
     * Full printStackTrace output, or null when the event had no throwable.
     */
    private String stackTrace;
    /**
     * Null on agent entries, so the key is absent from their JSON.
     */
    private Map<String, String> mdc;
    /**
     * Not a constructor parameter, so it stays null unless setSource is called. ZennorexLogger
     * sets it to "agent".
     */
    private String source;

    public LogEntry() {}

    /**
     * Sets every field except source.
     */
    public LogEntry(Instant timestamp, String level, String loggerName, String message,
                    String threadName, String stackTrace, Map<String, String> mdc) {
        this.timestamp = timestamp;
        this.level = level;
        this.loggerName = loggerName;
        this.message = message;
        this.threadName = threadName;
        this.stackTrace = stackTrace;
        this.mdc = mdc;
    }

    public Instant getTimestamp() { return timestamp; }
    public void setTimestamp(Instant timestamp) { this.timestamp = timestamp; }

    public String getLevel() { return level; }
    public void setLevel(String level) { this.level = level; }

    public String getLoggerName() { return loggerName; }
    public void setLoggerName(String loggerName) { this.loggerName = loggerName; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getThreadName() { return threadName; }
    public void setThreadName(String threadName) { this.threadName = threadName; }

    public String getStackTrace() { return stackTrace; }
    public void setStackTrace(String stackTrace) { this.stackTrace = stackTrace; }

    public Map<String, String> getMdc() { return mdc; }
    public void setMdc(Map<String, String> mdc) { this.mdc = mdc; }

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
}
