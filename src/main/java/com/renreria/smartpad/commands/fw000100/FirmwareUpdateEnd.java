/*
 * Builds the final request of a firmware upload from a stored CRC and maps the device's reply to
 * firmwareUpdateEnded or an error. The CRC is fixed at construction, so each image needs a new
 * command. Any NACK, whatever its code, is reported as ERROR_FIRMWARE_UPDATE_FAILED. A reply that
 * is neither an exact ACK nor a NACK gives ERROR_UNKNOWN.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

import java.util.Arrays;

/**
 * Ends a firmware upload with the CRC32 of the whole image; the device acknowledges only when its own CRC of the received image matches.
 */
public class FirmwareUpdateEnd extends SmartPadCommand {

    // ~ Private Fields ***************************************************************************************************************************

    private FirmwareUpdateEnd.Callback callback;
    /**
     * Held as a long so an unsigned 32-bit CRC fits without going negative; only its low 32 bits
     * are sent.
     */
    private long crc;

    // ~ Constructors *****************************************************************************************************************************

    public FirmwareUpdateEnd(final long crc, final FirmwareUpdateEnd.Callback callback) {
        super(callback);
        this.callback = callback;
        this.crc = crc;
    }

    // ~ Overrided Methods ************************************************************************************************************************

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        // The copy leaves the Protocol template untouched and adds four zeroed bytes for the CRC.
        byte[] bytes = Arrays.copyOf(Protocol.REQUEST_FIRMWARE_UPDATE_END, Protocol.REQUEST_FIRMWARE_UPDATE_END.length + 4);
        // CRC32, big-endian, after the two header bytes
        for (int i = 0; i < 4; i++) {
            // Shifts of 24, 16, 8 and 0 put the most significant byte first, and the cast keeps
            // only the low 8 bits of each. For crc 0x1A2B3C4D the tail is 1A 2B 3C 4D; any bits
            // above bit 31 are dropped.
            bytes[Protocol.REQUEST_FIRMWARE_UPDATE_END.length + i] = (byte) (crc >> (24 - 8 * i));
        }
        CommandLogger.logCommand(this.getClass().getSimpleName(), bytes);
        return bytes;
    }

    @Override
    public void onResponse(final byte[] response) {
        if (Arrays.equals(response, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "ACK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.firmwareUpdateEnded();
        } else if (ResponseParser.isNACK(response)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, false, "NACK " + ResponseParser.getNACKErrorCode(response));
            setState(STATE_COMPLETE_FAILED);
            // The NACK code is logged, but every code maps to the same error.
            callback.onError(SmartPadError.ERROR_FIRMWARE_UPDATE_FAILED);
        } else {
            CommandLogger.logError(this.getClass().getSimpleName(), response, "PROTOCOL FAILURE");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        // Marks the request as sent; the result of the device's CRC check arrives in onResponse.
        setState(STATE_SENT);
    }

    // ~ Interfaces *******************************************************************************************************************************

    public interface Callback extends Command.Callback {

        void firmwareUpdateEnded();
    }
}
