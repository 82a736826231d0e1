/*
 * Captures, as strings fixed at construction, a throwable's message, class name, ErrorClassifier
 * category and full printed stack trace. When the throwable has a cause, it also keeps the root
 * cause's class and message. Callers build one only through fromThrowable.
 */
package com.zennorex.common.model;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Immutable value object that extracts fields from a Throwable.
 * Zero Camel dependencies.
 */
public final class ErrorInfo {

    private final String errorMessage;
    private final String errorStackTrace;
    private final String errorType;
    private final String errorCategory;
    private final String rootCauseType;
    private final String rootCauseMessage;

    private ErrorInfo(String errorMessage, String errorStackTrace, String errorType,
                      String errorCategory, String rootCauseType, String rootCauseMessage) {
        this.errorMessage = errorMessage;
        this.errorStackTrace = errorStackTrace;
        this.errorType = errorType;
        this.errorCategory = errorCategory;
        this.rootCauseType = rootCauseType;
        this.rootCauseMessage = rootCauseMessage;
    }

    /**
     * Build an ErrorInfo from a Throwable. Returns an empty ErrorInfo if t is null.
     */
    public static ErrorInfo fromThrowable(Throwable t) {
        if (t == null) {
            // Every getter then returns null.
            return new ErrorInfo(null, null, null, null, null, null);
        }

        String message = t.getMessage();
        String type = t.getClass().getName();
        // Stored as the enum constant's name, for example TIMEOUT.
        String category = ErrorClassifier.classify(t).name();

        StringWriter sw = new StringWriter();
        // printStackTrace writes the whole trace, including a Caused by section for each cause, so
        // this string can be long.
        t.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();

        String rootType = null;
        String rootMessage = null;
        Throwable root = ErrorClassifier.getRootCause(t);
        // getRootCause returns t itself when t has no cause, so both root fields stay null in that
        // case instead of repeating the top-level values.
        if (root != t) {
            rootType = root.getClass().getName();
            rootMessage = root.getMessage();
        }

        return new ErrorInfo(message, stackTrace, type, category, rootType, rootMessage);
    }

    public String getErrorMessage() { return errorMessage; }
    public String getErrorStackTrace() { return errorStackTrace; }
    public String getErrorType() { return errorType; }
    public String getErrorCategory() { return errorCategory; }
    public String getRootCauseType() { return rootCauseType; }
    public String getRootCauseMessage() { return rootCauseMessage; }
}
