/*
 * Asks the device which operating mode it is in and reports it as a DeviceMode. The fixed request
 * comes from getCommandBytes. onResponse maps the single data byte of a reply tagged 0xE9 with
 * length 1 to a mode, and turns a NACK or any other reply into an error. The state is set before
 * each callback.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class GetMode extends SmartPadCommand {

    /**
     * Returns the fully qualified class name, which every instance shares.
     */
    protected String getUID() {
        return getClass().getName();
    }

    /**
     * Offset of the mode byte, just past the two header bytes.
     */
    private static final int DATA_POSITION = 2;

    public interface Callback extends Command.Callback {

        void onDeviceModeReceived(DeviceMode deviceMode);
    }

    private Callback callback;
    /**
     * The mode decoded from the latest reply; it is null until a reply has been decoded.
     */
    private DeviceMode deviceMode;

    public GetMode(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        byte[] commandBytes = Protocol.COMMAND_GET_MODE;
        CommandLogger.logCommand(this.getClass().getSimpleName(), commandBytes);
        // Returns the shared array; packetIndex is ignored because the request is one packet.
        return commandBytes;
    }

    @Override
    public void onResponse(byte[] responseData) {
        if (ResponseParser.getResponseTag(responseData) == (byte) 0xE9 && ResponseParser.getResponseLength(responseData) == 1) {
            byte mode = ResponseParser.getResponseDataByte(responseData, DATA_POSITION);
            // Byte values 0, 1 and 2 map to REALTIME, FILETRANSFER and READY respectively.
            switch (mode) {

                case 0x00:
                    deviceMode = DeviceMode.REALTIME;
                    break;
                case 0x01:
                    deviceMode = DeviceMode.FILETRANSFER;
                    break;
                case 0x02:
                    deviceMode = DeviceMode.READY;
                    break;
            }
            CommandLogger.logResponse(this.getClass().getSimpleName(), responseData, true, "Device Mode = " + deviceMode.toString());
            setState(STATE_COMPLETE_SUCCESS);
            // The callback receives the same value that was logged and stored in deviceMode.
            callback.onDeviceModeReceived(deviceMode);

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
