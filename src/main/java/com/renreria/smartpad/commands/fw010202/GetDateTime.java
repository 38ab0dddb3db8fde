/*
 * Sends a fixed request for the device clock and passes the reply on to the caller as a
 * millisecond timestamp. The framework takes the packet from getCommandBytes and reports the send
 * through onCommandSent or onCommandSendFailed. It then feeds each reply to onResponse, which
 * sorts it into one of three cases: a reply tagged 0xBD with length 6, a NACK, or anything else.
 * Every case ends the command, and the state is set before the callback hears the result.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

import java.sql.Date;

/**
 * Requests the device clock and reports it as milliseconds; the state moves to STATE_SENT once the
 * command is sent, STATE_COMPLETE_SUCCESS on a valid reply and STATE_COMPLETE_FAILED on any failure.
 */
public class GetDateTime extends SmartPadCommand {

    /**
     * This is the same object given to the base class, kept here with the narrower type so that
     * onDateTimeReceived can be called.
     */
    private GetDateTime.Callback callback;

    public interface Callback extends Command.Callback {

        void onDateTimeReceived(long deviceTimestamp);
    }

    public GetDateTime(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        // Returns the fully qualified class name, so every GetDateTime instance reports the same
        // UID.
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        // Returns the shared Protocol array itself, not a copy; packetIndex is ignored because the
        // request is a single packet.
        byte[] commandBytes = Protocol.COMMAND_GET_DATE_TIME;
        CommandLogger.logCommand(this.getClass().getSimpleName(), commandBytes);
        return commandBytes;
    }

    @Override
    public void onResponse(byte[] bytes) {
        if (ResponseParser.getResponseTag(bytes) == (byte) 0xBD && ResponseParser.getResponseLength(bytes) == 6) {
            // ByteUtils reads the milliseconds starting at offset 2, just past the two header
            // bytes; java.sql.Date only formats the value readably for the log.
            long timestamp = ByteUtils.getMilliseconds(bytes, 2);
            Date deviceDate = new Date(timestamp);
            CommandLogger.logResponse(this.getClass().getSimpleName(), bytes, true, "Timestamp = " + timestamp + " | Date = " + deviceDate);
            // The state is set before the callback, so code that reacts to the callback already
            // sees the command as complete.
            setState(STATE_COMPLETE_SUCCESS);
            callback.onDateTimeReceived(timestamp);

        } else if (ResponseParser.isNACK(bytes)) {
            SmartPadError errorCode = SmartPadError.ERROR_UNKNOWN;
            String errorMessage = "";

            int nackCode = ResponseParser.getNACKErrorCode(bytes);
            // Only NACK code 2 has its own error; every other code keeps ERROR_UNKNOWN and is
            // logged as unimplemented.
            switch (nackCode) {

                case 2:
                    errorCode = SmartPadError.ERROR_INVALID_STATE;
                    errorMessage += "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    break;

                default:
                    errorMessage += "Unimplemented Error Code";
                    break;
            }

            CommandLogger.logResponse(this.getClass().getSimpleName(), bytes, false, "NACK " + errorMessage);
            setState(STATE_COMPLETE_FAILED);
            callback.onError(errorCode);

        } else {
            CommandLogger.logError(this.getClass().getSimpleName(), bytes, "Error Protocol Failure");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        // A send failure is recorded in the state only; the callback is not called.
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        setState(STATE_SENT);
    }
}
