/*
 * Contract for carrying out one command from the server, given its type, JSON payload and command
 * id.
 */
package com.zennorex.core.command;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Handles server-to-agent commands (config-update, deep-trace, route-control, replay).
 */
public interface CommandHandler {
    CommandResult handleCommand(String type, JsonNode payload, String commandId);
}
