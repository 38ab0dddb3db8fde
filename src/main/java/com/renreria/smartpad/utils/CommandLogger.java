/*
 * Writes the log lines for each stage of a command, from the bytes sent and the send result to the
 * response or error, all under the command-execution type. Each method builds one line and passes
 * it to Logger at a fixed level. Outgoing bytes are marked ">>" and incoming ones "<<", both shown
 * as hex.
 */
package com.renreria.smartpad.utils;

/**
 * Log lines for the life of a command: bytes sent, send result and the response.
 */
public final class CommandLogger {

    /**
     * Passing the class object makes Logger.format print "CommandLogger" as the source name,
     * rather than the name of an instance's class.
     */
    private static final Object SOURCE = CommandLogger.class;

    private CommandLogger() {
    }

    public static void logCommand(String command, byte[] bytes) {
        // With an empty message, the line still ends in the space that comes before the message.
        logCommand(command, bytes, "");
    }

    public static void logCommand(String command, byte[] bytes, String message) {
        Logger.d(SOURCE, Logger.LogType.COMMAND_EXECUTION, command + " >> " + Logger.bytesToHex(bytes) + " " + message);
    }

    public static void logSent(String command) {
        Logger.d(SOURCE, Logger.LogType.COMMAND_EXECUTION, command + " sent");
    }

    public static void logSendFailed(String command) {
        Logger.w(SOURCE, Logger.LogType.COMMAND_EXECUTION, command + " send failed");
    }

    public static void logResponse(String command, byte[] bytes, boolean success, String message) {
        String line = command + " << " + Logger.bytesToHex(bytes) + " " + message;
        // The send result picks the level: a failed response is logged as a warning and a
        // successful one at debug.
        if (success) {
            Logger.d(SOURCE, Logger.LogType.COMMAND_EXECUTION, line);
        } else {
            Logger.w(SOURCE, Logger.LogType.COMMAND_EXECUTION, line);
        }
    }

    public static void logError(String command, byte[] bytes, String message) {
        Logger.e(SOURCE, Logger.LogType.COMMAND_EXECUTION, command + " << " + Logger.bytesToHex(bytes) + " " + message);
    }
}
