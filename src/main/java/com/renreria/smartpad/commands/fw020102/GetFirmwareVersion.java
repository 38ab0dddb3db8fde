/*
 * Requests the firmware version of either the BLE or the MCU part of the device. A one-byte
 * selector is appended to the base command. The reply, tagged 0xB8, carries a type byte followed
 * by version characters, which decodeVersion turns into a string. The callback receives the type
 * echoed in the reply, not the type that was requested. NACK codes 1 and 2 map to specific errors,
 * other NACK codes map to ERROR_UNKNOWN, and any other reply is a failure.
 */
package com.renreria.smartpad.commands.fw020102;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class GetFirmwareVersion
        extends SmartPadCommand
{


    private static final String CHARACTER_MAP = "0123456789ABCDEF";

    /**
     * Byte 1 holds the payload length, byte 2 the firmware type, and the version characters start
     * at byte 3.
     */
    private static final int DATA_LENGTH_POSITION = 1;
    private static final int FIRMWARE_TYPE_POSITION = 2;

    private static final int FIRMWARE_DATA_START_POSITION = 3;
    private static final int FIRMWARE_TYPE_LENGTH = 1;


    private Callback callback;
    private FirmwareType type;

    public GetFirmwareVersion(FirmwareType type, Callback callback)
    {
        super(callback);

        this.callback = callback;
        this.type = type;
    }


    protected String getUID()
    {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int sequence)
    {
        // The buffer is the base command plus one selector byte at the end.
        byte[] commandBuffer = new byte[Protocol.COMMAND_GET_FIRMWARE_VERSION.length + FIRMWARE_TYPE_LENGTH];

        System.arraycopy(Protocol.COMMAND_GET_FIRMWARE_VERSION, 0, commandBuffer, 0, Protocol.COMMAND_GET_FIRMWARE_VERSION.length);

        // BLE writes 0 and MCU writes 1. Any other type leaves the byte at its array default of 0,
        // which is the same value BLE sends.
        if(type == FirmwareType.BLE)
            commandBuffer[commandBuffer.length - 1] = 0;
        else if(type == FirmwareType.MCU)
            commandBuffer[commandBuffer.length - 1] = 1;

        CommandLogger.logCommand(getClass().getSimpleName(), commandBuffer);
        return commandBuffer;
    }

    @Override
    public void onResponse(byte[] responseData)
    {
        byte tag = ResponseParser.getResponseTag(responseData);
        int length = ResponseParser.getResponseLength(responseData);

        // A length of 9 means 1 type byte followed by 8 version characters.
        if ((tag == (byte)0xB8) && (length == (byte)0x09))
        {
            String version = decodeVersion(responseData);
            byte firmwareType = responseData[FIRMWARE_TYPE_POSITION];

            // The branch is chosen by the type byte in the reply. A value other than 0 or 1 leaves
            // the state unchanged and calls no callback.
            switch(firmwareType)
            {
                case 0:
                    CommandLogger.logResponse(getClass().getSimpleName(), responseData, true, "BLE Firmware Version = " + version);
                    setState(STATE_COMPLETE_SUCCESS);
                    callback.onFirmwareVirsionReceived(FirmwareType.BLE, version);
                    break;
                case 1:
                    CommandLogger.logResponse(getClass().getSimpleName(), responseData, true, "MCU Firmware Version = " + version);
                    setState(STATE_COMPLETE_SUCCESS);
                    callback.onFirmwareVirsionReceived(FirmwareType.MCU, version);
                    break;

            }
        }
        else if (ResponseParser.isNACK(responseData))
        {
            String errorMessage = "";
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            byte errorCode = ResponseParser.getNACKErrorCode(responseData);
            switch (errorCode)
            {
                case 1:
                    errorMessage += "ERROR_GENERAL – the requested peripheral’s type is invalid or unsupported";
                    error = SmartPadError.ERROR_UNSUPPORTED_FIRMWARE_TYPE;
                    break;
                case 2:
                    errorMessage += "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    error = SmartPadError.ERROR_INVALID_STATE;
                    break;
                default:
                    errorMessage = "Unimplemented Error Code";
                    break;
            }
            CommandLogger.logResponse(getClass().getSimpleName(), responseData, false, "NACK " + errorMessage);

            setState(STATE_COMPLETE_FAILED);
            callback.onError(error);
        }
        else
        {
            CommandLogger.logError(getClass().getSimpleName(), responseData, "Error");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    private String decodeVersion(byte[] data)
    {
        // The character count is the length byte minus the type byte, clamped between zero and the
        // bytes actually present after offset 3. For example, a length of 9 in a 12-byte packet
        // gives 8 characters taken from bytes 3 to 10.
        int firmwareDataLength = data[DATA_LENGTH_POSITION] - FIRMWARE_TYPE_LENGTH;
        firmwareDataLength = Math.max(0, Math.min(firmwareDataLength, data.length - FIRMWARE_DATA_START_POSITION));
        char[] versionChars = new char[firmwareDataLength];

        for (int i = 0; i < versionChars.length; i++)
        {
            // Each byte becomes one char by a direct cast, so only single-byte ASCII characters
            // come through unchanged.
            versionChars[i] = (char)data[ i + FIRMWARE_DATA_START_POSITION];
        }

        return new String(versionChars);
    }

    @Override
    public void onCommandSendFailed()
    {
        // A send failure only sets the failed state; the callback is not invoked.
        CommandLogger.logSendFailed(getClass().getSimpleName());
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent()
    {
        CommandLogger.logSent(getClass().getSimpleName());
        setState(STATE_SENT);
    }

    public interface Callback
            extends Command.Callback
    {
        void onFirmwareVirsionReceived(FirmwareType type, String version);
    }
}
