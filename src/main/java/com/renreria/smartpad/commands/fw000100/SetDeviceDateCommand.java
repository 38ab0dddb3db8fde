/*
 * Sets the device date by sending one frame: the date tag, a length byte of 6, then six bytes that
 * ByteUtils.getDate produces from the stored milliseconds. Only an exact ACK counts as success.
 * Any other response is reported as ERROR_DEVICE_WAS_UNABLE_TO_SET_PROPERTY.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CommandLogger;

import java.util.Arrays;

public class SetDeviceDateCommand extends SmartPadCommand
{

    public interface Callback extends Command.Callback
    {
        void onDeviceDateSet();
    }

    private Callback callback;
    /**
     * Stored as given and converted on each getCommandBytes call rather than at construction.
     */
    private long dateInMilis;

    public SetDeviceDateCommand(long dateInMilis, Callback callback)
    {
        super(callback);
        this.callback = callback;
        this.dateInMilis = dateInMilis;
    }

    @Override
    protected String getUID() {
        return getClass().getName();
    }


    @Override
    public byte[] getCommandBytes(int packetIndex)
    {
        // The length is fixed at 8 for every packet, and only the first six bytes of the converted
        // date are sent.
        byte[] command = new byte[8];
        command[0] = Protocol.TAG_SET_DATE_TIME;
        command[1] = (byte) 0x06;
        // ByteUtils.getDate must return at least six bytes, or the indexing below throws
        // ArrayIndexOutOfBoundsException.
        byte[] date = ByteUtils.getDate(dateInMilis);

        command[2] = date[0];
        command[3] = date[1];
        command[4] = date[2];
        command[5] = date[3];
        command[6] = date[4];
        command[7] = date[5];

        CommandLogger.logCommand(getClass().getSimpleName(), command, "Set date to: "+dateInMilis);

        return command;
    }

    @Override
    public void onResponse(byte[] response)
    {
        // Any response that is not an exact ACK, malformed ones included, is treated as a NACK,
        // and no error code is read from it.
        if (Arrays.equals(response, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(getClass().getSimpleName(), response, true, "ACK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onDeviceDateSet();
        } else {
            CommandLogger.logResponse(getClass().getSimpleName(), response, false, "NACK");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_DEVICE_WAS_UNABLE_TO_SET_PROPERTY);
        }
    }

    /**
     * Only sets the failed state; the callback is not notified of the send failure.
     */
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
