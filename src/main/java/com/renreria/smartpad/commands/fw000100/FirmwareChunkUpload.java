/*
 * Writes one piece of firmware to the device over the recording-mode data-transfer service and its
 * write characteristic, not the default channel. The write itself decides the result:
 * onCommandSent completes the command and calls firmwareChunkUploaded, and onCommandSendFailed
 * completes it as failed and calls sendFailed. Any reply that reaches onResponse is treated as a
 * protocol failure.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;

import java.util.UUID;

public class FirmwareChunkUpload extends SmartPadCommand {

    // ~ Private Fields ***************************************************************************************************************************

    private final byte[] chunk;
    private FirmwareChunkUpload.Callback callback;
    private static final boolean LOG_COMMAND = false;

    // ~ Constructors *****************************************************************************************************************************

    public FirmwareChunkUpload(final byte[] chunk, final FirmwareChunkUpload.Callback callback) {
        super(callback);
        // The caller's array is kept by reference and read again on each call to getCommandBytes.
        this.chunk = chunk;
        this.callback = callback;
    }

    // ~ Overrided Methods ************************************************************************************************************************

    @Override
    public UUID getService() {
        return Protocol.SERVICE_RECORDING_MODE_DATA_TRANSFER;
    }

    @Override
    public UUID getWriteCharacteristic() {
        return Protocol.CHARACTERISTIC_RECORDING_MODE_WRITE;
    }

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        // Returns a fresh copy of the chunk for any packetIndex, so a change to the returned bytes
        // does not alter the stored chunk; unlike the other commands, nothing is logged here.
        byte[] bytes = new byte[chunk.length];
        System.arraycopy(chunk, 0, bytes, 0, chunk.length);
        return bytes;
    }

    @Override
    public void onResponse(byte[] response) {
        // A chunk write expects no reply, so any response at all marks the command failed with an
        // unknown error.
        CommandLogger.logError(this.getClass().getSimpleName(), response, "Error Protocol Failure");
        setState(STATE_COMPLETE_FAILED);
        callback.onError(SmartPadError.ERROR_UNKNOWN);
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        setState(STATE_COMPLETE_FAILED);
        // Unlike the other commands here, a send failure is also reported to the callback, through
        // sendFailed.
        callback.sendFailed();
    }

    @Override
    public void onCommandSent() {
        // This goes straight to completed (STATE_COMPLETE_SUCCESS), not STATE_SENT used by other commands,
        // because the write itself is the result.
        setState(STATE_COMPLETE_SUCCESS);
        callback.firmwareChunkUploaded();
    }

    // ~ Inner Types ******************************************************************************************************************************

    public interface Callback extends Command.Callback {

        void firmwareChunkUploaded();

        void sendFailed();
    }
}
