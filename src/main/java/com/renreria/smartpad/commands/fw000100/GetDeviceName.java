/*
 * Requests the device name and rebuilds it from one or more 0xBC reply frames, appending each
 * payload to a shared buffer until a frame whose last byte is 0x0A arrives. getCommandBytes clears
 * that buffer, so each send starts a fresh name. onResponse then does one of three things: it
 * keeps collecting, completes with the name decoded as UTF-8, or fails on a NACK or any other
 * frame. In every final outcome the state is set before the callback hears the result.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the device name. It may come in several 0xBC frames; the last one ends with 0x0A.
 */
public class GetDeviceName extends SmartPadCommand {

    /**
     * Marker byte (line feed) that ends the last chunk; it is dropped from the name.
     */
    private static final byte NAME_END = 10;

    // ~ Private Fields ***************************************************************************************************************************

    private GetDeviceName.Callback callback;
    /**
     * Collects name bytes across chunk frames, from getCommandBytes until the final frame.
     */
    private ByteArrayOutputStream nameBuffer = new ByteArrayOutputStream();

    // ~ Constructors *****************************************************************************************************************************

    public GetDeviceName(final GetDeviceName.Callback callback) {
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
        // Clearing here drops bytes left over from an earlier, unfinished attempt when the command
        // is sent again.
        nameBuffer.reset();
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.COMMAND_GET_DEVICE_NAME);
        return Protocol.COMMAND_GET_DEVICE_NAME;
    }

    @Override
    public void onResponse(final byte[] response) {
        if (ResponseParser.getResponseTag(response) == (byte) 0xBC && ResponseParser.getResponseLength(response) > 0) {
            int dataLength = ResponseParser.getResponseLength(response);
            boolean isNameFinished = response[response.length - 1] == NAME_END;
            // The payload starts after tag and length. Example: frame BC 04 50 61 64 0A has length
            // 4 and ends with 0x0A, so three bytes are kept. A middle chunk keeps its whole
            // payload and leaves the state unchanged.
            nameBuffer.write(response, 2, isNameFinished ? dataLength - 1 : dataLength);
            if (isNameFinished) {
                String deviceName = new String(nameBuffer.toByteArray(), StandardCharsets.UTF_8);
                CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "Device Name = " + deviceName);
                setState(STATE_COMPLETE_SUCCESS);
                callback.onDeviceNameReceived(deviceName);
            }
        } else if (ResponseParser.isNACK(response)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, false, "NACK " + ResponseParser.getNACKErrorCode(response));
            setState(STATE_COMPLETE_FAILED);
            // NACK code 2 maps to an invalid state error, every other code to an unknown error.
            callback.onError(ResponseParser.getNACKErrorCode(response) == 2 ? SmartPadError.ERROR_INVALID_STATE : SmartPadError.ERROR_UNKNOWN);
        } else {
            CommandLogger.logError(this.getClass().getSimpleName(), response, "PROTOCOL FAILURE");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        // Only the state records a send failure; the callback is not called here.
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        setState(STATE_SENT);
    }

    // ~ Interfaces *******************************************************************************************************************************

    public interface Callback extends Command.Callback {

        void onDeviceNameReceived(String deviceName);
    }
}
