package com.zennorex.core.logging;

import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Sets a named logger's level dynamically via reflection. No compile-time dependency
 * on any logging backend — works with Logback, Log4j2, and JUL through the standard
 * SLF4J API and each backend's native API (Logback: LoggerContext/Level,
 * Log4j2: Configuration/LoggerConfig).
 *
 * Resolves the application's logging classes from the passed classloader (not the agent's)
 * to ensure correct behavior in child-first classloading environments.
 */
public class LogLevelSetter {

    private static final Logger LOG = LoggerFactory.getLogger(LogLevelSetter.class);

    public static final String AGENT_THRESHOLD_PROPERTY = "zennorex.internal.agent.threshold";

    /** Strong references to the JUL loggers whose level was set. */
    private static final Map<String, java.util.logging.Logger> JUL_LOGGERS = new ConcurrentHashMap<>();

    /**
     * Set the root logger level.
     *
     * @param level Standard level string: TRACE, DEBUG, INFO, WARN, ERROR
     * @param appClassLoader The application classloader
     * @return true if the level was successfully set
     */
    public static boolean setRootLevel(String level, ClassLoader appClassLoader) {
        return setLoggerLevel("ROOT", level, appClassLoader);
    }

    /**
     * Set a specific logger's level by name.
     * For "ROOT", maps to the backend's root logger (JUL/Log4j2 "" or Logback "ROOT").
     * For "com.zennorex", also sets the agent's internal threshold via system property.
     *
     * @param loggerName The logger name ("ROOT", "com.foo.bar", etc.)
     * @param level Standard level string: TRACE, DEBUG, INFO, WARN, ERROR
     * @param appClassLoader The application classloader
     * @return true if the level was successfully set
     */
    @SuppressWarnings("unchecked")
    public static boolean setLoggerLevel(String loggerName, String level, ClassLoader appClassLoader) {
        // A null or blank level changes nothing, not even the agent threshold property.
        if (level == null || level.isBlank()) {
            return false;
        }
        String normalizedLevel = level.trim().toUpperCase(Locale.ROOT);

        // Control the agent's own loggers via system property
        if ("com.zennorex".equals(loggerName)) {
            // The agent threshold is set even if no backend accepts the level afterwards.
            System.setProperty(AGENT_THRESHOLD_PROPERTY, normalizedLevel);
        }

        // Try backends in order — classloader presence is the signal
        if (isPresent("ch.qos.logback.classic.LoggerContext", appClassLoader)) {
            if (trySetLogback(loggerName, normalizedLevel, appClassLoader)) {
                return true;
            }
        }

        if (isPresent("org.apache.logging.log4j.core.LoggerContext", appClassLoader)) {
            if (trySetLog4j2(loggerName, normalizedLevel, appClassLoader)) {
                return true;
            }
        }

        // Fallback: JUL (always available)
        return trySetJul(loggerName, normalizedLevel);
    }

    // --- Logback ---

    @SuppressWarnings("unchecked")
    private static boolean trySetLogback(String loggerName, String level, ClassLoader cl) {
        try {
            // Get the SLF4J ILoggerFactory (should be LoggerContext when Logback is the backend)
            String factoryName = String.join(".", "org", "slf4j", "LoggerFactory");
            Class<?> loggerFactoryClass = cl.loadClass(factoryName);
            Object ctx = loggerFactoryClass.getMethod("getILoggerFactory").invoke(null);

            // Verify it is a Logback LoggerContext
            Class<?> loggerContextClass = cl.loadClass("ch.qos.logback.classic.LoggerContext");
            // Logback classes can be present while SLF4J is bound to another backend. In that case
            // this returns false.
            if (!loggerContextClass.isInstance(ctx)) {
                return false;
            }

            // Get the logger by name
            Object logger = loggerContextClass.getMethod("getLogger", String.class).invoke(ctx, loggerName);

            // Convert level string to Logback Level via Level.toLevel(String)
            Class<?> levelClass = cl.loadClass("ch.qos.logback.classic.Level");
            // Logback's toLevel returns DEBUG for an unrecognised string instead of failing.
            Object logbackLevel = levelClass.getMethod("toLevel", String.class).invoke(null, level);

            // logger.setLevel(level)
            logger.getClass().getMethod("setLevel", levelClass).invoke(logger, logbackLevel);

            LOG.info("Zennorex: Set logger '{}' to {} (Logback)", loggerName, level);
            return true;
        } catch (Exception e) {
            LOG.debug("Zennorex: Failed to set Logback level for '{}': {}", loggerName, e.getMessage());
            return false;
        }
    }

