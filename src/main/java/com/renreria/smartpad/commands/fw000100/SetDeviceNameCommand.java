/*
 * Sends one chunk of a device name. The frame holds the name tag, a length byte, the raw name
 * bytes, and a trailing NAME_END byte when the chunk is the last one. The class is package-private
 * and is built by the name chain, which splits longer names into two of these commands. Only an
 * exact ACK response counts as success.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;

import java.util.Arrays;

class SetDeviceNameCommand extends SmartPadCommand {

    /**
     * The tag and length bytes come first, so the name bytes start at index 2.
     */
    private static final int DATA_OFFSET = 2;

    /**
     * Appended only to the final chunk, and counted in the length byte.
     */
    private static final byte NAME_END = 10;

    public interface Callback extends Command.Callback {

        void onDeviceNameSet();

    }

    private Callback callback;
    private boolean isEndOfName = false;
    private byte[] name;

    SetDeviceNameCommand(byte[] name, boolean isEndOfName, Callback callback) {
        super(callback);
        this.callback = callback;
        this.isEndOfName = isEndOfName;
        this.name = name;
    }


    @Override
    protected String getUID() {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        // BB DATA_SIZE DEV_NAME [0A if last chunk]
        int nameEndSize = 0;
        if(isEndOfName) {
            nameEndSize += 1;
        }
        // Examples: a 5-byte last chunk gives an 8-byte array with length byte 6 (5 + 2 + 1 - 2).
        // An 18-byte first chunk gives a 20-byte array with length byte 18.
        byte[] command = new byte[name.length + DATA_OFFSET + nameEndSize];
        command[0] = Protocol.TAG_SET_DEVICE_NAME;
        // The length byte counts the name bytes plus the terminator but not the tag or length
        // bytes themselves. The byte cast holds for the chain's maximum of 18 + 1.
        command[1] = (byte) (name.length + DATA_OFFSET + nameEndSize - 2);

        System.arraycopy(name, 0, command, DATA_OFFSET, name.length);

        if(isEndOfName) {
            // The terminator takes the final slot, right after the copied name bytes.
            command[command.length - 1] = NAME_END;
        }

        CommandLogger.logCommand(getClass().getSimpleName(), command);
        return command;
    }



    /**
     * Any response other than an exact ACK is reported as ERROR_DEVICE_WAS_UNABLE_TO_SET_PROPERTY.
     */
    @Override
    public void onResponse(byte[] response) {
        if (Arrays.equals(response, Protocol.RESPONSE_ACKNOWLEDGED))
        {
            CommandLogger.logResponse(getClass().getSimpleName(), response, true, "ACK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onDeviceNameSet();
        } else
        {
            CommandLogger.logResponse(getClass().getSimpleName(), response, false, "NACK");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_DEVICE_WAS_UNABLE_TO_SET_PROPERTY);
        }

    }

    /**
     * Only sets the failed state, without calling the callback.
     */
    @Override
    public void onCommandSendFailed()
    {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent()
    {
        CommandLogger.logSent(this.getClass().getSimpleName());
        setState(STATE_SENT);
    }

}
