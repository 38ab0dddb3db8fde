/*
 * Downloads the peripheral's oldest file by sending a fixed request and then running a small
 * transfer state machine through two entry points. onResponse handles three kinds of reply. The
 * START reply opens a fresh CRC32-checked buffer, the END reply carries a CRC that is compared
 * against the buffered data, and NACK or unexpected replies end the command with an error.
 * onFileDataReceived appends data chunks only while a transfer is started or in progress, and it
 * reports the running byte count. START must arrive before END, because END reads the buffer that
 * START creates.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CheckableByteArrayOutputStream;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

import java.io.IOException;
import java.util.zip.CRC32;

public class DownloadOldestFile extends SmartPadCommand{

    public interface Callback extends Command.Callback {
        /**
         * Invoked each time a chunk of file data is received, with the count of bytes
         * transferred so far.
         * @param transferredBytes Count of bytes, transferred until that moment.
         */
        void onFileTransferring(int transferredBytes);

        /**
         * Invoked when file transferring is completed.
         */
        void onFileTransferred(byte[] fileData);

        /**
         * Invoked when file transferring has completed but CRC validation of bytes, transferred
         * from the peripheral is not successful.
         */
        void onCRCFailed();
    }

    /**
     * Offset in the END reply where the four CRC bytes are read with bytesToUINT32LE.
     */
    private static final int POSITION_CRC = 3;

    /**
     * Transfer phase: IDLE after each getCommandBytes, STARTED on START, TRANSFERRING after the
     * first accepted chunk, and ENDED on END.
     */
    private int fileTransferState;
    /**
     * Created anew on each START; it collects chunk data and supplies the checksum compared at
     * END.
     */
    private CheckableByteArrayOutputStream currentFileStream;
    private int fileSize;
    private long fileDatetime;
    private boolean flagGetAllFiles;

    //data related to the transferring
    private int transferredBytesCount = 0;
    private static final int FILE_TRANSFER_STATE_STARTED = 2;
    private static final int FILE_TRANSFER_STATE_TRANSFERRING = 3;
    private static final int FILE_TRANSFER_STATE_ENDED = 4;
    private static final int FILE_TRANSFER_STATE_CRC_RECEIVED = 4;
    private static final int FILE_TRANSFER_STATE_IDLE = 0;
    private Callback callback;

    public DownloadOldestFile(Callback callback) {
        super(callback);
        fileTransferState = FILE_TRANSFER_STATE_IDLE;
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int seq) {
        // Resetting to IDLE on every send means chunks are ignored until a fresh START arrives, so
        // data from an earlier attempt cannot enter the buffer.
        fileTransferState=FILE_TRANSFER_STATE_IDLE;
        CommandLogger.logCommand(getClass().getSimpleName(), Protocol.COMMAND_DOWNLOAD_OLDEST_FILE);
        return Protocol.COMMAND_DOWNLOAD_OLDEST_FILE;
    }

    @Override
    public void onResponse(byte[] bytes) {
        // The reply must hold at least three bytes, since bytes 0 and 2 are read before any other
        // check; START is matched on those two bytes only, while END is matched on bytes 0, 1 and
        // 2.
        if(bytes[0] == Protocol.RESPONSE_FILE_UPLOAD_STARTED[0] && bytes[2] == Protocol.RESPONSE_FILE_UPLOAD_STARTED[2]) {
            CommandLogger.logResponse(getClass().getSimpleName(), bytes, true, "START received");
            fileTransferState = FILE_TRANSFER_STATE_STARTED;

            // A new CRC32 for each transfer makes the checksum cover only the bytes written after
            // this START.
            currentFileStream = new CheckableByteArrayOutputStream(fileSize, new CRC32());
            transferredBytesCount = 0;
        } else if(bytes[0] == Protocol.RESPONSE_FILE_UPLOAD_ENDED[0] && bytes[1] == Protocol.RESPONSE_FILE_UPLOAD_ENDED[1] && bytes[2] == Protocol.RESPONSE_FILE_UPLOAD_ENDED[2]) {
            fileTransferState = FILE_TRANSFER_STATE_ENDED;
            CommandLogger.logResponse(getClass().getSimpleName(), bytes, true, "END received");
            int receivedCrc = ByteUtils.bytesToUINT32LE(bytes, POSITION_CRC);
            // The computed checksum is cast to int so that both values are compared as 32-bit
            // patterns.
            int calculatedCrc = (int) currentFileStream.calculateChecksum();
            // On a mismatch the data is dropped and the failure goes to onCRCFailed, not onError.
            if (receivedCrc != calculatedCrc) {
                try {
                    currentFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setState(STATE_COMPLETE_FAILED);
                callback.onCRCFailed();
            } else {
                // The buffered bytes are taken out before the stream is closed, and the callback
                // receives them only after the state is set to success.
                byte[] byteArray = currentFileStream.toByteArray();
                try {
                    currentFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setState(STATE_COMPLETE_SUCCESS);
                callback.onFileTransferred(byteArray);
            }

        } else if(ResponseParser.isNACK(bytes)) {
            String reason = "";
            // Starts as ERROR_UNKNOWN so an unlisted NACK code still ends in onError.
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            switch(ResponseParser.getNACKErrorCode(bytes)) {
                case 0x01:
                    reason = reason + "ERROR_GENERAL – there are currently no files in the peripheral’s memory";
                    error = SmartPadError.ERROR_NO_FILES_IN_MEMORY;
                    break;
                case 0x02:
                    reason = reason + "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    error = SmartPadError.ERROR_INVALID_STATE;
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
     * Called with each incoming data chunk. It resets the discard timer first, so a steady stream
     * of chunks keeps a long transfer alive even when a chunk is ignored because no START has been
     * seen.
     */
    public void onFileDataReceived(byte[] bytes) {
        resetDiscardTimer();
        if(fileTransferState == FILE_TRANSFER_STATE_STARTED || fileTransferState == FILE_TRANSFER_STATE_TRANSFERRING) {
            fileTransferState = FILE_TRANSFER_STATE_TRANSFERRING;
            try {
                // The count starts again at each START.
                transferredBytesCount += bytes.length;
                // The callback sees the new total before the chunk is written; for example, two
                // 20-byte chunks report 20 and then 40.
                callback.onFileTransferring(transferredBytesCount);
                currentFileStream.write(bytes);
            } catch (IOException e) {
                // A write failure only prints the stack trace; the state stays TRANSFERRING and
                // later chunks are still accepted.
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the command failed without calling the callback.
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

}
