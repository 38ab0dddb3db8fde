/*
 * Asks the device for the size and timestamp of a file and parses a single response tagged 0xCF.
 * The size is a little-endian 32-bit value at offset 2, and a 48-bit timestamp at offset 6 is
 * converted to milliseconds by ByteUtils. NACK codes 1 and 2 become distinct errors, other NACK
 * codes become ERROR_UNKNOWN, and any other reply is a protocol failure. Each outcome sets a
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

public class GetFileInfo
        extends SmartPadCommand
{

    /**
     * The payload starts after the tag and length bytes, so the size occupies bytes 2 to 5 and the
     * timestamp bytes 6 to 11.
     */
    private static final int FILE_SIZE_POSITION = 2;
    private static final int FILE_DATE_TIME_POSITION = 6;
    private Callback callback;


    protected String getUID()
    {
        return getClass().getName();
    }

    public GetFileInfo(Callback callback)
    {
        super(callback);

        this.callback = callback;
    }

    @Override
    public byte[] getCommandBytes(int sequence)
    {
        CommandLogger.logCommand(getClass().getSimpleName(), Protocol.COMMAND_GET_FILE_INFO);
        return Protocol.COMMAND_GET_FILE_INFO;
    }

    @Override
    public void onResponse(byte[] responseData)
    {
        byte tag = ResponseParser.getResponseTag(responseData);
        int length = ResponseParser.getResponseLength(responseData);

        // A length of 10 corresponds to 4 size bytes plus 6 timestamp bytes. Any other length with
        // tag 0xCF falls through to the NACK check and then to the protocol failure branch.
        if ((tag == (byte)0xCF) && (length == (byte)0x0A))
        {
            // Copies bytes 2 to 5 into their own array, then decodes them as little-endian from
            // offset 0 of that copy.
            int fileSize = ByteUtils.bytesToUINT32LE(ResponseParser.getResponseData(responseData, FILE_SIZE_POSITION, 4), 0);
            long date = ByteUtils.uxTimestamp48ToDateInMilis(responseData, FILE_DATE_TIME_POSITION);

            CommandLogger.logResponse(getClass().getSimpleName(), responseData, true, "FileSize = " + fileSize + " | Timestamp = " + date);

            // The state is set before the callback so that the callback sees the command as
            // already complete.
            setState(STATE_COMPLETE_SUCCESS);
            callback.onFileInfoReceived(fileSize, date);
        }
        else if (ResponseParser.isNACK(responseData))
        {
            String errorMessage = "";
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            byte errorCode = ResponseParser.getNACKErrorCode(responseData);
            // Code 1 means the device holds no files, which callers can tell apart from a wrong
            // operating mode (code 2).
            switch (errorCode)
            {
                case 1:
                    errorMessage += "ERROR_GENERAL – there are currently no files in the peripheral’s memory";
                    error = SmartPadError.ERROR_NO_FILES_IN_MEMORY;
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
        // Only the state changes on a send failure; no callback error is raised.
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
        /**
         * length receives the file size, and timestamp receives milliseconds decoded from the
         * 48-bit device value.
         */
        void onFileInfoReceived(int length, long timestamp);
    }
}
