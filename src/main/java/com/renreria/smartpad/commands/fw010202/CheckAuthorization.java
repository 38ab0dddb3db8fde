/*
 * Asks the peripheral whether a six-byte central identifier is already authorized and reports the
 * outcome through its callback. Unlike Authorize, this command validates the id in the
 * constructor, so an invalid id throws IllegalArgumentException before the command exists and
 * getCommandBytes needs no check. Any ACK means success. A NACK code is mapped to a specific
 * SmartPadError, and any other reply ends as ERROR_UNKNOWN. The state moves to STATE_SENT on send
 * and to a completed state before each callback.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class CheckAuthorization extends SmartPadCommand{

    private CheckAuthorization.Callback callback;
    private byte[] centralId;

    public CheckAuthorization(byte[] centralId, Callback callback) {
        super(callback);

        // Checking here keeps centralId non-null with exactly 6 bytes for the life of the command,
        // since no setter replaces it.
        if(centralId == null || centralId.length != 6) {
            throw new IllegalArgumentException("Invalid central id! It must be a 6-bytes array!");
        }
        this.centralId = centralId;
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int seq) {
        // The id bytes land at indices 2 to 7 of the array built for this command code.
        byte[] bytes = createDataArray((byte) -26, 6);
        System.arraycopy(centralId, 0, bytes, 2, centralId.length);
        CommandLogger.logCommand(getClass().getSimpleName(), bytes);
        return bytes;
    }

    @Override
    public void onResponse(byte[] bytes) {
        // Success is any reply that ResponseParser.isACK accepts, not an exact match against one
        // fixed response array.
        if(ResponseParser.isACK(bytes)) {
            CommandLogger.logResponse(getClass().getSimpleName(), bytes, true, "ACK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onAuthorizationSuccess();
        } else if(ResponseParser.isNACK(bytes)) {
            // STATE_COMPLETE_FAILED is set before the error code is inspected, so every NACK ends the command.
            setState(STATE_COMPLETE_FAILED);
            String reason = "";
            // Each known code reports its own error from inside the switch; an unknown code is
            // reported as ERROR_UNKNOWN.
            switch (ResponseParser.getNACKErrorCode(bytes)) {
                case 0x01:
                    reason = reason + "ERROR_GENERAL – the central can’t be authenticated - " +
                            "the last authorized central identifier doesn’t match the currently provided one";
                    callback.onError(SmartPadError.ERROR_CENTRAL_IS_NOT_RECOGNIZED);
                    break;
                case 0x02:
                    reason = reason + "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    callback.onError(SmartPadError.ERROR_INVALID_STATE);
                    break;
                case 0x06:
                    reason = reason + "ERROR_UC_IN_PROGRESS – the central is recognized by the peripheral, " +
                            "but the peripheral temporally does not authorize the central, because user confirmation " +
                            "is currently in progress";
                    callback.onError(SmartPadError.ERROR_DEVICE_IN_USER_CONFIRMATION);
                    break;
                case 0x07:
                    reason = reason + "ERROR_NOT_AUTH_FOR_DSR – the peripheral is in DataSessionReady mode, " +
                            "but doesn’t recognize the central";
                    callback.onError(SmartPadError.ERROR_NOT_AUTH_FOR_DATA_SESSION);
                    break;
                default:
                    reason = "Unimplemented Error Code";
                    callback.onError(SmartPadError.ERROR_UNKNOWN);
            }
            // In this branch the log entry follows the callback, the reverse of the other
            // branches, so output produced inside the callback appears before this NACK entry.
            CommandLogger.logResponse(getClass().getSimpleName(), bytes, false, "NACK " + reason);
        } else {
            // A reply that is neither ACK nor NACK is logged as an error and treated as a failure
            // with ERROR_UNKNOWN.
            CommandLogger.logError(getClass().getSimpleName(), bytes, "Error");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    /**
     * A send failure only marks the command failed; no callback method is called here.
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

    /**
     * onError, inherited from Command.Callback, receives every failure that onResponse reports.
     */
    public interface Callback extends Command.Callback {
        /**
         * Invoked when the authorization succeeded.
         */
        void onAuthorizationSuccess();
    }
}
