package com.renreria.smartpad.commands.fw020103;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

/**
 * This command allows host to request specific firmware version of the device.
 * Response to this command contains MCU and BLE firmware version of the Smart Pad
 * Payload options: BLE - 0, MCU -1
 * Longer data can be decoded, however only first 8 bytes are presented as version.
 */

public class GetFirmwareVersion extends SmartPadCommand {

    /**
     * Width of the version field in each response entry; the loop stride and decodeVersion both
     * depend on it, so one entry spans 1 + 8 = 9 bytes.
     */
    private int FW_VERSION_LEN = 8;
    private static final int DATA_LENGTH_POSITION = 1;
    private static final int FIRMWARE_TYPE_POSITION = 2;
    private static final int FIRMWARE_TYPE_LENGTH = 1;
    private static final int FIRMWARE_DATA_START_POSITION = 3;

    /**
     * Callback used to notify executor about the results of the command.
     */
    public interface Callback extends Command.Callback {

        /**
         * Notifies the executor about the results of executing the command.
         *
         * @param type            Type of the firmware which has been requested (MCU or BLE).
         * @param firmwareVersion Firmware version in the form of a string.
         */
        public void onFirmwareVirsionReceived(FirmwareType type, String firmwareVersion);
    }

    private Callback callback;
    private FirmwareType type;

    /**
     * Command class constructor.
     *
     * @param type Type of the firmware to request (MCU or BLE).
     * @param callback Implementation of the Callback interface providing notification methods for the command.
     */
    public GetFirmwareVersion(FirmwareType type, Callback callback) {
        super(callback);
        this.callback = callback;
        this.type = type;
    }

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.COMMAND_GET_FIRMWARE_VERSION_FW020103);
        return Protocol.COMMAND_GET_FIRMWARE_VERSION_FW020103;
    }

    @Override
    public void onResponse(byte[] characteristic) {
        byte responseByte = ResponseParser.getResponseTag(characteristic);

        // -72 is the firmware version response tag (0xB8)
        if (responseByte == -72) {
            // Each entry is one firmware type byte followed by the version bytes
            for (int i = FIRMWARE_TYPE_POSITION; i + FIRMWARE_TYPE_LENGTH + FW_VERSION_LEN <= characteristic.length; i += FIRMWARE_TYPE_LENGTH + FW_VERSION_LEN) {
                // The version starts one byte after the type byte, so an entry at i = 2 reads
                // bytes 3 to 10.
                String newVersion = decodeVersion(characteristic, i + FIRMWARE_TYPE_LENGTH);

                // Entries for the firmware type that was not requested are skipped, and scanning
                // goes on to the next entry.
                switch (characteristic[i]) {
                    case 0:
                        if (type == FirmwareType.BLE) {
                            CommandLogger.logResponse(this.getClass().getSimpleName(), characteristic, true, "BLE Firmware Version = " + newVersion);
                            // The state is set before the callback so the command already reports
                            // finished while the callback runs.
                            setState(STATE_COMPLETE_SUCCESS);
                            callback.onFirmwareVirsionReceived(FirmwareType.BLE, newVersion);
                            return;
                        }
                        break;

                    case 1:
                        if (type == FirmwareType.MCU) {
                            CommandLogger.logResponse(this.getClass().getSimpleName(), characteristic, true, "MCU Firmware Version = " + newVersion);
                            setState(STATE_COMPLETE_SUCCESS);
                            callback.onFirmwareVirsionReceived(FirmwareType.MCU, newVersion);
                            return;
                        }
                        break;

                    default:
                        break;
                }
            }
        } else if (ResponseParser.isNACK(characteristic)) {
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            String errorDescription = "";
            int errorCode = ResponseParser.getNACKErrorCode(characteristic);

            // Only NACK code 2 maps to a specific error; every other code is reported as
            // ERROR_UNKNOWN.
            switch (errorCode) {
                case 2:
                    errorDescription += "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    error = SmartPadError.ERROR_INVALID_STATE;
                    break;
                default:
                    errorDescription += "Unimplemented Error Code";
                    break;
            }

            CommandLogger.logResponse(this.getClass().getSimpleName(), characteristic, false, "NACK " + errorDescription);

            // A 0xB8 response with no matching entry reaches none of these branches, so the
            // command stays unfinished until the discard timer fails it.
            setState(STATE_COMPLETE_FAILED);
            callback.onError(error);
        } else {
            CommandLogger.logError(this.getClass().getSimpleName(), characteristic, "Error");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    /**
     * Each byte is widened to a char one by one, so values from 0 to 127 map straight to ASCII and
     * negative bytes become chars above 0xFF7F. Trailing zero bytes stay in the string.
     */
    private String decodeVersion(byte[] characteristic, int offset) {
        byte[] versionBytes = new byte[FW_VERSION_LEN];
        // The caller's loop bound makes sure offset + 8 never runs past the array.
        System.arraycopy(characteristic, offset, versionBytes, 0, FW_VERSION_LEN);

        char[] versionChars = new char[FW_VERSION_LEN];
        for (int j = 0; j < FW_VERSION_LEN; j++) {
            versionChars[j] = (char) versionBytes[j];
        }

        return new String(versionChars);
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
}
