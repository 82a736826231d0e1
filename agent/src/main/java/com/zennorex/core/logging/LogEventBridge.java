package com.zennorex.core.logging;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Simple bridge between the logging appender and the log forwarder.
 */
public class LogEventBridge {

    /**
     * Static handler registered by the forwarder. The appender delegates to this.
     * Accepts an Object[] with: [timestamp(long), level(String), loggerName(String),
     * message(String), threadName(String), stackTrace(String or null), mdc(Map)]
     */
    public static final AtomicReference<Consumer<Object>> handler = new AtomicReference<>();
}
