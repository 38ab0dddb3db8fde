/*
 * Tells the device that no user confirmation is needed for the connection and reports whether the
 * device agreed. getCommandBytes returns a fixed request. onResponse accepts only an ACK or a NACK
 * reply, compared byte for byte, and turns each into a call to onConnectionConfirmation with true
 * or false. Any other reply marks the command failed and reports an unknown error, while the send
 * hooks only move the inherited state.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;

import java.util.Arrays;

public class ConnectionConfirmationNotNeededCommand extends SmartPadCommand {

    // ~ Private Fields ***************************************************************************************************************************

    private ConnectionConfirmationNotNeededCommand.Callback callback;

    // ~ Constructors *****************************************************************************************************************************

    public ConnectionConfirmationNotNeededCommand(final ConnectionConfirmationNotNeededCommand.Callback callback) {
        super(callback);
        // Held typed as this class's Callback so onResponse can reach onConnectionConfirmation.
        this.callback = callback;
    }

    // ~ Overrided Methods ************************************************************************************************************************

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.REQUEST_CONNECTION_CONFIRMATION_NOT_NEEDED);
        return Protocol.REQUEST_CONNECTION_CONFIRMATION_NOT_NEEDED;
    }

    @Override
    public void onResponse(final byte[] response) {
        // Arrays.equals needs the same length and the same bytes, so a reply with extra bytes
        // after an ACK falls through to the failure branch.
        if (Arrays.equals(response, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "ACK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onConnectionConfirmation(true);
        } else if (Arrays.equals(response, Protocol.RESPONSE_NOT_ACKNOWLEDGED)) {
            // NACK is still a completed exchange (STATE_COMPLETE_SUCCESS); the caller learns the rejection only
            // through the false argument.
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, false, "NACK - PROTOCOL GRAPH INCOMPLETE");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onConnectionConfirmation(false);
        } else {
            // An unrecognised reply is logged as an error and ends in the failed state, unlike a
            // NACK.
            CommandLogger.logError(this.getClass().getSimpleName(), response, "PROTOCOL FAILURE");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        // A send failure sets only the failed state and does not call the callback.
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        // The command then stays in STATE_SENT until onResponse moves it to one of the completed
        // states.
        setState(STATE_SENT);
    }

    // ~ Interfaces *******************************************************************************************************************************

    interface Callback extends Command.Callback {

        void onConnectionConfirmation(boolean accepted);
    }
}
