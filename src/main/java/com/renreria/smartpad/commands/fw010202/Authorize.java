/*
 * Sends a six-byte central identifier to the peripheral, waits for the user to confirm on the
 * device, and turns the reply into a callback. The constructor stores the id and callback and
 * raises the discard timeout. getCommandBytes validates the id at send time, because setCentralId
 * can replace it after construction. onCommandSent moves the state to STATE_SENT. onResponse sets
 * a completed state and then notifies the callback, while a failed send only logs and sets
 * STATE_COMPLETE_FAILED without calling the callback.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

/**
 * Requests user confirmation on the peripheral and sends the Central Id of the application.
 */

public class Authorize extends SmartPadCommand {

    /* The authorization process may last a long time, since the user must interact with the device,
     * so the discard timeout is set to 40 seconds. */
    private final static int DEFAULT_AUTHORIZATION_TIMEOUT = 40 * 1000;

    private byte[] centralId;
    private Callback callback;

    public Authorize(byte[] centralId, Authorize.Callback callback) {
        super(callback);
        this.callback = callback;
        this.centralId = centralId;
        setDiscardTimeout(DEFAULT_AUTHORIZATION_TIMEOUT);
    }

    /**
     * Replaces the id sent by later getCommandBytes calls; it is not validated until then.
     */
    public void setCentralId(byte[] centralId) {
        this.centralId = centralId;
    }

    @Override
    protected String getUID() {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int seq) {
        // The id is checked here rather than in the constructor, so a null or wrong-length value
        // from the constructor or setCentralId only fails when the bytes are requested; for
        // example, a 5-byte id throws IllegalArgumentException at that point.
        if(centralId == null || centralId.length != 6) {
            throw new IllegalArgumentException("Invalid app id! Must be array of 6 bytes!!!");
        }
        // The six id bytes are written from index 2 onward of the array built for this command
        // code, so they occupy indices 2 to 7.
        byte[] bytes = createDataArray((byte) -25, 6);
        System.arraycopy(centralId, 0, bytes, 2, centralId.length);
        CommandLogger.logCommand(getClass().getSimpleName(), bytes);
        return bytes;
    }

    @Override
    public void onResponse(byte[] bytes) {
        // Replies are tested in a fixed order: the exact confirmation-acknowledged reply, then the
        // exact timed-out reply, then any NACK, and finally anything else, which is logged as a
        // protocol failure and reported as ERROR_UNKNOWN.
        if (ResponseParser.equals(bytes, Protocol.RESPONSE_USER_CONFIRMATION_ACKNOWLEDGED)) {
            CommandLogger.logResponse(getClass().getSimpleName(), bytes, true, "USER_CONFIRMATION_ACKNOWLEDGED");
            // STATE_COMPLETE_SUCCESS is set before the callback, so the callback already sees the command as
            // finished.
            setState(STATE_COMPLETE_SUCCESS);
            callback.onUserConfirmationAcknowledged();
        } else if (ResponseParser.equals(bytes, Protocol.RESPONSE_USER_CONFIRMATION_TIMED_OUT)) {
            // A confirmation timeout is reported through onError with its own error value, not
            // through a separate callback method.
            CommandLogger.logResponse(getClass().getSimpleName(), bytes, false, "USER_CONFIRMATION_TIMED_OUT");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_USER_CONFIRMATION_TIMEOUT);
        } else if (ResponseParser.isNACK(bytes)) {
            // ERROR_UNKNOWN stays the default, so a NACK code other than 0x01 or 0x02 still
            // reaches the callback as a failure.
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            String reason = "";
            switch (ResponseParser.getNACKErrorCode(bytes)) {
                case 0x01:
                    error = SmartPadError.ERROR_DEVICE_NOT_IN_USER_CONFIRMATION;
                    reason = reason + "ERROR_GENERAL – the command can’t be processed because no user confirmation request is in progress";
                    break;
                case 0x02:
                    error = SmartPadError.ERROR_INVALID_STATE;
                    reason = reason + "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    break;
                default:
                    reason = "Unimplemented Error Code";
            }
            CommandLogger.logResponse(getClass().getSimpleName(), bytes, false, "NACK " + reason);
            setState(STATE_COMPLETE_FAILED);
            callback.onError(error);
        } else {
            CommandLogger.logError(getClass().getSimpleName(), bytes, "Error Protocol Failure");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    /**
     * A failed send ends the command as failed but, unlike onResponse, does not call the callback
     * here.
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
         * Invoked when a user confirmation is acknowledged.
         */
        void onUserConfirmationAcknowledged();
    }
}
