/*
 * Requests the version of one firmware component, chosen by the FirmwareType passed in, and
 * reports it as a string of hex digits. getCommandBytes appends a one-byte selector to the base
 * request. onResponse passes a reply tagged 0xB8 with length 9 to decodeVersion. The component
 * reported comes from the type byte in the reply, not from the type the command was built with.
 * NACK codes 1 and 2 map to specific errors.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class GetFirmwareVersion extends SmartPadCommand {

    protected String getUID() {
        return getClass().getName();
    }

    /**
     * Position i holds the hex digit for value i, so each version byte must be between 0 and 15.
     */
    private static final String CHARACTER_MAP = "0123456789ABCDEF";
    private static final int DATA_LENGTH_POSITION = 1;
    private static final int FIRMWARE_TYPE_POSITION = 2;
    private static final int FIRMWARE_TYPE_LENGTH = 1;
    /**
     * Version digits start at offset 3: the header occupies offsets 0 and 1, and the type byte
     * sits at offset 2.
     */
    private static final int FIRMWARE_DATA_START_POSITION = FIRMWARE_TYPE_POSITION + FIRMWARE_TYPE_LENGTH;

    public interface Callback extends Command.Callback {

        void onFirmwareVirsionReceived(FirmwareType firmware, String firmwareVersion);
    }

    private Callback callback;
    /**
     * The component whose version is requested; it is read only when the command bytes are built.
     */
    private FirmwareType type;

    public GetFirmwareVersion(FirmwareType type, Callback callback) {
        super(callback);
        this.callback = callback;
        this.type = type;
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        // One extra byte at the end carries the component selector.
        byte[] command = new byte[Protocol.COMMAND_GET_FIRMWARE_VERSION.length + 1];
        System.arraycopy(Protocol.COMMAND_GET_FIRMWARE_VERSION, 0, command, 0, Protocol.COMMAND_GET_FIRMWARE_VERSION.length);
        // BLE selects 0x00 and MCU selects 0x01. Any other type, or null, leaves the byte at
        // Java's array default of 0, the same value as BLE.
        if (type == FirmwareType.BLE) {
            command[Protocol.COMMAND_GET_FIRMWARE_VERSION.length] = 0x00;
        } else if (type == FirmwareType.MCU) {
            command[Protocol.COMMAND_GET_FIRMWARE_VERSION.length] = 0x01;
        }
        CommandLogger.logCommand(this.getClass().getSimpleName(), command);
        return command;
    }

    @Override
    public void onResponse(byte[] responseData) {
        if (ResponseParser.getResponseTag(responseData) == (byte) 0xB8 && ResponseParser.getResponseLength(responseData) == 9) {
            String version = decodeVersion(responseData);
            // The reply's own type byte decides which component is reported to the callback.
            byte firmwareType = responseData[FIRMWARE_TYPE_POSITION];

            switch (firmwareType) {

                case 0x00:
                    CommandLogger.logResponse(this.getClass().getSimpleName(), responseData, true, "BLE Firmware Version = " + version);
                    setState(STATE_COMPLETE_SUCCESS);
                    callback.onFirmwareVirsionReceived(FirmwareType.BLE, version);
                    break;
                case 0x01:
                    CommandLogger.logResponse(this.getClass().getSimpleName(), responseData, true, "MCU Firmware Version = " + version);
                    setState(STATE_COMPLETE_SUCCESS);
                    callback.onFirmwareVirsionReceived(FirmwareType.MCU, version);
                    break;
            }

        } else if (ResponseParser.isNACK(responseData)) {

            SmartPadError errorCode = SmartPadError.ERROR_UNKNOWN;
            String errorMessage = "";

            int nackCode = ResponseParser.getNACKErrorCode(responseData);
            switch (nackCode) {

                // Code 1 means the device rejects the requested component type.
                case 1:
                    errorCode = SmartPadError.ERROR_UNSUPPORTED_FIRMWARE_TYPE;
                    errorMessage += "ERROR_GENERAL \u2013 the requested peripheral\u2019s type is invalid or unsupported";
                    break;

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
            CommandLogger.logError(this.getClass().getSimpleName(), responseData, "Error");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    private String decodeVersion(byte[] packet) {
        // The digit count is the length byte minus the one type byte; for example, a length of 9
        // gives 8 digits, read from offsets 3 to 10.
        int dataLength = packet[DATA_LENGTH_POSITION] - FIRMWARE_TYPE_LENGTH;
        char[] rawVersion = new char[dataLength];
        for (int i = 0; i < dataLength; i++) {
            // Each byte is used as an index into CHARACTER_MAP, so bytes 1, 2, 0 give "120". A
            // byte outside 0..15 makes charAt throw StringIndexOutOfBoundsException.
            rawVersion[i] = CHARACTER_MAP.charAt(packet[i + FIRMWARE_DATA_START_POSITION]);
        }
        return new String(rawVersion);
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
