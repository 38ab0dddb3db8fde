/*
 * Tells the peripheral to disconnect, choosing one of two fixed Protocol commands by the keepState
 * flag. keepState defaults to true and is read each time getCommandBytes runs, so setKeepState
 * must be called before the command is sent to take effect. An exact acknowledged reply calls
 * onForceDisconnect. NACK code 0x01 maps to ERROR_DEVICE_CANNOT_PROCESS_THE_COMMAND, and anything
 * else ends with ERROR_UNKNOWN.
 */
package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class ForceDisconnect extends SmartPadCommand{

    private ForceDisconnect.Callback callback;
    /**
     * true selects COMMAND_FORCE_DISCONNECT_AND_KEEP_STATE; false selects
     * COMMAND_FORCE_DISCONNECT_AND_GO_IDLE.
     */
    private boolean keepState = true;

    public ForceDisconnect(Callback callback) {
        super(callback);
        this.callback = callback;
    }

    public boolean getKeepState() {
        return keepState;
    }

    public void setKeepState(boolean keepState) {
        this.keepState = keepState;
    }

    @Override
    protected String getUID() {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int seq) {
        // The choice is made per send, so changing keepState between retries changes the bytes
        // sent.
        byte[] data = keepState ? Protocol.COMMAND_FORCE_DISCONNECT_AND_KEEP_STATE : Protocol.COMMAND_FORCE_DISCONNECT_AND_GO_IDLE;
        CommandLogger.logCommand(getClass().getSimpleName(), data);
        return data;
    }

    @Override
    public void onResponse(byte[] bytes) {
        if(ResponseParser.equals(bytes, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(getClass().getSimpleName(), bytes, true,"ACK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onForceDisconnect();
        } else if(ResponseParser.isNACK(bytes)) {
            String reason = "";
            // Only code 0x01 is listed, so every other NACK code reports ERROR_UNKNOWN.
            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            switch(ResponseParser.getNACKErrorCode(bytes)) {
                case 0x01:
                    reason = reason + "ERROR_GENERAL – the command can’t be processed for any reason";
                    error = SmartPadError.ERROR_DEVICE_CANNOT_PROCESS_THE_COMMAND;
                    break;

                default:
                    reason = "Unimplemented Error Code";
            }
            CommandLogger.logResponse(getClass().getSimpleName(), bytes, false, "NACK " + reason);
            setState(STATE_COMPLETE_FAILED);
            callback.onError(error);
        } else {
            // A reply that is neither the exact acknowledgement nor a NACK is treated as a
            // protocol failure.
            CommandLogger.logError(getClass().getSimpleName(), bytes, "Error Protocol Failure");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    /**
     * No callback is called on a send failure; only the state changes.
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

    public interface Callback extends Command.Callback {

        /**
         *  Invoked when the disconnection trigger is invoked.
         */
        void onForceDisconnect();
    }
}
