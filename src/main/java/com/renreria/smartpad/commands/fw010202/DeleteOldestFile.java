/*
 * Asks the peripheral to delete its oldest stored file with a fixed, parameterless command and
 * reports the reply. An exact acknowledged response calls onOldestFileDeleted. A NACK is mapped by
 * code: 0x01 means the memory holds no files and 0x02 means an invalid operational state. Other
 * codes and unrecognized replies give ERROR_UNKNOWN. The completed state is set before the
 * callback in every branch.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class DeleteOldestFile extends SmartPadCommand{

    private Callback callback;

    public DeleteOldestFile(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int seq) {
        // seq is not used; the command bytes are the same on every send.
        CommandLogger.logCommand(getClass().getSimpleName(), Protocol.COMMAND_DELETE_OLDEST_FILE);
        return Protocol.COMMAND_DELETE_OLDEST_FILE;
    }

    @Override
    public void onResponse(byte[] bytes) {
        if(ResponseParser.equals(bytes, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(getClass().getSimpleName(), bytes, true,"RESPONSE_ACKNOWLEDGED");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onOldestFileDeleted();
        } else if(ResponseParser.isNACK(bytes)) {
            // Starts as ERROR_UNKNOWN so an unlisted NACK code still reports a failure through
            // onError.
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            String reason = "";
            switch(ResponseParser.getNACKErrorCode(bytes)) {
                case 0x01:
                    reason = reason + "ERROR_GENERAL – there are currently no files in the peripheral’s memory";
                    error = SmartPadError.ERROR_NO_FILES_IN_MEMORY;
                    break;
                case 0x02:
                    reason = reason + "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    error = SmartPadError.ERROR_INVALID_STATE;
                    break;
                default:
                    reason = "Unimplemented Error Code";
            }
            CommandLogger.logResponse(getClass().getSimpleName(), bytes, false, "NACK " + reason);
            setState(STATE_COMPLETE_FAILED);
            callback.onError(error);
        } else {
            // Any reply that matches neither the acknowledgement nor a NACK is logged as a
            // protocol error.
            CommandLogger.logError(getClass().getSimpleName(), bytes, "Error Protocol Failure");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    /**
     * Only the state changes on a failed send; no callback is called.
     */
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

    public interface Callback extends Command.Callback {
        /**
         * Invoked when the oldest file in memory is deleted.
         */
        void onOldestFileDeleted();
    }
}
