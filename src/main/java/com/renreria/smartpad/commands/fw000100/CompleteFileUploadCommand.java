/*
 * Builds and interprets the request that ends a file transfer. getCommandBytes reads the flag when
 * the bytes are built, so setDeleteFile must be called before then. If it is never called the flag
 * is false and the file is kept. onResponse turns an exact ACK, a NACK or any other reply into
 * success or an error on the callback, and sets the command state first.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

import java.util.Arrays;

/**
 * Closes a file transfer: the delete flag tells the device to delete the file (true) or keep it (false). The callback receives true only when the device acknowledged a deletion.
 */
public class CompleteFileUploadCommand extends SmartPadCommand {

    // ~ Private Fields ***************************************************************************************************************************

    private CompleteFileUploadCommand.Callback callback;
    /**
     * Defaults to false, so the command keeps the file unless told otherwise.
     */
    private boolean deleteFile;

    // ~ Constructors *****************************************************************************************************************************

    public CompleteFileUploadCommand(final CompleteFileUploadCommand.Callback callback) {
        super(callback);
        this.callback = callback;
    }

    public void setDeleteFile(boolean deleteFile) {
        this.deleteFile = deleteFile;
    }

    // ~ Overrided Methods ************************************************************************************************************************

    @Override
    protected String getUID() {
        // Every instance shares this UID, the fully qualified class name.
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        // Copying leaves the shared Protocol template untouched, and the copy is one byte longer
        // to hold the flag. For a template of n bytes the result has n+1 bytes and ends in 1 to
        // delete or 0 to keep.
        byte[] bytes = Arrays.copyOf(Protocol.REQUEST_COMPLETE_FILE_UPLOAD, Protocol.REQUEST_COMPLETE_FILE_UPLOAD.length + 1);
        bytes[Protocol.REQUEST_COMPLETE_FILE_UPLOAD.length] = (byte) (deleteFile ? 1 : 0);
        CommandLogger.logCommand(this.getClass().getSimpleName(), bytes);
        return bytes;
    }

    @Override
    public void onResponse(final byte[] response) {
        if (Arrays.equals(response, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "ACK");
            setState(STATE_COMPLETE_SUCCESS);
            // The flag that was sent is passed back, so true means the device accepted a deletion.
            callback.onCompleteFileUploadSent(deleteFile);
        } else if (ResponseParser.isNACK(response)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, false, "NACK " + ResponseParser.getNACKErrorCode(response));
            setState(STATE_COMPLETE_FAILED);
            // NACK code 2 becomes ERROR_INVALID_STATE; any other code, for example 5, becomes
            // ERROR_UNKNOWN.
            callback.onError(ResponseParser.getNACKErrorCode(response) == 2 ? SmartPadError.ERROR_INVALID_STATE : SmartPadError.ERROR_UNKNOWN);
        } else {
            // Reached for anything else, including an ACK with extra bytes, because Arrays.equals
            // compares length as well as content.
            CommandLogger.logError(this.getClass().getSimpleName(), response, "PROTOCOL FAILURE");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        setState(STATE_SENT);
    }

    // ~ Interfaces *******************************************************************************************************************************

    public interface Callback extends Command.Callback {

        void onCompleteFileUploadSent(boolean fileDeleted);
    }
}
