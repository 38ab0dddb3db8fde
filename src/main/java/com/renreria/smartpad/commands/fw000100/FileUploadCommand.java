/*
 * Receives a file from the device. It sends one upload request, then follows the device's START,
 * data, END and CRC messages to build the file in memory and check it. onResponse and
 * onFileDataReceived share the transfer state, the output stream and the byte counter, so a START
 * reply must arrive before any data is kept. Data packets arrive through onFileDataReceived
 * instead of onResponse, and each one resets the discard timer. The final CRC reply is compared
 * with a CRC32 of everything written: a match hands the bytes to onFileTransferred, and a mismatch
 * calls onCRCFailed and completes as failed.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CheckableByteArrayOutputStream;
import com.renreria.smartpad.utils.CommandLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

public class FileUploadCommand extends SmartPadCommand {

    // ~ Static Fields ****************************************************************************************************************************

    private static final int FILE_TRANSFER_STATE_IDLE = 0;
    private static final int FILE_TRANSFER_STATE_STARTED = 2;
    private static final int FILE_TRANSFER_STATE_TRANSFERRING = 3;
    private static final int FILE_TRANSFER_STATE_ENDED = 4;
    private static final int FILE_TRANSFER_STATE_CRC_RECEIVED = 4;
    /**
     * Offset in the CRC reply where the device's big-endian checksum begins.
     */
    private static final int POSITION_CRC = 2;

    // ~ Private Fields ***************************************************************************************************************************

    private int fileTransferState = FILE_TRANSFER_STATE_IDLE;
    private CheckableByteArrayOutputStream currentFileStream;
    private int transferredBytesCount = 0;
    private FileUploadCommand.Callback callback;
    private boolean flagGetAllFiles;
    private int fileSize;
    private long fileDatetime;

    // ~ Constructors *****************************************************************************************************************************

    public FileUploadCommand(final FileUploadCommand.Callback callback) {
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
        // Building the request resets the transfer state to idle, so data that arrives before the
        // next START is dropped.
        fileTransferState = FILE_TRANSFER_STATE_IDLE;
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.REQUEST_FILE_UPLOAD);
        return Protocol.REQUEST_FILE_UPLOAD;
    }

    @Override
    public void onResponse(final byte[] response) {
        if (Arrays.equals(response, Protocol.RESPONSE_FILE_UPLOAD_STARTED)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "START received");
            fileTransferState = FILE_TRANSFER_STATE_STARTED;
            // Each START replaces the stream, with a new CRC32, and resets the counter, so bytes
            // from an earlier attempt are not carried into the new file.
            currentFileStream = new CheckableByteArrayOutputStream(fileSize, new CRC32());
            transferredBytesCount = 0;
        } else if (Arrays.equals(response, Protocol.RESPONSE_FILE_UPLOAD_ENDED_DISCOVERY)) {
            fileTransferState = FILE_TRANSFER_STATE_ENDED;
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "END received");
        } else if (ByteUtils.arrayStartsWith(Protocol.RESPONSE_FILE_UPLOAD_CRC_VALUE_RECEIVED, response)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "CRC received");
            fileTransferState = FILE_TRANSFER_STATE_CRC_RECEIVED;

            // The running checksum is cast to int so it can be compared with the 32-bit value read
            // from the reply at POSITION_CRC.
            if (ByteUtils.bytesToUINT32BE(response, POSITION_CRC) != ((int) currentFileStream.calculateChecksum())) {
                try {
                    currentFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                setState(STATE_COMPLETE_FAILED);
                callback.onCRCFailed();
            } else {
                // The bytes are copied out before the stream is closed, and a failure to close is
                // only printed, so the success callback still runs.
                final byte[] fileBytes = currentFileStream.toByteArray();
                try {
                    currentFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                setState(STATE_COMPLETE_SUCCESS);
                callback.onFileTransferred(fileBytes);
            }

        } else if (Arrays.equals(response, Protocol.RESPONSE_NOT_ACKNOWLEDGED)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, false, "NACK received");
            // A NACK is passed to the callback but leaves the command state unchanged.
            callback.onFileTransferNotAcknowledged();
        }
    }

    /**
     * Called with each raw data packet. It resets the discard timer first so a long transfer stays
     * alive, then appends the packet only while a transfer is started or underway. For example,
     * after START, two packets of 20 bytes report counts of 20 and then 40 to onFileTransferring,
     * each reported before its bytes are written.
     */
    public void onFileDataReceived(final byte[] fileDataBytes) {
        resetDiscardTimer();
        if (fileTransferState == FILE_TRANSFER_STATE_STARTED || fileTransferState == FILE_TRANSFER_STATE_TRANSFERRING) {
            fileTransferState = FILE_TRANSFER_STATE_TRANSFERRING;
            try {
                // The count starts again at each START.
                transferredBytesCount += fileDataBytes.length;
                callback.onFileTransferring(transferredBytesCount);
                currentFileStream.write(fileDataBytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        // Only the failed state is set; the callback is not called on a send failure.
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        setState(STATE_SENT);
    }

    // ~ Inner Type *******************************************************************************************************************************

    interface Callback extends Command.Callback {

        void onFileTransferred(byte[] fileBytes);

        void onFileTransferring(int transferredBytesCount);

        void onFileTransferNotAcknowledged();

        void onCRCFailed();
    }
}
