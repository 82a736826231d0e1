/*
 * Evaluates configured tap expressions against Camel exchanges and returns their results as named
 * string attributes. setTaps swaps in an immutable map from processor id to enabled definitions,
 * and evaluate reads it without locking. Each expression is compiled once through the CamelContext
 * language registry and cached by tap id and version. Evaluation runs on a bounded daemon pool and
 * is abandoned after timeoutMs, with errors and timeouts counted through an optional
 * MetricsBridge. After shutdown, submissions are rejected and handled like any failing tap.
 */
package com.zennorex.core.tap;

import com.zennorex.common.model.TapDefinition;
import com.zennorex.core.metrics.MetricsBridge;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Expression;
import org.apache.camel.spi.Language;

public class TapEvaluator {
    private static final Logger LOG = LoggerFactory.getLogger(TapEvaluator.class);
    private static final int MAX_EVAL_THREADS = 16;

    private final CamelContext camelContext;
    private final long timeoutMs;
    /**
     * Cap on attributes per evaluate call; only taps that return a non-null value count toward it.
     */
    private final int maxResults;
    /**
     * setTaps replaces the whole map and never changes it in place, so a reader sees either the
     * old set of definitions or the new one.
     */
    private final AtomicReference<Map<String, List<TapDefinition>>> tapsByProcessor = new AtomicReference<>(Map.of());
    /**
     * Keys are tapId:version; a definition that failed to compile maps to FAILED_EXPRESSION so
     * that it is not recompiled on every exchange.
     */
    private final Map<String, Expression> expressionCache = new ConcurrentHashMap<>();
    private final ExecutorService evalExecutor;
    /**
     * Volatile so that a bridge set after construction is seen by evaluating threads; null means
     * no metrics are recorded.
     */
    private volatile MetricsBridge metricsBridge;
    public void setMetricsBridge(MetricsBridge metricsBridge) { this.metricsBridge = metricsBridge; }

