/*
 * Requests the device id and turns the reply into a hex string for the callback. A reply counts
 * only if its tag equals the literal 0xBF and its length field is 8. Otherwise a NACK maps code 2
 * to ERROR_INVALID_STATE and other codes to ERROR_UNKNOWN, and anything else is a protocol failure
 * reported as ERROR_UNKNOWN.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

/**
 * Reads the eight-byte device id; it is reported as 16 hex characters.
 */
public class GetDeviceIdCommand extends SmartPadCommand {

    // ~ Private Fields ***************************************************************************************************************************

    private GetDeviceIdCommand.Callback callback;

    // ~ Constructors *****************************************************************************************************************************

    public GetDeviceIdCommand(final GetDeviceIdCommand.Callback callback) {
        super(callback);
        this.callback = callback;
    }

    // ~ Overrided Methods ************************************************************************************************************************

    @Override
    protected String getUID() {
        // Every instance uses the class name as its UID.
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.COMMAND_GET_DEVICE_ID);
        // The Protocol constant itself is returned, so the sender must not change it.
        return Protocol.COMMAND_GET_DEVICE_ID;
    }

    @Override
    public void onResponse(final byte[] response) {
        if (ResponseParser.getResponseTag(response) == (byte) 0xBF && ResponseParser.getResponseLength(response) == 8) {
            StringBuilder idBuilder = new StringBuilder();
            // The loop runs to the end of the array, not to the length field, so every byte after
            // the first two becomes part of the id.
            for (int i = 2; i < response.length; i++) {
                // %02X prints a byte as two uppercase hex digits and treats negative bytes as
                // unsigned. 0x0A gives "0A" and (byte) 0xFF gives "FF", so 8 bytes make 16
                // characters.
                idBuilder.append(String.format("%02X", response[i]));
            }
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "Device ID = " + idBuilder);
            setState(STATE_COMPLETE_SUCCESS);
            // The state is set to success before the id is delivered.
            callback.onDeviceIdReceived(idBuilder.toString());
        } else if (ResponseParser.isNACK(response)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, false, "NACK " + ResponseParser.getNACKErrorCode(response));
            setState(STATE_COMPLETE_FAILED);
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
        // Only the state records a send failure.
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        setState(STATE_SENT);
    }

    // ~ Interfaces *******************************************************************************************************************************

    public interface Callback extends Command.Callback {

        void onDeviceIdReceived(String deviceId);
    }
}
