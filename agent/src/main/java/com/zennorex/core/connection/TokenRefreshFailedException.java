package com.zennorex.core.connection;

/**
 * Thrown when a token refresh fails with invalid or expired refresh credentials.
 * The caller should fall back to full re-registration.
 */
public class TokenRefreshFailedException extends RuntimeException {
    /**
     * Unchecked. SseClient catches it around refreshToken and re-registers instead.
     */
    public TokenRefreshFailedException(String message) {
        super(message);
    }
}
