/*
 * Asks the device for the version of one firmware, BLE or MCU, and returns it as a string of hex
 * digits. getCommandBytes appends a selector byte to the fixed request: 0 for BLE, 1 for MCU.
 * onResponse accepts only a reply with the expected tag byte and a data length of 9. decodeVersion
 * then turns each version byte into one hex character, and the type byte in the reply, not the
 * requested type, decides which FirmwareType the callback receives. A reply that fails the tag or
 * length check completes as failed with an unknown error.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;

public class GetDeviceFirmwareVersionCommand extends SmartPadCommand {

    // ~ Static Fields ****************************************************************************************************************************

    private static final int TAG_POSITION = 0;
    private static final int DATA_LENGTH_POSITION = 1;
    private static final int FIRMWARE_TYPE_POSITION = 2;
    private static final int FIRMWARE_DATA_START_POSITION = 3;
    private static final int FIRMWARE_TYPE_LENGTH = 1;
    /**
     * Lookup table indexed by byte value, so the values 0 to 15 map to '0' to 'F'.
     */
    private static final String CHARACTER_MAP = "0123456789ABCDEF";

    // ~ Private Fields ***************************************************************************************************************************

    private GetDeviceFirmwareVersionCommand.Callback callback;
    private FirmwareType type;

    // ~ Constructors *****************************************************************************************************************************

    public GetDeviceFirmwareVersionCommand(final FirmwareType type, final GetDeviceFirmwareVersionCommand.Callback callback) {
        super(callback);
        this.callback = callback;
        this.type = type;
    }

    // ~ Overrided Methods ************************************************************************************************************************

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        // One extra byte after the request prefix holds the firmware selector.
        byte[] bytes = new byte[Protocol.REQUEST_GET_DEVICE_FIRMWARE_VERSION.length + 1];
        System.arraycopy(Protocol.REQUEST_GET_DEVICE_FIRMWARE_VERSION, 0, bytes, 0, Protocol.REQUEST_GET_DEVICE_FIRMWARE_VERSION.length);

        // If type is neither BLE nor MCU, including null, the selector byte keeps its default of
        // 0, the same as BLE.
        if (type == FirmwareType.BLE) {
            bytes[Protocol.REQUEST_GET_DEVICE_FIRMWARE_VERSION.length] = 0;
        } else if (type == FirmwareType.MCU) {
            bytes[Protocol.REQUEST_GET_DEVICE_FIRMWARE_VERSION.length] = 1;
        }

        CommandLogger.logCommand(this.getClass().getSimpleName(), bytes);
        return bytes;
    }

    @Override
    public void onResponse(final byte[] response) {
        // The tag is compared as a byte because Java bytes are signed, so the cast gives the same
        // value that is stored in the array. The reply must hold at least two bytes for these
        // reads, and a length of 9 means one type byte plus eight version bytes.
        if (response[TAG_POSITION] == (byte) 0xb8 && response[DATA_LENGTH_POSITION] == 9) {
            final String firmwareVersionHex = decodeVersion(response);
            switch (response[FIRMWARE_TYPE_POSITION]) {
                case 0x00:
                    CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "BLE Firmware Version = " + firmwareVersionHex);
                    setState(STATE_COMPLETE_SUCCESS);
                    callback.onDeviceFirmwareVirsionReceived(FirmwareType.BLE, firmwareVersionHex);
                    break;
                case 0x01:
                    CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "MCU Firmware Version = " + firmwareVersionHex);
                    setState(STATE_COMPLETE_SUCCESS);
                    callback.onDeviceFirmwareVirsionReceived(FirmwareType.MCU, firmwareVersionHex);
                    break;
            }
        } else {
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    private String decodeVersion(byte[] response) {
        // With the only accepted length of 9, this gives 9 - 1 = 8 characters, read from positions
        // 3 to 10, so the reply must be at least 11 bytes long.
        final int firmwareVersionLength = (response[DATA_LENGTH_POSITION] - FIRMWARE_TYPE_LENGTH);
        final char[] readVersionChars = new char[firmwareVersionLength];
        for (int i = 0; i < firmwareVersionLength; i++) {
            // Each byte must be 0 to 15; for example, the bytes 0, 1, 0, 0, 0, 0, 1, 10 decode to
            // "0100001A". A larger or negative byte falls outside CHARACTER_MAP and makes charAt
            // throw.
            readVersionChars[i] = CHARACTER_MAP.charAt(response[FIRMWARE_DATA_START_POSITION + i]);
        }
        return new String(readVersionChars);
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        // Only the failed state is set on a send failure; the callback is not told.
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        setState(STATE_SENT);
    }

    // ~ Inner Types ******************************************************************************************************************************

    public interface Callback extends Command.Callback {

        void onDeviceFirmwareVirsionReceived(FirmwareType type, String firmwareVersionHex);
    }
}