    public TapEvaluator(CamelContext camelContext, long timeoutMs, int maxResults) {
        this.camelContext = camelContext;
        this.timeoutMs = timeoutMs;
        this.maxResults = maxResults;
        // Daemon threads keep the JVM from being held open. The pool adds a thread whenever
        // earlier ones are still busy, such as on an expression that ignores interruption, up to
        // MAX_EVAL_THREADS; past that an evaluation is refused and counted as a tap error.
        this.evalExecutor = new ThreadPoolExecutor(0, MAX_EVAL_THREADS, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<>(), r -> {
            Thread t = new Thread(r, "zennorex-tap-eval");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Drops definitions that are disabled or have no processor id; taps for one processor keep
     * their input order.
     */
    public void setTaps(List<TapDefinition> definitions) {
        Map<String, List<TapDefinition>> newMap = new ConcurrentHashMap<>();
        for (TapDefinition def : definitions) {
            if (def.isEnabled() && def.getProcessorId() != null) {
                newMap.computeIfAbsent(def.getProcessorId(), k -> new ArrayList<>()).add(def);
            }
        }
        // Freeze lists
        newMap.replaceAll((k, v) -> List.copyOf(v));
        tapsByProcessor.set(Map.copyOf(newMap));

        // Purge expression cache entries for removed definitions
        expressionCache.keySet().removeIf(key -> {
            for (List<TapDefinition> defs : newMap.values()) {
                for (TapDefinition d : defs) {
                    if (key.equals(cacheKey(d))) return false;
                }
            }
            return true;
        });

        // The logged count includes enabled definitions without a processor id, so it can exceed
        // getTapCount.
        LOG.info("Zennorex: Taps updated — {} definitions across {} processors",
                definitions.stream().filter(TapDefinition::isEnabled).count(), newMap.size());
    }

    public boolean hasTaps(String processorId) {
        return tapsByProcessor.get().containsKey(processorId);
    }

    /**
     * Matches target exactly against the definition's upper-cased target, so a definition target
     * "in" applies only when target is "IN"; a definition without a target applies to every
     * target.
     */
    public Map<String, String> evaluate(String processorId, Exchange exchange, String target) {
        List<TapDefinition> defs = tapsByProcessor.get().get(processorId);
        if (defs == null || defs.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, String> attributes = new LinkedHashMap<>();
        int count = 0;

        for (TapDefinition def : defs) {
            // Checked before each definition, so with maxResults 2 and three taps that return
            // values, the third is skipped and a warning is logged.
            if (count >= maxResults) {
                LOG.warn("Zennorex: Tap max results ({}) reached for processor {}", maxResults, processorId);
                break;
            }

            String defTarget = def.getTarget() != null ? def.getTarget().toUpperCase(Locale.ROOT) : "BOTH";
            if (!("BOTH".equals(defTarget) || defTarget.equals(target))) {
                continue;
            }

            try {
                String value = evaluateExpression(def, exchange);
                if (value != null) {
                    // Taps sharing an attribute name overwrite each other: the later value stays,
                    // but both count toward maxResults.
                    attributes.put(def.getAttributeName(), value);
                    count++;
                    if (metricsBridge != null) metricsBridge.recordTapEvaluated();
                }
            } catch (Exception e) {
                LOG.debug("Zennorex: Tap '{}' failed on processor {}: {}",
                        def.getTapId(), processorId, e.getMessage());
                if (metricsBridge != null) metricsBridge.recordTapError(def.getTapId());
            }
        }

        return attributes;
    }

    private String evaluateExpression(TapDefinition def, Exchange exchange) throws Exception {
        Expression compiled = getOrCompile(def);
        if (compiled == null) return null;

        // The exchange is read on a pool thread while the caller waits; the result is turned into
        // a string and truncated there.
        Future<String> future = evalExecutor.submit(() -> {
            Object result = compiled.evaluate(exchange, Object.class);
            return result != null ? truncate(result.toString()) : null;
        });

        try {
            return future.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker; an expression that ignores the interrupt keeps
            // its pool thread busy.
            future.cancel(true);
            LOG.warn("Zennorex: Tap '{}' timed out ({}ms) on processor {}",
                    def.getTapId(), timeoutMs, def.getProcessorId());
            if (metricsBridge != null) metricsBridge.recordTapError(def.getTapId());
            return null;
        } catch (InterruptedException e) {
            // The caller's interrupt stays set, and the worker is stopped as on a timeout.
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    /**
     * ConcurrentHashMap cannot hold null, so this sentinel marks a failed compile in the cache and
     * getOrCompile turns it back into null.
     */
    private static final Expression FAILED_EXPRESSION = new Expression() {
        @Override
        public <T> T evaluate(Exchange exchange, Class<T> type) { return null; }
    };

    private Expression getOrCompile(TapDefinition def) {
        String key = cacheKey(def);
        Expression cached = expressionCache.get(key);
        if (cached != null) return cached == FAILED_EXPRESSION ? null : cached;

        try {
            Language language = camelContext.resolveLanguage(def.getLanguage());
            Expression compiled = language.createExpression(def.getExpression());
            // putIfAbsent keeps the first entry if two threads compile at once; this call still
            // returns its own compiled instance.
            expressionCache.putIfAbsent(key, compiled);
            LOG.debug("Zennorex: Compiled tap '{}' (language={}, expr={}) — cache size={}",
                    def.getTapId(), def.getLanguage(), def.getExpression(), expressionCache.size());
            return compiled;
        } catch (Exception e) {
            LOG.warn("Zennorex: Failed to compile tap '{}' (language={}, expr={}): {}",
                    def.getTapId(), def.getLanguage(), def.getExpression(), e.getMessage());
            expressionCache.putIfAbsent(key, FAILED_EXPRESSION);
            if (metricsBridge != null) metricsBridge.recordTapError(def.getTapId());
            return null;
        }
    }

    /**
     * Including the version gives an edited tap with the same id its own cache entry.
     */
    private static String cacheKey(TapDefinition def) {
        return def.getTapId() + ":" + def.getVersion();
    }

    private String truncate(String value) {
        // Values longer than 1024 characters keep only the first 1024, so a 3000-character body
        // shrinks to 1024.
        return value.length() > 1024 ? value.substring(0, 1024) : value;
    }

    /**
     * Highest version among the loaded definitions, or 0 when none are loaded.
     */
    public int getTapVersion() {
        int max = 0;
        for (List<TapDefinition> defs : tapsByProcessor.get().values()) {
            for (TapDefinition d : defs) {
                if (d.getVersion() > max) max = d.getVersion();
            }
        }
        return max;
    }

    /**
     * Counts only the stored definitions, which are enabled and have a processor id.
     */
    public int getTapCount() {
        int count = 0;
        for (List<TapDefinition> defs : tapsByProcessor.get().values()) {
            count += defs.size();
        }
        return count;
    }

    public void shutdown() {
        // shutdownNow also interrupts evaluations still running.
        evalExecutor.shutdownNow();
    }
}
