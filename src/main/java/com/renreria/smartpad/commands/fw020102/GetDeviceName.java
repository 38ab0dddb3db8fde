/*
 * Requests the device name and builds it from one or more response packets tagged 0xBC, whose
 * payload bytes are gathered in a buffer across successive onResponse calls. A packet shorter than
 * 20 bytes ends the name. The name is then decoded and passed to the callback, or reported as an
 * error if it is empty. A NACK is mapped to a SmartPadError, and any other tag is treated as a
 * protocol failure. onCommandSent moves the state to STATE_SENT, and each finished response sets a
 * complete success or complete failed state.
 */
package com.renreria.smartpad.commands.fw020102;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

import java.io.ByteArrayOutputStream;

public class GetDeviceName extends SmartPadCommand {

    private String deviceName = "";
    /**
     * Persists across onResponse calls so each chunk's payload is appended in arrival order. It is
     * kept for the life of the instance.
     */
    private ByteArrayOutputStream nameBuffer;

    private Callback callback;

    public GetDeviceName(Callback callback)
    {
        super(callback);

        this.callback = callback;
        nameBuffer = new ByteArrayOutputStream();
    }


    protected String getUID()
    {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int sequence)
    {
        CommandLogger.logCommand(getClass().getSimpleName(), Protocol.REQUEST_GET_DEVICE_NAME_FW020102);
        return Protocol.REQUEST_GET_DEVICE_NAME_FW020102;
    }

    @Override
    public void onResponse(byte[] responseData)
    {
        // Read directly from byte 1 as a signed Java byte, so a value above 127 becomes negative
        // and fails the range check below.
        int length = responseData[1];
        byte tag = ResponseParser.getResponseTag(responseData);


        if (tag == (byte)0xBC)
        {
            // The declared length must fit in the bytes after the 2-byte header; for example, a
            // 20-byte packet allows at most 18. A chunk that fails this check is ignored with no
            // state change and no callback.
            if (length >= 0 && length <= responseData.length - 2)
            {
                // A full packet is 20 bytes, so any shorter packet is taken as the final chunk.
                // For example, a 25-byte name arrives as a 20-byte packet carrying 18 bytes, then
                // a 9-byte packet with length 7.
                boolean isLast = (responseData.length < 20);
                nameBuffer.write(responseData, 2, length);

                if (isLast)
                {
                    // Uses the platform default charset to turn the collected bytes into text.
                    deviceName = new String(nameBuffer.toByteArray());

                    CommandLogger.logResponse(getClass().getSimpleName(), responseData, true, "Device Name = " + deviceName);

                    if (deviceName.isEmpty()) {
                        CommandLogger.logError(getClass().getSimpleName(), responseData, "PROTOCOL FAILURE");
                        setState(STATE_COMPLETE_FAILED);
                        callback.onError(SmartPadError.ERROR_DEVICE_NAME_IS_EMPTY);
                    }
                    else {
                        setState(STATE_COMPLETE_SUCCESS);
                        callback.onDeviceNameReceived(deviceName);
                    }
                }
            }
        }
        else if (ResponseParser.isNACK(responseData))
        {
            String errorMessage = "";
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            byte code = ResponseParser.getNACKErrorCode(responseData);
            // Only NACK code 2 has its own error; every other code keeps ERROR_UNKNOWN.
            switch (code) {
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
            // Any tag other than 0xBC that is not a NACK ends the command as failed.
            CommandLogger.logError(getClass().getSimpleName(), responseData, "Error Protocol Failure");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed()
    {
        // A send failure only marks the command failed; the callback is not invoked here.
        CommandLogger.logSendFailed(getClass().getSimpleName());
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent()
    {
        CommandLogger.logSent(getClass().getSimpleName());
        setState(STATE_SENT);
    }

    /**
     * Adds the success hook to the shared error callback of Command.Callback.
     */
    public interface Callback
            extends Command.Callback
    {
        void onDeviceNameReceived(String deviceName);
    }
}
