/*
 * Requests the battery state and decodes the tagged reply into a level and a charging flag for the
 * callback. The reply is accepted only when its tag is the battery-state tag and its length field
 * is 2. A NACK maps code 2 to ERROR_INVALID_STATE and other codes to ERROR_UNKNOWN, and anything
 * else is an unknown error.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

/**
 * Reads the battery level (percent, byte 2) and the charging flag (byte 3, 1 means charging).
 */
public class GetDeviceBatteryStatusCommand extends SmartPadCommand {

    // ~ Private Fields ***************************************************************************************************************************

    private GetDeviceBatteryStatusCommand.Callback callback;

    // ~ Constructors *****************************************************************************************************************************

    public GetDeviceBatteryStatusCommand(final GetDeviceBatteryStatusCommand.Callback callback) {
        super(callback);
        this.callback = callback;
    }

    // ~ Overrided Methods ************************************************************************************************************************

    @Override
    protected String getUID() {
        // All instances have the same UID, the class name.
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.COMMAND_GET_BATTERY_STATE);
        // Returns the shared Protocol array itself, so it must not be modified.
        return Protocol.COMMAND_GET_BATTERY_STATE;
    }

    @Override
    public void onResponse(final byte[] response) {
        // Both checks must pass before bytes 2 and 3 are read; a battery tag with any other length
        // is handled as a protocol failure.
        if (ResponseParser.getResponseTag(response) == Protocol.TAG_BATTERY_STATE && ResponseParser.getResponseLength(response) == 2) {
            // Byte 2 holds the level; for 0x64 the callback gets 100.
            int level = ByteUtils.bytesToUINT8(response, 2);
            // Only the value 1 counts as charging; 0, 2 or any other value gives false.
            boolean charging = response[3] == 1;
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "Level = " + level + " | Charging = " + charging);
            setState(STATE_COMPLETE_SUCCESS);
            // The state is set before the callback, after the decoded values are logged.
            callback.onDeviceBatteryStateReceived(level, charging);
        } else if (ResponseParser.isNACK(response)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, false, "NACK " + ResponseParser.getNACKErrorCode(response));
            setState(STATE_COMPLETE_FAILED);
            callback.onError(ResponseParser.getNACKErrorCode(response) == 2 ? SmartPadError.ERROR_INVALID_STATE : SmartPadError.ERROR_UNKNOWN);
        } else {
            CommandLogger.logError(this.getClass().getSimpleName(), response, "PROTOCOL FAILURE");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        // A send failure only sets the failed state.
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        // Marks the request as sent; the reply is handled in onResponse.
        setState(STATE_SENT);
    }

    // ~ Interfaces *******************************************************************************************************************************

    public interface Callback extends Command.Callback {

        void onDeviceBatteryStateReceived(int level, boolean isCharging);
    }
}
