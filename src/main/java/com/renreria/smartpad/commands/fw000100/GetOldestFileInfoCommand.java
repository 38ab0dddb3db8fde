/*
 * Asks for the size and creation time of the oldest stored file and parses the 0xCF reply, which
 * has ten payload bytes: a 32-bit little-endian size followed by six date bytes. A valid reply
 * completes the command and hands the size and the time, in UTC milliseconds, to the callback. A
 * NACK with code 1 reports that memory holds no file, and anything else fails as unknown.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

/**
 * Reads the size (32-bit LE) and date (six date bytes) of the oldest stored file. NACK code 1 means there is no file.
 */
public class GetOldestFileInfoCommand extends SmartPadCommand {

    // ~ Private Fields ***************************************************************************************************************************

    private GetOldestFileInfoCommand.Callback callback;

    // ~ Constructors *****************************************************************************************************************************

    public GetOldestFileInfoCommand(final GetOldestFileInfoCommand.Callback callback) {
        super(callback);
        this.callback = callback;
    }

    // ~ Overrided Methods ************************************************************************************************************************

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.COMMAND_GET_FILE_INFO);
        return Protocol.COMMAND_GET_FILE_INFO;
    }

    @Override
    public void onResponse(final byte[] response) {
        // A length other than 10 is not a file info reply, even with the right tag.
        if (ResponseParser.getResponseTag(response) == (byte) 0xCF && ResponseParser.getResponseLength(response) == 10) {
            // Payload bytes 2..5. Example: 00 10 00 00 gives 0x1000 = 4096 bytes.
            int fileSize = ByteUtils.bytesToUINT32LE(response, 2);
            // Bytes 6..11 hold year minus 2000, month, day, hour, minute and second; ByteUtils
            // turns them into milliseconds since the epoch in UTC.
            long date = ByteUtils.getMilliseconds(response, 6);
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "FileSize = " + fileSize + " | Timestamp = " + date);
            setState(STATE_COMPLETE_SUCCESS);
            callback.onOldestFileInfo(fileSize, date);
        } else if (ResponseParser.isNACK(response)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, false, "NACK " + ResponseParser.getNACKErrorCode(response));
            setState(STATE_COMPLETE_FAILED);
            // Code 1 maps to no files in memory; every other code, including 2, becomes an unknown
            // error.
            callback.onError(ResponseParser.getNACKErrorCode(response) == 1 ? SmartPadError.ERROR_NO_FILES_IN_MEMORY : SmartPadError.ERROR_UNKNOWN);
        } else {
            CommandLogger.logError(this.getClass().getSimpleName(), response, "PROTOCOL FAILURE");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        // A failed send only changes the state; no error reaches the callback.
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        setState(STATE_SENT);
    }

    // ~ Interfaces *******************************************************************************************************************************

    public interface Callback extends Command.Callback {

        void onOldestFileInfo(int totalBytesCount, long date);
    }
}
