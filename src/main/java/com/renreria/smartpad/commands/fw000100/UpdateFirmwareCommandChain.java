/*
 * Uploads a firmware image to the device as a chain of commands: request an update, start it, send
 * the image in 20-byte chunks, then end it with the CRC32 of the whole image. Each command's
 * callback either queues the next command or, on error, finishes the chain and reports to the
 * FirmwareUpdateCallback. The chunk callbacks share the current chunk, its length and the offset,
 * so a failed send repeats the same bytes and an acknowledged one advances.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.callbacks.FirmwareUpdateCallback;
import com.renreria.smartpad.core.commands.CommandChain;
import com.renreria.smartpad.enums.FwUpdateState;
import com.renreria.smartpad.enums.SmartPadError;

import java.util.Arrays;
import java.util.zip.CRC32;

public class UpdateFirmwareCommandChain extends CommandChain {

    private final FirmwareUpdateCallback callback;
    private final int length;
    private final byte[] firmware;
    /**
     * Index in firmware where the chunk now in flight starts. prevLen is its length and is added
     * to offset once that chunk is acknowledged.
     */
    int offset = 0;

    private RequestFirmwareUpdate requestFirmwareUpdateCommand = null;
    private FirmwareUpdateStart firmwareUpdateStartCommand = null;
    private FirmwareChunkUpload firstFirmwareChunkUploadCommand = null;
    private FirmwareUpdateEnd firmwareUpdateEndCommand = null;

    private byte[] chunk;
    private int prevLen;

    private RequestFirmwareUpdate.Callback requestFirmwareUpdateCallback = new RequestFirmwareUpdate.Callback() {
        @Override
        public void firmwareUpdateRequestCompleted() {
            callback.onProgress(FwUpdateState.STARTING_UPLOAD, 0);
            setNextCommand(firmwareUpdateStartCommand);
        }

        @Override
        public void onError(SmartPadError error) {
            finish();
            callback.onError(error);
        }
    };

    private FirmwareUpdateStart.Callback firmwareUpdateStartCallback = new FirmwareUpdateStart.Callback() {
        @Override
        public void firmwareUpdateStarted() {
            callback.onProgress(FwUpdateState.UPLOADING_FIRMWARE, 0);
            setNextCommand(firstFirmwareChunkUploadCommand);
        }

        @Override
        public void onError(SmartPadError error) {
            finish();
            callback.onError(error);
        }
    };
    private int packetsCount = 0;
    private int prevPercentage = 0;
    private FirmwareChunkUpload.Callback firmwareChunkUploadCallback = new FirmwareChunkUpload.Callback() {
        @Override
        public void firmwareChunkUploaded() {
            packetsCount++;

            // Moves past the acknowledged chunk, then sizes the next one as the rest of the image
            // capped at 20. For a 45-byte image the chunks are 20, 20 and 5 bytes.
            offset += prevLen;

            int newLen = Math.min(20, (length - offset));

            final byte[] nextChunk = new byte[newLen];
            System.arraycopy(firmware, offset, nextChunk, 0, nextChunk.length);
            prevLen = nextChunk.length;
            // A chunk whose send fails is sent again.
            chunk = nextChunk;

            // Percentage of bytes already acknowledged, floored. With 45 bytes and offset 20 this
            // is 44.4, reported as 44, and a report goes out only when the whole number changes.
            final double done = offset * 1d / length * 100d;
            final int newPercentage = (int) Math.round(Math.floor(done));

            if (prevPercentage != newPercentage) {
                    callback.onProgress(FwUpdateState.UPLOADING_FIRMWARE, newPercentage);
            }

            prevPercentage = newPercentage;

            try {
                // A 30 ms pause between chunks, taken on the thread that delivered the
                // acknowledgement.
                Thread.sleep(30);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A full chunk reuses this callback. A shorter chunk is the last one, and its own
            // callback reports 100 percent and queues the end command.
            if (nextChunk.length == 20) {
                setNextCommand(new FirmwareChunkUpload(nextChunk, firmwareChunkUploadCallback));
            }
            else {
                setNextCommand(new FirmwareChunkUpload(nextChunk, new FirmwareChunkUpload.Callback() {
                    @Override
                    public void firmwareChunkUploaded() {
                        callback.onProgress(FwUpdateState.UPLOADING_FIRMWARE, 100);
                        callback.onProgress(FwUpdateState.FINISHING_UPLOAD, 0);
                        setNextCommand(firmwareUpdateEndCommand);
                    }

                    @Override
                    public void sendFailed() {
                        // Resends the last chunk with this same final-chunk callback, so a retry
                        // still leads to the end command.
                        setNextCommand(new FirmwareChunkUpload(chunk, this));
                    }

                    @Override
                    public void onError(SmartPadError error) {
                        finish();
                        callback.onError(error);
                    }
                }));
            }
        }

        @Override
        public void sendFailed() {
            // chunk holds the bytes last queued, so a failed send repeats them without moving
            // offset.
            setNextCommand(new FirmwareChunkUpload(chunk, firmwareChunkUploadCallback));
        }

        @Override
        public void onError(SmartPadError error) {
            finish();
            callback.onError(error);
        }
    };

    private FirmwareUpdateEnd.Callback firmwareUploadEndCallback = new FirmwareUpdateEnd.Callback() {
        @Override
        public void firmwareUpdateEnded() {
            finish();
            callback.onUpdateCompleted();
        }

        @Override
        public void onError(SmartPadError error) {
            finish();
            callback.onError(error);
        }
    };

    /**
     * The first chunk is copied as a fixed 20 bytes, so the image must hold at least that many.
     * The CRC over the whole image is computed here once for the end command.
     */
    public UpdateFirmwareCommandChain(byte[] firmware, FirmwareUpdateCallback callback) {

        this.firmware = firmware;
        this.callback = callback;

        // Data length
        length = firmware.length;
        final CRC32 crc = new CRC32();
        crc.update(firmware);
        final long crcValue = crc.getValue();

        chunk = new byte[20];
        System.arraycopy(firmware, offset, chunk, 0, chunk.length);
        prevLen = chunk.length;

        requestFirmwareUpdateCommand = new RequestFirmwareUpdate(requestFirmwareUpdateCallback);
        firmwareUpdateStartCommand = new FirmwareUpdateStart(firmwareUpdateStartCallback);
        firmwareUpdateEndCommand = new FirmwareUpdateEnd(crcValue, firmwareUploadEndCallback);
        firstFirmwareChunkUploadCommand = new FirmwareChunkUpload(chunk, firmwareChunkUploadCallback);
    }

    @Override
    protected void reset() {
        // Every run restarts at offset 0 with the first 20 bytes reloaded before the update is
        // requested.
        chunk = Arrays.copyOf(firmware, 20);
        prevLen = chunk.length;
        offset = 0;
        callback.onProgress(FwUpdateState.REQUESTING_FIRMWARE_UPDATE, 0);
        setNextCommand(requestFirmwareUpdateCommand);
    }
}
