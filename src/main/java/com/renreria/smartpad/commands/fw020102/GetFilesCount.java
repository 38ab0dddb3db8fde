/*
 * Requests the number of files stored on the device and reads a single response. A reply tagged
 * 0xC2 with a 2-byte payload is decoded as an unsigned little-endian 16-bit count and passed to
 * the callback. A NACK with code 2 maps to ERROR_INVALID_STATE, other NACK codes map to
 * ERROR_UNKNOWN, and any other reply is a protocol failure. Every branch sets a completion state
 * first.
 */
package com.renreria.smartpad.commands.fw020102;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class GetFilesCount
        extends SmartPadCommand
{

    /**
     * The count begins right after the tag byte and the length byte.
     */
    private static final int DATA_POSITION = 2;

    private Callback callback;

    public GetFilesCount(Callback callback)
    {
        super(callback);

        this.callback = callback;
    }


    protected String getUID()
    {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int sequence)
    {
        CommandLogger.logCommand(getClass().getSimpleName(), Protocol.COMMAND_GET_FILES_COUNT);
        return Protocol.COMMAND_GET_FILES_COUNT;
    }

    @Override
    public void onResponse(byte[] responseData)
    {
        byte tag = ResponseParser.getResponseTag(responseData);
        int length = ResponseParser.getResponseLength(responseData);

        // The tag and an exact 2-byte length must both match. A 0xC2 reply with any other length
        // is not accepted and ends in the NACK or failure branch.
        if ((tag == (byte) 0xC2) && (length == (byte) 0x02))
        {
            // Unsigned little-endian, so the count ranges from 0 to 65535. For example, bytes 0x05
            // 0x01 give 0x0105, which is 261.
            int filesCount = ByteUtils.bytesToUShortLE(responseData, DATA_POSITION);

            CommandLogger.logResponse(getClass().getSimpleName(), responseData, true, "Files Count = " + filesCount);

            setState(STATE_COMPLETE_SUCCESS);
            callback.onFilesCountReceived(filesCount);

        }
        else if (ResponseParser.isNACK(responseData))
        {
            String errorMessage = "";
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            byte code = ResponseParser.getNACKErrorCode(responseData);
            // Only NACK code 2 is recognised; all other codes report ERROR_UNKNOWN.
            switch (code) {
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
        // A send failure marks the command failed without notifying the callback.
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
        void onFilesCountReceived(int filesCount);
    }

}
