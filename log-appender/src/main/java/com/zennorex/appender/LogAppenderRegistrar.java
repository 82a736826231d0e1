/*
 * Chooses and installs one forwarding appender, tried in a fixed order, and owns the path every
 * forwarded event takes. install first looks up the handler reference on the agent's bridge class
 * through reflection, then tries Logback and falls back to java.util.logging. Both appenders call
 * forward, which reads the current handler from that shared reference on each event. The handler
 * can therefore be set or replaced later without reinstalling the appenders.
 */
package com.zennorex.appender;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Installs a forwarding appender in the logging framework the application uses: Logback when
 * SLF4J is bound to it, else java.util.logging. The appenders hand each event to the handler that
 * the agent sets on {@code com.zennorex.core.logging.LogEventBridge}, as an {@code Object[]}:
 * [timestamp(Long), level, loggerName, message, threadName, stackTrace or null, mdc(Map)].
 * While no handler is set, events are dropped.
 */
public final class LogAppenderRegistrar {

    static final String BRIDGE_CLASS = "com.zennorex.core.logging.LogEventBridge";

    /**
     * Holds the bridge's own AtomicReference rather than a handler. Volatile because install sets
     * it on one thread while appenders read it on logging threads.
     */
    private static volatile AtomicReference<Consumer<Object>> bridgeHandler;

    private LogAppenderRegistrar() {}

    /**
     * Called by the agent through reflection.
     *
     * @return "logback" or "jul", or null when neither could be hooked
     */
    public static String install(ClassLoader appClassLoader) {
        // Looked up before any appender is added, so events from the new appender already have
        // somewhere to go. It is null when the bridge class or its public field cannot be reached.
        bridgeHandler = findBridgeHandler(appClassLoader);
        try {
            // The presence check does not initialize the class. A LinkageError, such as a missing
            // SLF4J class while Logback is installed, leads on to the JUL branch.
            if (isPresent("ch.qos.logback.classic.LoggerContext", appClassLoader)
                    && LogbackForwardingAppender.install()) {
                return "logback";
            }
        } catch (LinkageError e) {
            // Logback classes present but unusable: fall back to JUL below
        }
        // JulForwardingHandler.install always returns true, so this returns "jul" whenever Logback
        // was not hooked.
        return JulForwardingHandler.install() ? "jul" : null;
    }

    /** Hands one event to the agent, or drops it while no handler is set. */
    static void forward(Object[] event) {
        // Reads the volatile field once, so the null check and the get work on the same reference.
        AtomicReference<Consumer<Object>> ref = bridgeHandler;
        Consumer<Object> handler = ref != null ? ref.get() : null;
        if (handler != null) {
            handler.accept(event);
        }
    }

    @SuppressWarnings("unchecked")
    private static AtomicReference<Consumer<Object>> findBridgeHandler(ClassLoader cl) {
        try {
            // getField sees only public fields. Loading with initialize=true runs the bridge's
            // static setup, so the field holds its reference before it is read.
            Field f = Class.forName(BRIDGE_CLASS, true, cl).getField("handler");
            return (AtomicReference<Consumer<Object>>) f.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isPresent(String className, ClassLoader cl) {
        try {
            Class.forName(className, false, cl);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
