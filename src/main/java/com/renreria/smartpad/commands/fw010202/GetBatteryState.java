/*
 * Requests the battery level and charging flag from the peripheral and decodes the reply. A
 * success reply must carry the battery-state tag and a declared length of 2, with the level in
 * byte 2 and the charging flag in byte 3. NACK code 0x02 maps to ERROR_INVALID_STATE. Any other
 * NACK code, and any reply with the wrong tag or length that is not a NACK, ends as ERROR_UNKNOWN.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class GetBatteryState extends SmartPadCommand {

    /**
     * NOT_CHARGING is not used; charging is decided by comparing byte 3 with CHARGING.
     */
    private static final byte CHARGING = 0x01;
    private static final byte NOT_CHARGING = 0x00;
    private GetBatteryState.Callback callback;

    public GetBatteryState(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int seq) {
        CommandLogger.logCommand(getClass().getSimpleName(), Protocol.COMMAND_GET_BATTERY_STATE);
        return Protocol.COMMAND_GET_BATTERY_STATE;
    }

    @Override
    public void onResponse(byte[] bytes) {
        // The tag is read from every reply before the NACK check, so it is taken even from replies
        // that turn out to be NACKs.
        byte tag = ResponseParser.getResponseTag(bytes);

        // Both the tag and the length of 2 are required; a battery-state reply with any other
        // length is not decoded and goes to the later branches.
        if (tag == Protocol.TAG_BATTERY_STATE && ResponseParser.getResponseLength(bytes) == 2) {
            int level = ByteUtils.bytesToUINT8(bytes, 2);
            // Only an exact 0x01 counts as charging; every other value of byte 3, not just 0x00,
            // gives false.
            boolean charging = bytes[3] == CHARGING;
            CommandLogger.logResponse(getClass().getSimpleName(), bytes, true, " Level = " + level + " | Charging = " + charging);
            setState(STATE_COMPLETE_SUCCESS);
            // The state is set to success before the callback receives the decoded level and flag.
            callback.onBatteryStateReceived(level, charging);
        } else if (ResponseParser.isNACK(bytes)){
            String reason = "";
            // Starts as ERROR_UNKNOWN so a NACK code other than 0x02 still reports a failure.
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            switch(ResponseParser.getNACKErrorCode(bytes)) {
                case 0x02:
                    reason = reason + "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    error = SmartPadError.ERROR_INVALID_STATE;
                    break;
                default:
                    reason = "Unimplemented Error Code";
            }
            CommandLogger.logResponse(getClass().getSimpleName(), bytes, false, "NACK " + reason);
            setState(STATE_COMPLETE_FAILED);
            callback.onError(error);
        } else {
            CommandLogger.logError(getClass().getSimpleName(), bytes, "Error Protocol Failure");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    /**
     * Only the state changes on a failed send; no callback is called.
     */
    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(getClass().getSimpleName());
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(getClass().getSimpleName());
        setState(STATE_SENT);
    }

    /**
     * onBatteryStateReceived gets the level decoded from byte 2 and the flag from byte 3; failures
     * arrive through the inherited onError.
     */
    public interface Callback extends Command.Callback {

        /**
         * Invoked when the battery level and charging state are received from the peripheral.
         */
        void onBatteryStateReceived(int level, boolean charging);

    }

}
