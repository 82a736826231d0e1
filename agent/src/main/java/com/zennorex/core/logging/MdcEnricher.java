package com.zennorex.core.logging;

import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.lang.reflect.Method;

/**
 * Enriches the application's SLF4J MDC with zennorex context (app ID, instance ID,
 * correlation ID, exchange ID) so that log messages include these fields
 * regardless of backend (Logback, Log4j2, JUL — anything that reads MDC).
 *
 * Resolves the application's {@code org.slf4j.MDC} class from the thread context
 * classloader, following the same approach as {@link LogLevelSetter}.
 *
 * <p>No backend-specific property keys. Works on any backend that reads MDC.</p>
 */
public final class MdcEnricher {

    private static final Logger LOG = LoggerFactory.getLogger(MdcEnricher.class);

    static final String KEY_APPLICATION_ID = "zennorex.applicationId";
    static final String KEY_INSTANCE_ID = "zennorex.instanceId";
    static final String KEY_CORRELATION_ID = "zennorex.correlationId";
    static final String KEY_EXCHANGE_ID = "zennorex.exchangeId";

    /**
     * These are filled by resolve() and stay null when org.slf4j.MDC cannot be loaded, which turns
     * put and remove into no-ops.
     */
    private static volatile Method mdcPut;
    private static volatile Method mdcRemove;
    private static volatile boolean resolved;

    private MdcEnricher() {
    }

    /**
     * Resolve the app's MDC class eagerly.
     */
    public static void init() {
        resolve();
    }

    /**
     * Set exchange-scoped context keys in MDC.
     *
     * @param applicationId application identifier
     * @param instanceId    instance identifier (may be null)
     * @param correlationId correlation ID (may be null)
     * @param exchangeId    exchange ID (may be null)
     */
    public static void setExchangeContext(String applicationId, String instanceId,
                                          String correlationId, String exchangeId) {
        // Returns at once when the MDC class is unavailable.
        if (!resolve()) return;

        put(KEY_APPLICATION_ID, applicationId);
        put(KEY_INSTANCE_ID, instanceId);
        // Null correlation and exchange IDs are skipped, not removed. A value left from an earlier
        // exchange on this thread stays until clearExchangeContext runs.
        if (correlationId != null) {
            put(KEY_CORRELATION_ID, correlationId);
        }
        if (exchangeId != null) {
            put(KEY_EXCHANGE_ID, exchangeId);
        }
    }

    /**
     * Remove all exchange-scoped context keys from MDC.
     */
    public static void clearExchangeContext() {
        if (!resolve()) return;

        // All four keys are removed whether or not they were set, so this can be called
        // unconditionally.
        remove(KEY_APPLICATION_ID);
        remove(KEY_INSTANCE_ID);
        remove(KEY_CORRELATION_ID);
        remove(KEY_EXCHANGE_ID);
    }

    private static void put(String key, String value) {
        if (mdcPut != null) {
            try {
                // MDC put and remove are static, so the receiver is null.
                mdcPut.invoke(null, key, value);
            } catch (Exception e) {
                LOG.trace("Zennorex: MDC put failed for key {}", key, e);
            }
        }
    }

    private static void remove(String key) {
        if (mdcRemove != null) {
            try {
                mdcRemove.invoke(null, key);
            } catch (Exception e) {
                LOG.trace("Zennorex: MDC remove failed for key {}", key, e);
            }
        }
    }

    /**
     * Resolve the app's org.slf4j.MDC from the thread context classloader.
     * Caches the Method references. Returns {@code true} if the class was found.
     */
    private static boolean resolve() {
        // Resolution happens only once. The context classloader of the first calling thread
        // decides the outcome, and a failure is never retried.
        if (resolved) return mdcPut != null;

        // The flag is set once the lookup has ended, so a thread that sees it also sees the
        // methods, and a failed lookup is not attempted again on later calls. Threads that arrive
        // meanwhile do the same lookup.
        try {
            ClassLoader tccl = Thread.currentThread().getContextClassLoader();
            if (tccl == null) {
                // A thread may have no context classloader, in which case the system loader is
                // used.
                tccl = ClassLoader.getSystemClassLoader();
            }

            String mdcClassName = String.join(".", "org", "slf4j", "MDC");
            Class<?> mdcClass = tccl.loadClass(mdcClassName);
            mdcPut = mdcClass.getMethod("put", String.class, String.class);
            mdcRemove = mdcClass.getMethod("remove", String.class);
            return true;
        } catch (Exception e) {
            LOG.warn("Zennorex: Could not resolve app MDC class, MDC enrichment disabled: {}",
                    e.getMessage());
            return false;
        } finally {
            resolved = true;
        }
    }
}
