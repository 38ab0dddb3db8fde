/*
 * Sends the fixed memory-format command, which has no parameters and ignores the sequence number,
 * and reports the peripheral's reply. Only an exact match with the generic acknowledged response
 * counts as success. A NACK with code 0x02 maps to ERROR_INVALID_STATE, while any other NACK code
 * or unrecognized reply maps to ERROR_UNKNOWN. Each outcome sets the final state before calling
 * the callback.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class DeleteAllFiles extends SmartPadCommand{

    private Callback callback;

    public DeleteAllFiles(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int seq) {
        // The same Protocol array reference is logged and returned on every call, whatever seq is.
        CommandLogger.logCommand(getClass().getSimpleName(), Protocol.COMMAND_FORMAT_MEMORY);
        return Protocol.COMMAND_FORMAT_MEMORY;
    }

    @Override
    public void onResponse(byte[] bytes) {
        if(ResponseParser.equals(bytes, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(getClass().getSimpleName(), bytes, true,"ACK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onComplete();
        } else if(ResponseParser.isNACK(bytes)){
            String reason = "";
            // ERROR_UNKNOWN is the fallback for codes the switch does not list, so every NACK
            // still ends in onError.
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            switch(ResponseParser.getNACKErrorCode(bytes)) {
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
            // Any reply that is neither the exact acknowledgement nor a NACK counts as a protocol
            // failure.
            CommandLogger.logError(getClass().getSimpleName(), bytes, "Error Protocol Failure");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    /**
     * Marks the command failed without invoking the callback.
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
         * Invoked when command completed successfully.
         */
        void onComplete();
    }
}
