/*
 * Asks the device how many files it holds and reports the count. The fixed request comes from
 * getCommandBytes. onResponse treats a reply tagged 0xC2 with length 2 as success and turns a NACK
 * or any other reply into an error. In each branch the state is set before the callback runs.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class GetFilesCount extends SmartPadCommand {

    /**
     * Offset of the count, just past the two header bytes.
     */
    private static final int DATA_POSITION = 2;

    public interface Callback extends Command.Callback {

        void onFilesCountReceived(int count);
    }

    private Callback callback;

    /**
     * The callback goes to the base class and is also kept here with its narrower type, so that
     * onFilesCountReceived can be called.
     */
    public GetFilesCount(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        // Returns the shared array; packetIndex is ignored because one packet is enough.
        byte[] commandBytes = Protocol.COMMAND_GET_FILES_COUNT;
        CommandLogger.logCommand(this.getClass().getSimpleName(), commandBytes);
        return commandBytes;
    }

    @Override
    public void onResponse(byte[] responseData) {
        // The required length of 2 matches the two bytes that bytesToUShortLE reads starting at
        // DATA_POSITION, which are offsets 2 and 3.
        if (ResponseParser.getResponseTag(responseData) == (byte) 0xC2 && ResponseParser.getResponseLength(responseData) == 2) {
            int count = ByteUtils.bytesToUShortLE(responseData, DATA_POSITION);
            CommandLogger.logResponse(this.getClass().getSimpleName(), responseData, true, "Files Count = " + count);
            setState(STATE_COMPLETE_SUCCESS);
            callback.onFilesCountReceived(count);

        } else if (ResponseParser.isNACK(responseData)) {

            SmartPadError errorCode = SmartPadError.ERROR_UNKNOWN;
            String errorMessage = "";

            int nackCode = ResponseParser.getNACKErrorCode(responseData);
            // Only code 2 maps to a specific error; other codes stay ERROR_UNKNOWN.
            switch (nackCode) {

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
        // A send failure is recorded in the state only; the callback is not called.
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        setState(STATE_SENT);
    }
}
