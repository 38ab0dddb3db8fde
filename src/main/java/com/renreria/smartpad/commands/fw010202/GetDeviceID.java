/*
 * Asks the device for its identifier and returns it as an uppercase hex string. After the fixed
 * request from getCommandBytes is sent, onResponse handles the reply. A reply tagged 0xBF with
 * length 8 succeeds, a NACK fails with a mapped error, and any other reply fails as ERROR_UNKNOWN.
 * Each outcome sets the state before the callback is notified.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class GetDeviceID extends SmartPadCommand {

    public interface Callback extends Command.Callback {

        void onDeviceIdReceived(String deviceId);
    }

    /**
     * This is the same object handed to the base class, typed here so that onDeviceIdReceived can
     * be called.
     */
    private Callback callback;

    public GetDeviceID(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        // Returns the shared array without copying; the request is one packet, so packetIndex
        // plays no part.
        byte[] commandBytes = Protocol.COMMAND_GET_DEVICE_ID;
        CommandLogger.logCommand(this.getClass().getSimpleName(), commandBytes);
        return commandBytes;
    }

    private static final int DATA_LENGTH_POSITION = 1;

    @Override
    public void onResponse(byte[] responseData) {
        byte responseTag = ResponseParser.getResponseTag(responseData);
        if (responseTag == (byte) 0xBF && ResponseParser.getResponseLength(responseData) == 8) {
            StringBuilder idBuilder = new StringBuilder();

            // Every byte from offset 2 to the end of the array becomes two uppercase hex digits
            // with a leading zero where needed, so bytes 0x0A and 0xFF give "0AFF". %X prints a
            // negative byte as its unsigned value.
            for (int i = 2; i < responseData.length; i++) {
                idBuilder.append(String.format("%02X", responseData[i]));
            }

            CommandLogger.logResponse(this.getClass().getSimpleName(), responseData, true, "Device ID = " + idBuilder);
            setState(STATE_COMPLETE_SUCCESS);
            callback.onDeviceIdReceived(idBuilder.toString());

        } else if (ResponseParser.isNACK(responseData)) {

            SmartPadError errorCode = SmartPadError.ERROR_UNKNOWN;
            String errorMessage = "";

            int nackCode = ResponseParser.getNACKErrorCode(responseData);
            // Only code 2 maps to a specific error; other codes leave ERROR_UNKNOWN.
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
        // A send failure changes only the state; no callback is made.
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        setState(STATE_SENT);
    }
}
