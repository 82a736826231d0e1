/*
 * Maps a throwable to one coarse category by testing the class name of each exception in its cause
 * chain against fixed name fragments. classify runs classifySingle on every link and keeps the
 * last result that is not UNKNOWN, so a match nearer the root overrides one nearer the top.
 * getRootCause follows the same links without classifying them.
 */
package com.zennorex.common.model;

/**
 * Classifies exceptions using a fixed taxonomy based on fully-qualified class name matching.
 * Walks the cause chain (up to 50 levels) and keeps the deepest match.
 * Zero Camel dependencies.
 */
public final class ErrorClassifier {

    /**
     * Caps both walks, so a cause cycle that loops back to an earlier link ends after 50 steps
     * instead of running forever.
     */
    private static final int MAX_CAUSE_DEPTH = 50;

    public enum Category {
        TIMEOUT, CONNECTION, VALIDATION, SECURITY, RESOURCE, UNKNOWN
    }

    private ErrorClassifier() {}

    /**
     * Classify a throwable by walking its cause chain.
     * Returns the deepest classification found (UNKNOWN only if nothing matches).
     */
    public static Category classify(Throwable t) {
        if (t == null) return Category.UNKNOWN;
        Category deepest = Category.UNKNOWN;
        Throwable current = t;
        // Example: an IllegalArgumentException caused by a ConnectException gives VALIDATION at
        // depth 0 and then CONNECTION at depth 1, so CONNECTION is returned.
        for (int depth = 0; current != null && depth < MAX_CAUSE_DEPTH; depth++) {
            Category cat = classifySingle(current.getClass().getName());
            if (cat != Category.UNKNOWN) {
                deepest = cat;
            }
            // Stops when a throwable names itself as its cause, which would otherwise repeat the
            // same class until the cap.
            if (current.getCause() == current) break;
            current = current.getCause();
        }
        return deepest;
    }

    /**
     * Walk to the deepest non-null cause (max 50 levels).
     */
    public static Throwable getRootCause(Throwable t) {
        if (t == null) return null;
        Throwable current = t;
        Throwable cause = current.getCause();
        // If the cap is reached, the result is the link reached after 50 steps rather than the
        // real end of the chain.
        for (int depth = 0; cause != null && cause != current && depth < MAX_CAUSE_DEPTH; depth++) {
            current = cause;
            cause = current.getCause();
            // A longer cycle that leads back to t stops here and returns the link whose cause is
            // t; cycles that skip t run until the cap.
            if (cause == t) break;
        }
        return current;
    }

    /**
     * Groups are tested top to bottom and the first hit wins, so a name that matches fragments
     * from two groups gets the earlier category. endsWith checks only the end of the fully
     * qualified name, while contains matches the fragment anywhere in it, including before a $ in
     * a nested class name.
     */
    private static Category classifySingle(String className) {
        // TIMEOUT
        if (className.endsWith("TimeoutException")
                || className.endsWith("TimedOutException")) {
            return Category.TIMEOUT;
        }

        // CONNECTION
        if (className.endsWith("ConnectException")
                || className.endsWith("UnknownHostException")
                || className.endsWith("NoRouteToHostException")
                || className.contains("ConnectionException")
                || className.contains("ConnectionRefused")) {
            return Category.CONNECTION;
        }

        // VALIDATION
        if (className.endsWith("IllegalArgumentException")
                || className.contains("ValidationException")
                || className.contains("ParseException")
                || className.endsWith("NumberFormatException")) {
            return Category.VALIDATION;
        }

        // SECURITY
        if (className.contains("AccessDenied")
                || className.endsWith("SecurityException")
                || className.contains("AuthenticationException")
                || className.contains("AuthorizationException")
                || className.contains("Unauthorized")) {
            return Category.SECURITY;
        }

        // RESOURCE
        if (className.endsWith("OutOfMemoryError")
                || className.endsWith("StackOverflowError")
                || className.endsWith("FileNotFoundException")
                || className.endsWith("NoSuchFileException")
                || className.contains("DiskQuotaExceededException")
                || className.contains("SQLException")) {
            return Category.RESOURCE;
        }

        return Category.UNKNOWN;
    }
}
