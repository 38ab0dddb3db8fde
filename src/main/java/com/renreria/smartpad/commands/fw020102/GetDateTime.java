package com.renreria.smartpad.commands.fw020102;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

import java.sql.Date;

/**
 * This is an implementation of the Get Date/Time Command for FW 02.01.02 peripherals.
 *
 * The command requests the date and time from the peripheral.
 *
 * ~~~
 *  On success, the peripheral will provide the following response:
 *
 * Response tag 	0xBD 	-
 * Length 	0x06 	-
 * Date/Time 	<Date/Time> 	6 bytes
 * ~~~
 *  The date and time are represented as a 48 bit Unix Timestamp.
 *
 *  ~~~
 *  On error the peripheral will provide the following negative acknowledgment:
 *
 *  NACK + ERROR_INVALID_STATE the command has been used in an incorrect operational mode
 *  ~~~
 */
public class GetDateTime extends SmartPadCommand {
    /**
     * The timestamp is given in milliseconds since the Unix epoch.
     */
    public interface Callback extends Command.Callback {
        void onDateTimeReceived(long timestamp);
    }

    private Callback callback;

    public GetDateTime(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        CommandLogger.logCommand(getClass().getSimpleName(), Protocol.COMMAND_GET_DATE_TIME_FW020102);
        // The shared protocol array is returned as is, so callers must not modify it.
        return Protocol.COMMAND_GET_DATE_TIME_FW020102;
    }

    @Override
    public void onResponse(byte[] response) {
        // Success needs both the 0xBD tag and a length of 6; any other tag or length falls through
        // to the NACK and protocol-failure checks.
        if (ResponseParser.getResponseTag(response) == (byte) 0xBD && ResponseParser.getResponseLength(response) == 6) {
            // The six bytes at offset 2 hold a 48-bit Unix timestamp, converted here to
            // milliseconds.
            long timestamp = ByteUtils.uxTimestamp48ToDateInMilis(response, 2);

            // Log & Result
            Date deviceDate = new Date(timestamp);
            CommandLogger.logResponse(getClass().getSimpleName(), response, true, "Timestamp = " + timestamp + " | Date = " + deviceDate);
            setState(STATE_COMPLETE_SUCCESS);
            callback.onDateTimeReceived(timestamp);
        } else if (ResponseParser.isNACK(response)) {
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            String errorString = "";

            switch (ResponseParser.getNACKErrorCode(response)) {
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
            // Unlike the other commands, a malformed response here is reported as
            // ERROR_INVALID_STATE, not ERROR_UNKNOWN.
            callback.onError(SmartPadError.ERROR_INVALID_STATE);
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
