package com.renreria.smartpad.commands.fw020102;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

/**
 * This is an implementation of the Delete Oldest File Command for FW 02.01.02 peripherals.
 *
 * This is to delete the oldest file stored in the peripheral’s memory.
 *
 * ~~~~
 * On success, the peripheral will provide an ACK response.
 * ~~~~
 *
 * On error the peripheral will provide one of the following negative acknowledgments:
 *
 *  NACK + ERROR_INVALID_STATE	the command has been used in an incorrect operational mode
 *  NACK + ERROR_GENERAL there are currently no files in the peripheral’s memory
 */
public class DeleteOldestFile extends SmartPadCommand {
    /**
     * Success is a plain ACK; a NACK with code 1 means there are no files stored.
     */
    public interface Callback extends Command.Callback {
        void onOldestFileDeleted();
    }

    private Callback callback;

    public DeleteOldestFile(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        CommandLogger.logCommand(getClass().getSimpleName(), Protocol.COMMAND_DELETE_OLDEST_FILE);
        // The shared protocol array is returned as is, so callers must not modify it.
        return Protocol.COMMAND_DELETE_OLDEST_FILE;
    }

    @Override
    public void onResponse(byte[] response) {
        if (ResponseParser.equals(response, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(getClass().getSimpleName(), response, true, "RESPONSE_ACKNOWLEDGED");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onOldestFileDeleted();
        } else if (ResponseParser.isNACK(response)) {
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            String errorString = "";

            // NACK code 1 is turned into ERROR_NO_FILES_IN_MEMORY, which a caller can tell apart
            // from a state error.
            switch (ResponseParser.getNACKErrorCode(response)) {
                case 1: {
                    errorString += "ERROR_GENERAL \u2013 there are currently no files in the peripheral\u2019s memory";
                    error = SmartPadError.ERROR_NO_FILES_IN_MEMORY;
                    break;
                }
                case 2: {
                    errorString += "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    error = SmartPadError.ERROR_INVALID_STATE;
                    break;
                }
                default: {
                    errorString = "Unimplemented Error Code";
                }
            }

            // Log
            CommandLogger.logResponse(getClass().getSimpleName(), response, false, "NACK " + errorString);

            // Done !
            setState(STATE_COMPLETE_FAILED);
            callback.onError(error);
        } else {
            CommandLogger.logError(getClass().getSimpleName(), response, "Error Protocol Failure");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(getClass().getSimpleName());
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(getClass().getSimpleName());
        setState(STATE_SENT);
    }
}
