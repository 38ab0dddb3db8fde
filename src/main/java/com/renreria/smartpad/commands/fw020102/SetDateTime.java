/*
 * Sends a date and time to the device as a 48-bit timestamp built by ByteUtils from the
 * milliseconds given to the constructor. The device replies with a fixed ACK on success or a NACK
 * whose code maps to an error. Any other reply is a protocol failure. Each outcome sets a
 * completion state before the callback is invoked.
 */
package com.renreria.smartpad.commands.fw020102;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

import java.sql.Date;

public class SetDateTime extends SmartPadCommand {



    private Callback callback;
    /**
     * A millisecond value, held until getCommandBytes encodes it.
     */
    private long dateInMilis;

    public SetDateTime(long date, Callback callback)
    {
        super(callback);

        this.callback = callback;
        dateInMilis = date;
    }


    protected String getUID()
    {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int sequence)
    {
        // ByteUtils produces the 6-byte timestamp that follows the header.
        byte[] dateBytes = ByteUtils.gateDateUxTimestamp48(dateInMilis);
        // The frame is the tag, a length of 6, and the 6 timestamp bytes. If dateBytes were longer
        // than 6 bytes, the arraycopy below would throw.
        byte[] commandBytes = new byte[8];

        commandBytes[0] = Protocol.TAG_SET_DATE_TIME;
        commandBytes[1] = (byte) 0x06;

        System.arraycopy(dateBytes, 0, commandBytes, 2, dateBytes.length);
        // The bytes are decoded back only for the log line, so it shows the value as the device
        // will read it. java.sql.Date's toString prints only the calendar date.
        long decodedMillis = ByteUtils.uxTimestamp48ToDateInMilis(commandBytes, 2);
        Date date = new java.sql.Date(decodedMillis);
        CommandLogger.logCommand(getClass().getSimpleName(), commandBytes,"Set date to: " + dateInMilis + " = " + date);
        return commandBytes;
    }

    @Override
    public void onResponse(byte[] responseData)
    {
        // Success requires the reply to match the ACK bytes exactly, with no partial match
        // accepted.
        if (ResponseParser.equals(responseData, Protocol.RESPONSE_ACKNOWLEDGED))
        {
            CommandLogger.logResponse(getClass().getSimpleName(), responseData, true, "ACK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onDateTimeSet();
        }
        else if (ResponseParser.isNACK(responseData))
        {
            String errorMessage = "";
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            byte code = ResponseParser.getNACKErrorCode(responseData);
            // Code 1 means the device rejected the date itself, and code 2 means a wrong operating
            // mode.
            switch (code) {
                case 1:
                    errorMessage += "ERROR_GENERAL – the central has sent invalid date";
                    error = SmartPadError.ERROR_SENT_DATA_IS_NOT_VALID;
                    break;
                case 2:
                    errorMessage += "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    error = SmartPadError.ERROR_INVALID_STATE;
                    break;
                default:
                    errorMessage = "Unimplemented Error Code";
                    break;
            }
            CommandLogger.logResponse(getClass().getSimpleName(), responseData, false, "NACK " + errorMessage);

            setState(STATE_COMPLETE_FAILED);
            callback.onError(error);
        }
        else
        {
            CommandLogger.logError(getClass().getSimpleName(), responseData, "Error Protocol Failure");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed()
    {
        // A send failure sets the failed state without notifying the callback.
        CommandLogger.logSendFailed(getClass().getSimpleName());
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent()
    {

        CommandLogger.logSent(getClass().getSimpleName());
        setState(STATE_SENT);
    }

    public interface Callback
            extends Command.Callback
    {
        void onDateTimeSet();
    }
}
