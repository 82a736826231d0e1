package com.zennorex.core.collector;

import com.zennorex.core.ZennorexAgentConfig;
import com.zennorex.shaded.slf4j.Logger;
import com.zennorex.shaded.slf4j.LoggerFactory;

import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Message;

/**
 * Captures exchange payloads (body, headers, properties) respecting
 * the configured payload capture mode and maximum size.
 */
public class PayloadCapture {

    private static final Logger LOG = LoggerFactory.getLogger(PayloadCapture.class);

    private final ZennorexAgentConfig config;

    public PayloadCapture(ZennorexAgentConfig config) {
        this.config = config;
    }

    /**
     * Captures the body of the current message from the exchange as a String,
     * converted via {@code message.getBody(String.class)} and truncated to the
     * configured maximum size.
     *
     * @param exchange the Camel exchange
     * @return the body as a String, null if body is null, a type-reference
     *         string if conversion yields null, or an error marker on failure
     */
    public String captureBody(Exchange exchange) {
        try {
            Message message = exchange.getMessage();
            Object body = message.getBody();
            // A null body yields null, distinct from the marker used when conversion fails.
            if (body == null) {
                return null;
            }
            String bodyStr = message.getBody(String.class);
            if (bodyStr == null) {
                // Identity fallback, e.g. a hashCode of 255 gives "SomeType@ff".
                return body.getClass().getName() + "@" + Integer.toHexString(body.hashCode());
            }
            // Replace stream-backed bodies with the captured string so downstream
            // processors don't read an already consumed stream.
            if (body instanceof InputStream || body instanceof Reader) {
                // Replaced with the full string before truncation, so downstream sees the whole
                // body.
                message.setBody(bodyStr);
            }
            int maxSize = config.getPayloadMaxSize();
            // Counted in chars: with max 4, "abcd" is kept whole and "abcdef" becomes
            // "abcd...[truncated]". A negative max makes substring throw, which ends in the error
            // marker.
            if (bodyStr.length() <= maxSize) {
                return bodyStr;
            }
            return bodyStr.substring(0, maxSize) + "...[truncated]";
        } catch (Exception e) {
            LOG.trace("Failed to capture body", e);
            // Exceptions become a marker string instead of propagating into the route.
            return "[capture-error: " + e.getMessage() + "]";
        }
    }

    /**
     * Captures headers from the exchange message, masking sensitive keys.
     *
     * @param exchange the Camel exchange
     * @return a map of header key to value, with sensitive values masked
     */
    public Map<String, String> captureHeaders(Exchange exchange) {
        SensitiveKeyMatcher matcher = config.getSensitiveKeyMatcher();
        try {
            Map<String, Object> headers = exchange.getMessage().getHeaders();
            // Sized to avoid rehashing at the default load factor, e.g. 6 headers: 6 / 0.75 = 8,
            // plus 1 gives 9.
            Map<String, String> result = new HashMap<>((int) (headers.size() / 0.75f) + 1);
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                String key = entry.getKey();
                if (matcher.matches(key)) {
                    // The key is kept with a masked value, so its presence still shows.
                    result.put(key, "***MASKED***");
                } else {
                    Object value = entry.getValue();
                    // Null header values are kept as null entries.
                    result.put(key, value != null ? value.toString() : null);
                }
            }
            return result;
        } catch (Exception e) {
            LOG.trace("Failed to capture headers", e);
            // Headers fall back to an empty map on error, while properties fall back to null.
            return new HashMap<>();
        }
    }

    /**
     * Captures exchange properties, masking sensitive keys.
     *
     * @param exchange the Camel exchange
     * @return a map of property key to value, or null if there are no properties or on error
     */
    public Map<String, String> captureProperties(Exchange exchange) {
        SensitiveKeyMatcher matcher = config.getSensitiveKeyMatcher();
        try {
            Map<String, Object> properties = exchange.getProperties();
            if (properties.isEmpty()) {
                // No properties gives null, not an empty map.
                return null;
            }
            Map<String, String> result = new HashMap<>((int) (properties.size() / 0.75f) + 1);
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                String key = entry.getKey();
                if (matcher.matches(key)) {
                    result.put(key, "***MASKED***");
                } else {
                    Object value = entry.getValue();
                    result.put(key, value != null ? value.toString() : null);
                }
            }
            return result;
        } catch (Exception e) {
            LOG.trace("Failed to capture properties", e);
            return null;
        }
    }

    /**
     * Returns true if input payloads should be captured based on the configured
     * payload capture mode (INPUT or BOTH).
     */
    public boolean shouldCaptureInput() {
        ZennorexAgentConfig.PayloadCaptureMode mode = config.getPayloadCapture();
        // Any other mode returns false.
        return mode == ZennorexAgentConfig.PayloadCaptureMode.INPUT
                || mode == ZennorexAgentConfig.PayloadCaptureMode.BOTH;
    }

    /**
     * Returns true if output payloads should be captured based on the configured
     * payload capture mode (OUTPUT or BOTH).
     */
    public boolean shouldCaptureOutput() {
        ZennorexAgentConfig.PayloadCaptureMode mode = config.getPayloadCapture();
        return mode == ZennorexAgentConfig.PayloadCaptureMode.OUTPUT
                || mode == ZennorexAgentConfig.PayloadCaptureMode.BOTH;
    }
}