    // --- Log4j2 ---

    @SuppressWarnings("unchecked")
    private static boolean trySetLog4j2(String loggerName, String level, ClassLoader cl) {
        try {
            // LogManager.getContext(false) -> LoggerContext
            Class<?> logManagerClass = cl.loadClass("org.apache.logging.log4j.LogManager");
            Object loggerContext = logManagerClass.getMethod("getContext", boolean.class)
                    .invoke(null, false);

            // loggerContext.getConfiguration()
            Object configuration = loggerContext.getClass().getMethod("getConfiguration")
                    .invoke(loggerContext);

            // Convert level string to Log4j2 Level via Level.toLevel(String)
            Class<?> levelClass = cl.loadClass("org.apache.logging.log4j.Level");
            // Log4j2's toLevel also returns DEBUG for an unrecognised string.
            Object log4j2Level = levelClass.getMethod("toLevel", String.class).invoke(null, level);

            // Log4j2 uses "" for root logger name
            String configName = "ROOT".equals(loggerName) ? "" : loggerName;

            // configuration.getLoggerConfig(name)
            Object loggerConfig = configuration.getClass()
                    .getMethod("getLoggerConfig", String.class)
                    .invoke(configuration, configName);
            // For a name without a config of its own, getLoggerConfig answers the nearest
            // configured ancestor (often the root), so such a name gets its own config first.
            if (!configName.equals(loggerConfig.getClass().getMethod("getName").invoke(loggerConfig))) {
                Class<?> loggerConfigClass = cl.loadClass("org.apache.logging.log4j.core.config.LoggerConfig");
                loggerConfig = loggerConfigClass.getConstructor(String.class, levelClass, boolean.class)
                        .newInstance(configName, log4j2Level, true);
                configuration.getClass().getMethod("addLogger", String.class, loggerConfigClass)
                        .invoke(configuration, configName, loggerConfig);
            }

            // loggerConfig.setLevel(level)
            loggerConfig.getClass().getMethod("setLevel", levelClass).invoke(loggerConfig, log4j2Level);

            // loggerContext.updateLoggers()
            loggerContext.getClass().getMethod("updateLoggers").invoke(loggerContext);

            LOG.info("Zennorex: Set logger '{}' to {} (Log4j2)", loggerName, level);
            return true;
        } catch (Exception e) {
            LOG.debug("Zennorex: Failed to set Log4j2 level for '{}': {}", loggerName, e.getMessage());
            return false;
        }
    }

    // --- JUL (java.util.logging) ---

    private static boolean trySetJul(String loggerName, String level) {
        try {
            // JUL root logger is ""
            String julName = "ROOT".equals(loggerName) ? "" : loggerName;
            java.util.logging.Logger julLogger = java.util.logging.Logger.getLogger(julName);
            // JUL holds named loggers weakly; a collected logger would lose the level set here.
            JUL_LOGGERS.put(julName, julLogger);
            Level julLevel;
            // Any value other than the five standard names, such as OFF, falls back to INFO.
            switch (level) {
                case "TRACE": julLevel = Level.FINEST; break;
                case "DEBUG": julLevel = Level.FINE; break;
                case "WARN":  julLevel = Level.WARNING; break;
                case "ERROR": julLevel = Level.SEVERE; break;
                case "INFO":  julLevel = Level.INFO; break;
                default:      julLevel = Level.INFO; break;
            }
            julLogger.setLevel(julLevel);
            LOG.info("Zennorex: Set logger '{}' to {} (JUL)", loggerName, level);
            return true;
        } catch (Exception e) {
            LOG.debug("Zennorex: Failed to set JUL level for '{}': {}", loggerName, e.getMessage());
            return false;
        }
    }

    private static boolean isPresent(String className, ClassLoader cl) {
        try {
            // Class.forName with initialize=false checks presence without running the class's
            // static initialisers.
            Class.forName(className, false, cl);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
