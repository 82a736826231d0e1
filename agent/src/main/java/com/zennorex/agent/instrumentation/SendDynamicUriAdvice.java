package com.zennorex.agent.instrumentation;

import com.zennorex.shaded.bytebuddy.asm.Advice;

import java.util.concurrent.ConcurrentHashMap;

/**
 * ByteBuddy advice for SendDynamicAware implementations.
 * Captures the resolved URI of dynamic ToD endpoints, keyed by exchange ID.
 */
public class SendDynamicUriAdvice {

    /**
     * Keyed by exchange ID. A later call for the same exchange overwrites the earlier URI.
     */
    public static final ConcurrentHashMap<String, String> CAPTURED_URIS =
            new ConcurrentHashMap<>();

    @Advice.OnMethodEnter
    public static void onPrepare(
            @Advice.Argument(0) Object exchange,
            @Advice.Argument(1) String uri) {
        try {
            String exchangeId = (String) exchange.getClass()
                    .getMethod("getExchangeId").invoke(exchange);
            // ConcurrentHashMap rejects null keys and values. A null ID or URI throws here and is
            // swallowed, so nothing is stored.
            CAPTURED_URIS.put(exchangeId, uri);
        } catch (Exception e) {
            // Best-effort capture -- don't disrupt exchange processing
        }
    }
}
