/*
 * Reads the device name, which may arrive over several reply packets, and reports it once it is
 * complete. Each reply tagged 0xBC adds its payload to nameBuffer. Only a packet whose last byte
 * is 0x0A ends the name: it decodes the collected bytes and completes the command. Packets before
 * that change neither the state nor the callback, so the command keeps waiting. A NACK, or a reply
 * with any other tag, ends the command with an error.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

import java.io.ByteArrayOutputStream;

public class GetDeviceName extends SmartPadCommand {

    /**
     * Line-feed byte that marks the final packet of the name; it is stripped before the payload is
     * stored.
     */
    private static final byte NAME_END = 0x0A;

    /**
     * Holds the name decoded from the collected bytes once the terminator has arrived.
     */
    private String deviceName = "";

    public interface Callback extends Command.Callback {

        void onDeviceNameReceived(String deviceName);
    }

    private Callback callback;

    /**
     * Collects the payloads of all name packets in the order they arrive. It lives as long as the
     * command, so pieces from separate onResponse calls join into one name.
     */
    private ByteArrayOutputStream nameBuffer;

    public GetDeviceName(Callback callback) {
        super(callback);
        this.callback = callback;
        nameBuffer = new ByteArrayOutputStream();
    }

    @Override
    protected String getUID() {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        byte[] commandBytes = Protocol.COMMAND_GET_DEVICE_NAME;
        CommandLogger.logCommand(this.getClass().getSimpleName(), commandBytes);
        return commandBytes;
    }

    @Override
    public void onResponse(byte[] responseData) {

        // The payload length comes straight from byte 1 as a signed byte, so a value of 0x80 or
        // more reads as negative and fails the dataLength > 0 check below.
        int dataLength = responseData[1];
        byte responseTag = ResponseParser.getResponseTag(responseData);

        if (responseTag == (byte) 0xBC) {
            if (dataLength > 0) {

                boolean isNameFinished = responseData[responseData.length - 1] == NAME_END;
                //remove 0x0A from device name string
                if (isNameFinished) {
                    // Subtracting one leaves the terminator out. For example, the packet BC 04 'A'
                    // 'b' 'c' 0A stores the three bytes "Abc".
                    dataLength -= 1;
                }

                nameBuffer.write(responseData, 2, dataLength);

                if (isNameFinished) {
                    // Decoded with the platform default charset, which is what String(byte[])
                    // uses.
                    deviceName = new String(nameBuffer.toByteArray());
                    CommandLogger.logResponse(this.getClass().getSimpleName(), responseData, true, "Device Name = " + deviceName);
                    // A terminator with no bytes collected before it ends the command with
                    // ERROR_DEVICE_NAME_IS_EMPTY, after the success line has already been logged.
                    if (deviceName.isEmpty()) {
                        CommandLogger.logError(this.getClass().getSimpleName(), responseData, "PROTOCOL FAILURE");
                        setState(STATE_COMPLETE_FAILED);
                        callback.onError(SmartPadError.ERROR_DEVICE_NAME_IS_EMPTY);
                    } else {
                        setState(STATE_COMPLETE_SUCCESS);
                        callback.onDeviceNameReceived(deviceName);
                    }
                }
            }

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
