/*
 * Asks the device to wait for the user to confirm the connection and reports the outcome through
 * its callback. The constructor extends the inherited discard timeout to forty seconds because the
 * answer depends on a person. getCommandBytes returns the fixed request, and onResponse matches
 * the reply against two known answers. A confirmation and a device-side timeout both complete the
 * command successfully and call separate callback methods; anything else completes it as failed
 * with an unknown error.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;

import java.util.Arrays;

public class ConnectionConfirmationNeededCommand extends SmartPadCommand {

    // ~ Private Fields ***************************************************************************************************************************

    private ConnectionConfirmationNeededCommand.Callback callback;

    // ~ Constructors *****************************************************************************************************************************

    public ConnectionConfirmationNeededCommand(final ConnectionConfirmationNeededCommand.Callback callback) {
        super(callback);
        this.callback = callback;

        // Allow 40 seconds for the user to confirm the pairing.
        setDiscardTimeout(40000);
    }

    // ~ Overrided Methods ************************************************************************************************************************

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.REQUEST_CONNECTION_CONFIRMATION_NEEDED);
        // Returns the protocol constant itself, not a copy, and returns it for any packetIndex.
        return Protocol.REQUEST_CONNECTION_CONFIRMATION_NEEDED;
    }

    @Override
    public void onResponse(final byte[] response) {
        if (Arrays.equals(response, Protocol.RESPONSE_CONNECTION_CONFIRMATION_OK)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "CONNECTION CONFIRMATION OK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onConnectionConfirmation();
        } else if (Arrays.equals(response, Protocol.RESPONSE_CONNECTION_CONFIRMATION_TIMEOUT)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, false, "CONNECTION CONFIRMATION TIMEOUT");
            // A timeout reported by the device is a valid answer, so the command still completes
            // successfully and the separate timeout callback carries the outcome.
            setState(STATE_COMPLETE_SUCCESS);
            callback.onConnectionConfirmationTimeout();
        } else {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, false, "CONNECTION CONFIRMATION TIMEOUT");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        // Only the state is set on a send failure; the callback is not told.
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        // STATE_SENT marks the request as written while the reply, which may take up to the
        // forty-second discard timeout, is still pending.
        setState(STATE_SENT);
    }

    // ~ Interfaces *******************************************************************************************************************************

    interface Callback extends Command.Callback {

        void onConnectionConfirmation();

        void onConnectionConfirmationTimeout();
    }
}
