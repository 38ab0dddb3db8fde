/*
 * Asks the device for the size and timestamp of a stored file and reports both through the
 * callback. The framework sends the fixed request from getCommandBytes. onResponse then treats a
 * reply tagged 0xCF with length 10 as success, a NACK as a mapped failure, and anything else as
 * ERROR_UNKNOWN. In every branch the state is updated before the callback runs.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class GetFileInfo extends SmartPadCommand {

    /**
     * Returns the fully qualified class name, which every instance shares.
     */
    protected String getUID() {
        return getClass().getName();
    }

    /**
     * Offset of the 4-byte file size, just after the two header bytes.
     */
    private static final int FILE_SIZE_POSITION = 2;
    /**
     * Offset of the timestamp, directly after the four size bytes (2 + 4 = 6).
     */
    private static final int FILE_DATE_TIME_POSITION = 6;

    public interface Callback extends Command.Callback {
        void onFileInfoReceived(int fileSizeBytes, long fileTimestamp);
    }

    private Callback callback;

    public GetFileInfo(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        byte[] commandBytes = Protocol.COMMAND_GET_FILE_INFO;
        CommandLogger.logCommand(this.getClass().getSimpleName(), commandBytes);
        return commandBytes;
    }

    @Override
    public void onResponse(byte[] responseData) {
        if (ResponseParser.getResponseTag(responseData) == (byte) 0xCF && ResponseParser.getResponseLength(responseData) == 10) {
            // Copies the four size bytes into a new array, so bytesToUINT32LE reads them from
            // index 0 of that copy.
            byte[] fileSizeValue = ResponseParser.getResponseData(responseData, FILE_SIZE_POSITION, 4);
            int fileSize = ByteUtils.bytesToUINT32LE(fileSizeValue, 0);
            // Unlike the size, the timestamp is read in place from the whole packet at offset 6.
            long fileTimestamp = ByteUtils.getMilliseconds(responseData, FILE_DATE_TIME_POSITION);
            CommandLogger.logResponse(this.getClass().getSimpleName(), responseData, true, " FileSize = " + fileSize + " | Timestamp = " + fileTimestamp);
            setState(STATE_COMPLETE_SUCCESS);
            callback.onFileInfoReceived(fileSize, fileTimestamp);

        } else if (ResponseParser.isNACK(responseData)) {

            SmartPadError errorCode = SmartPadError.ERROR_UNKNOWN;
            String errorMessage = "";

            int nackCode = ResponseParser.getNACKErrorCode(responseData);
            switch (nackCode) {

                // Code 1 means the device currently holds no files, so it maps to
                // ERROR_NO_FILES_IN_MEMORY.
                case 1:
                    errorCode = SmartPadError.ERROR_NO_FILES_IN_MEMORY;
                    errorMessage += "ERROR_GENERAL \u2013 there are currently no files in the peripheral\u2019s memory";
                    break;

                case 2:
                    errorCode = SmartPadError.ERROR_INVALID_STATE;
                    errorMessage += "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    break;

                default:
                    errorMessage += "Unimplemented Error Code";
                    break;
            }

            CommandLogger.logResponse(this.getClass().getSimpleName(), responseData, false, "NACK " + errorMessage);
            setState(STATE_COMPLETE_FAILED);
            callback.onError(errorCode);

        } else {
            CommandLogger.logError(this.getClass().getSimpleName(), responseData, "Error Protocol Failure");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        // A send failure changes only the state; no callback is made.
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        setState(STATE_SENT);
    }
}
