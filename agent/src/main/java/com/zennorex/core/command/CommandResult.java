/*
 * Immutable value built only through the static factories, which fix the status to SUCCESS or
 * FAILURE; only successWithData sets data, and the other two leave it null.
 */
package com.zennorex.core.command;

/**
 * Outcome of a server command, sent back as its acknowledgement: status SUCCESS or FAILURE, a
 * message, and optional JSON data.
 */
public final class CommandResult {

    private final String status;
    private final String message;
    private final String data;

    private CommandResult(String status, String message, String data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public static CommandResult success(String message) {
        return new CommandResult("SUCCESS", message, null);
    }

    public static CommandResult successWithData(String message, String data) {
        return new CommandResult("SUCCESS", message, data);
    }

    public static CommandResult failure(String message) {
        return new CommandResult("FAILURE", message, null);
    }

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public String getData() { return data; }

    @Override
    public String toString() {
        // Data is left out, so the text holds only status and message, e.g. "FAILURE: unknown
        // route".
        return status + ": " + message;
    }
}
