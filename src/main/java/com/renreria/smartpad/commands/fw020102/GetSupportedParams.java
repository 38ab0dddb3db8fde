/*
 * Requests the table of supported device parameters, which can span several responses tagged 0xE3.
 * Each response is stored until one arrives whose length is below 18. The payloads are then joined
 * into one array, read as 6-byte entries of an unsigned 16-bit id and a 32-bit value, and
 * delivered as a sorted map. A NACK maps to an error, and any other tag is a protocol failure.
 */
package com.renreria.smartpad.commands.fw020102;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.DataReader;
import com.renreria.smartpad.utils.ResponseParser;

import java.util.ArrayList;
import java.util.TreeMap;

public class GetSupportedParams
        extends SmartPadCommand
{

    /**
     * The largest payload one packet can carry. A full packet means more packets follow.
     */
    private static final short MAX_PACKET_LENGTH = (short) 18;

    private Callback callback;

    /**
     * Holds the raw response arrays across onResponse calls until the list ends; it is cleared
     * after delivery.
     */
    ArrayList<byte[]> packets = new ArrayList<>();
    private DeviceMode deviceMode;

    public GetSupportedParams(Callback callback)
    {
        super(callback);

        this.callback = callback;
    }


    protected String getUID()
    {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int sequence)
    {
        CommandLogger.logCommand(getClass().getSimpleName(), Protocol.COMMAND_GET_SUPPORTED_PARAMS);
        return Protocol.COMMAND_GET_SUPPORTED_PARAMS;
    }

    @Override
    public void onResponse(byte[] responseData)
    {
        byte tag = ResponseParser.getResponseTag(responseData);

        if (tag == (byte)0xE3)
        {
            short length = (short) ResponseParser.getResponseLength(responseData);

            CommandLogger.logResponse(getClass().getSimpleName(), responseData, true,"--");
            packets.add(responseData);

            // a packet shorter than the maximum ends the parameter list
            if (length < MAX_PACKET_LENGTH)
            {
                // Every earlier packet is counted as a full 18 bytes and the last one by its own
                // length. For example, three packets with a last length of 6 give 6 + 2*18 = 42
                // bytes, which is 7 entries.
                int fullParamsLength = (length + (packets.size()-1) * MAX_PACKET_LENGTH);
                byte[] param = new byte[Math.max(fullParamsLength, 0)];

                int position = 0;

                for (byte[] pack: packets) {
                    // Copies from offset 2, past the header, and caps the count at the space left.
                    // Bytes beyond the declared total, such as trailing bytes in the last packet,
                    // are therefore not copied.
                    int count = Math.min(pack.length - 2, param.length - position);
                    if (count > 0) {
                        System.arraycopy(pack, 2, param, position, count);
                        position = position + count;
                    }
                }

                DataReader reader = new DataReader(param);

                TreeMap<Short, Integer> params = new TreeMap<>();

                // Integer division drops any remainder shorter than 6 bytes. For example, 40 bytes
                // yield 6 entries and the last 4 bytes are ignored.
                for (int i = 0; i<fullParamsLength/6; i++ ){

                    // Casting to short turns ids above 32767 into negative keys, so the TreeMap
                    // sorts them first. A repeated id keeps the value read last.
                    short id = (short)reader.readUShort();
                    int value = reader.readUInt();
                    params.put(id,value);
                }

                // Passes no raw bytes because the decoded map is logged in place of a single
                // packet.
                CommandLogger.logResponse(getClass().getSimpleName(), null, true,"++" + params);

                setState(STATE_COMPLETE_SUCCESS);
                callback.onSupportedParametersReceived(params);

                // Clearing after delivery lets a later list start with an empty packet collection.
                packets.clear();
            }
        }
        else if (ResponseParser.isNACK(responseData))
        {
            String errorMessage = "";
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            byte code = ResponseParser.getNACKErrorCode(responseData);
            // Code 1 means the device cannot run the command, and code 2 means a wrong operating
            // mode.
            switch (code) {
                case 1:
                    errorMessage += "ERROR_GENERAL – the requested command cannot be executed for any reason";
                    error = SmartPadError.ERROR_DEVICE_CANNOT_PROCESS_THE_COMMAND;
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
            CommandLogger.logError(getClass().getSimpleName(), responseData, "Error Protocol Failure");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed()
    {
        // A send failure only marks the command failed; the callback is not invoked.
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
        void onSupportedParametersReceived(TreeMap<Short, Integer> params);
    }

}
