/*
 * Exercises the log path from loggers to the exporter. It covers the bridge handler that receives
 * raw log events, LogForwarder, which turns arrays or entries into LogEntry objects and drains
 * them to an exporter in the background, and the agent's own logger with its threshold. It also
 * covers LogLevelSetter, which sets levels in Logback, java.util.logging or Log4j2 depending on
 * what the given class loader can see. Several tests change process-wide state: the bridge
 * handler, ZennorexLogger.FORWARDER, a system property and logger levels. They reset it in finally
 * blocks or with follow-up calls so later tests start from defaults.
 */
package com.zennorex.core.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import com.zennorex.agent.logging.ZennorexLogger;
import com.zennorex.common.model.LogEntry;
import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.core.connection.ServerSetup;
import com.zennorex.core.export.CapturingExporter;
import com.zennorex.core.export.LogExporter;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogForwardingTest {

    /**
     * Polls every 50 ms for at most 60 rounds, about three seconds, until at least n entries have
     * arrived; on timeout it returns quietly and leaves the failure to the caller's assertion.
     */
    private static void awaitLogs(CapturingExporter exporter, int n) throws InterruptedException {
        for (int i = 0; i < 60 && exporter.logs.size() < n; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void appenderForwardsNothingWhileNoHandlerIsSet() throws Exception {
        List<Object> received = new CopyOnWriteArrayList<>();
        // Sets up log forwarding and closes it at once; the rest checks that an event logged while
        // the handler is null is dropped rather than held back, since received ends with only the
        // later WARN.
        ServerSetup.setupLogForwarding(ZennorexAgentConfig.getInstance(), new CapturingExporter(),
                getClass().getClassLoader()).close();
        ServerSetup.setBridgeHandler(null);
        LoggerFactory.getLogger("quiet").info("unseen");
        ServerSetup.setBridgeHandler(received::add);
        LoggerFactory.getLogger("loud").warn("seen");
        assertEquals(1, received.size());
        // The handler gets a raw seven-element array rather than a LogEntry; index 1 holds the
        // level name and index 3 the formatted message.
        Object[] event = (Object[]) received.get(0);
        assertEquals(7, event.length);
        assertEquals("WARN", event[1]);
        assertEquals("seen", event[3]);
    }

    @Test
    void forwarderTakesSevenOrEightElementArraysAndIgnoresAnythingElse() {
        CapturingExporter exporter = new CapturingExporter();
        LogForwarder forwarder = new LogForwarder(exporter);
        // A seven-element array gives an entry with no source; with eight, the last element
        // becomes the source and index 5 the stack trace. The six-element array and the plain
        // string are dropped, so only "seven" and "eight" are exported.
        forwarder.forward(new Object[]{1L, "INFO", "a", "seven", "t", null, Map.of()});
        forwarder.forward(new Object[]{2L, "ERROR", "b", "eight", "t", "trace", Map.of(), "agent"});
        forwarder.forward(new Object[]{3L, "INFO", "c", "six", "t", null});
        forwarder.forward("not an array");
        // The assertions do not poll, so they rely on close() having delivered everything still
        // queued.
        forwarder.close();

        assertEquals(List.of("seven", "eight"), exporter.logs.stream().map(LogEntry::getMessage).toList());
        assertNull(exporter.logs.get(0).getSource());
        assertEquals("agent", exporter.logs.get(1).getSource());
        assertEquals("trace", exporter.logs.get(1).getStackTrace());
    }

    @Test
    void fullQueueDropsFurtherEntries() {
        CapturingExporter exporter = new CapturingExporter();
        LogForwarder forwarder = new LogForwarder(exporter);
        // Exactly 1000 exported, ending with m999, means entries m0 to m999 are kept and the five
        // extra, m1000 to m1004, are dropped rather than pushing out older ones.
        for (int i = 0; i < 1005; i++) {
            forwarder.forwardDirect(new LogEntry(null, "INFO", "l", "m" + i, "t", null, null));
        }
        forwarder.close();
        assertEquals(1000, exporter.logs.size());
        assertEquals("m999", exporter.logs.get(999).getMessage());
    }

    @Test
    void aFailedExportDoesNotStopLaterDrains() throws Exception {
        AtomicBoolean failed = new AtomicBoolean();
        CapturingExporter exporter = new CapturingExporter() {
            @Override
            public void exportLogs(List<LogEntry> entries) {
                // compareAndSet succeeds only once, so only the first batch throws and every later
                // batch reaches the real capture.
                if (failed.compareAndSet(false, true)) throw new IllegalStateException("server gone");
                super.exportLogs(entries);
            }
        };
        LogForwarder forwarder = new LogForwarder(exporter);
        forwarder.forwardDirect(new LogEntry(null, "INFO", "l", "lost", "t", null, null));
        // Waits for the failing export to have happened, so "lost" is already gone and "kept" is
        // drained in a separate, later batch.
        for (int i = 0; i < 60 && !failed.get(); i++) Thread.sleep(50);
        forwarder.forwardDirect(new LogEntry(null, "INFO", "l", "kept", "t", null, null));
        awaitLogs(exporter, 1);
        assertEquals(List.of("kept"), exporter.logs.stream().map(LogEntry::getMessage).toList());
        forwarder.close();
    }

    @Test
    void agentThresholdAndForwardingOfTheAgentsOwnLines() {
        // A logger under com.zennorex starts at INFO: debug is off and info is on.
        ZennorexLogger agentLogger = new ZennorexLogger("com.zennorex.core.Something");
        assertFalse(agentLogger.isDebugEnabled());
        assertTrue(agentLogger.isInfoEnabled());
        // Lowering "com.zennorex" to debug takes effect on the logger already created; the finally
        // block clears AGENT_THRESHOLD_PROPERTY so later tests see the default threshold again.
        LogLevelSetter.setLoggerLevel("com.zennorex", "debug", getClass().getClassLoader());
        assertTrue(agentLogger.isDebugEnabled());

        CapturingExporter exporter = new CapturingExporter();
        LogForwarder forwarder = new LogForwarder(exporter);
        // With a forwarder installed, the agent's own debug line is exported with source "agent".
        // The trace line is below the threshold, and the LogExporter line is not forwarded, so
        // exporting logs does not feed new entries back into the queue.
        ZennorexLogger.FORWARDER.set(forwarder);
        try {
            agentLogger.debug("agent line {}", 1);
            agentLogger.trace("below the threshold");
            new ZennorexLogger(LogExporter.class.getName()).info("ZENNOREX_LOGS: []");
        } finally {
            ZennorexLogger.FORWARDER.set(null);
            System.clearProperty(LogLevelSetter.AGENT_THRESHOLD_PROPERTY);
        }
        forwarder.close();
        assertEquals(1, exporter.logs.size());
        assertEquals("agent line 1", exporter.logs.get(0).getMessage());
        assertEquals("DEBUG", exporter.logs.get(0).getLevel());
        assertEquals("agent", exporter.logs.get(0).getSource());
    }

    @Test
    void levelsMapToLogbackAndToJul() {
        // setRootLevel returns true here and leaves the root Logback logger at WARN; the next call
        // puts it back to INFO for other tests.
        assertTrue(LogLevelSetter.setRootLevel("WARN", getClass().getClassLoader()));
        LoggerContext logback = (LoggerContext) LoggerFactory.getILoggerFactory();
        assertEquals(Level.WARN, logback.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getLevel());
        LogLevelSetter.setRootLevel("INFO", getClass().getClassLoader());

        // The platform loader cannot see Logback, so levels go to java.util.logging, with DEBUG
        // mapped to FINE and ERROR to SEVERE.
        ClassLoader withoutLogback = ClassLoader.getPlatformClassLoader();
        assertTrue(LogLevelSetter.setLoggerLevel("jul.orders", "DEBUG", withoutLogback));
        assertEquals(java.util.logging.Level.FINE, java.util.logging.Logger.getLogger("jul.orders").getLevel());
        LogLevelSetter.setLoggerLevel("jul.orders", "ERROR", withoutLogback);
        assertEquals(java.util.logging.Level.SEVERE, java.util.logging.Logger.getLogger("jul.orders").getLevel());
    }

    @Test
    void log4j2LoggerWithoutAConfigOfItsOwnGetsOneAndItsAncestorsKeepTheirLevel() throws Exception {
        // Builds a loader holding only the Log4j2 API and core jars over the platform loader, so
        // LogLevelSetter finds Log4j2 and not Logback; the context loader is switched too and
        // restored in finally.
        URL api = org.apache.logging.log4j.LogManager.class.getProtectionDomain().getCodeSource().getLocation();
        URL core = org.apache.logging.log4j.core.LoggerContext.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader withLog4j2 = new URLClassLoader(new URL[]{api, core}, ClassLoader.getPlatformClassLoader())) {
            Thread.currentThread().setContextClassLoader(withLog4j2);
            assertTrue(LogLevelSetter.setLoggerLevel("app.orders", "DEBUG", withLog4j2));
            // The logger is reached by reflection because its classes come from withLog4j2, so
            // they are different Class objects from the ones the test itself compiles against.
            Object context = withLog4j2.loadClass("org.apache.logging.log4j.LogManager")
                    .getMethod("getContext", boolean.class).invoke(null, false);
            Method getLogger = context.getClass().getMethod("getLogger", String.class);
            Method isDebugEnabled = withLog4j2.loadClass("org.apache.logging.log4j.Logger").getMethod("isDebugEnabled");
            assertEquals(true, isDebugEnabled.invoke(getLogger.invoke(context, "app.orders")));
            // "app.orders" now reports debug on while its parent "app" still reports it off, so
            // the level applied only to the named logger and not to its ancestor.
            assertEquals(false, isDebugEnabled.invoke(getLogger.invoke(context, "app")));
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
