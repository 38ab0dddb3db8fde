/*
 * Builds and sends the set-device-name request. The constructor encodes the name as UTF-8 and cuts
 * it into one or two packets, each holding an opcode, a size byte and up to 18 name bytes, which
 * getCommandBytes hands out by index. The reply is sorted into ACK, NACK with an error code, or
 * anything else. Each case sets a completed state before the callback hears of it.
 */
package com.renreria.smartpad.commands.fw020102;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * <h1>SetDeviceName Command</h1>
 * <pre>
 SmartPad Command - Set Device Name
 This command is used to set SmartPad Device Name.

 The format of the command is:

 +------------+----------+-----------------------+
 |Opcode (1B) | Size(1B) | Name data(n Bytes)    |
 +------------+----------+-----------------------+
 | 0xBB       | n        | name data as string   |
 +------------+----------+-----------------------+

 Each packet carries at most 18 bytes of name data; a longer name is split into two packets.
 </pre>
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class SetDeviceName extends SmartPadCommand {

    // Opcode and size take the first two bytes of every packet, so name data starts at index 2.
    private static final int DATA_OFFSET = 2;

    /**
     * <h1>Command callback</h1>
     */
    public interface Callback extends Command.Callback {
        void onDeviceNameSet();
    }

    private byte[] name;
    private int packetsCount;
    ArrayList<byte[]> packets = new ArrayList<>();
    private Callback callback;

    public SetDeviceName(String name, Callback callback) throws UnsupportedEncodingException {
        super(callback);
        this.callback = callback;
        this.name = name.getBytes("UTF-8");
        // A 26-byte name, the most the chain accepts, gives two packets: the first carries 18
        // bytes copied from offset 0 (20 bytes with header), the second the remaining 8 copied
        // from offset 18 (10 bytes). A 10-byte name gives one 12-byte packet.
        packetsCount = this.name.length >= 18 ? 2 : 1;
        int dataLength = this.name.length;
        for (int i = 0; i < packetsCount; i++) {
            int size = dataLength > 18 ? 18 : dataLength;
            byte[] packet = new byte[size + DATA_OFFSET];
            packet[0] = Protocol.TAG_SET_DEVICE_NAME;
            packet[1] = (byte) size;
            System.arraycopy(this.name, i * 18, packet, DATA_OFFSET, size);
            packets.add(packet);
            // dataLength counts the bytes still to copy, which caps the size of the next packet.
            dataLength -= size;
        }
    }

    @Override
    public int getCommandPacketsCount() {
        return packetsCount;
    }

    @Override
    protected String getUID() {
        // Returns the fully qualified class name, so every instance of this command reports the
        // same UID.
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetId) {
        // Any id past the last packet yields null instead of reaching the list.
        if (packetId >= packetsCount) return null;
        CommandLogger.logCommand(getClass().getSimpleName(), packets.get(packetId));
        return packets.get(packetId);
    }

    @Override
    public void onResponse(byte[] responseBytes) {
        // Only an exact match with the acknowledged response counts as success. STATE_COMPLETE_SUCCESS is set
        // before the caller is told.
        if (ResponseParser.equals(responseBytes, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(getClass().getSimpleName(), responseBytes, true, "ACK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onDeviceNameSet();
        } else if (ResponseParser.isNACK(responseBytes)) {
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            String message = "";
            // Code 1 means the name data was rejected and code 2 a wrong operational mode. Any
            // other code keeps ERROR_UNKNOWN and replaces the message.
            switch (ResponseParser.getNACKErrorCode(responseBytes)) {
                case 1:
                    message += "ERROR_GENERAL – the central has sent invalid name data";
                    error = SmartPadError.ERROR_SENT_DATA_IS_NOT_VALID;
                    break;
                case 2:
                    message += "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    error = SmartPadError.ERROR_INVALID_STATE;
                    break;
                default:
                    message = "Unimplemented Error Code";
                    break;
            }
            CommandLogger.logResponse(getClass().getSimpleName(), responseBytes, false, "NACK " + message);
            setState(STATE_COMPLETE_FAILED);
            callback.onError(error);
        } else {
            // A reply that is neither ACK nor NACK is logged as a protocol failure and reported as
            // ERROR_UNKNOWN.
            CommandLogger.logError(getClass().getSimpleName(), responseBytes, "Error Protocol Failure");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed() {
        // Only logs and marks the command failed; no callback method is invoked here.
        CommandLogger.logSendFailed(getClass().getSimpleName());
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        // Logging only, since success or failure is decided in onResponse.
        CommandLogger.logSent(getClass().getSimpleName());
    }

}
