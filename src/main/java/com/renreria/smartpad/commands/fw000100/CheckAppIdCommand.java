/*
 * Asks the device whether a six-byte application id is recognised, by sending an eight-byte
 * request and turning the single reply into a callback. The constructor checks and holds the id,
 * getCommandBytes builds the request from it, and the send hooks and onResponse move the inherited
 * state from sent to a completed state. An ACK and a NACK both count as valid answers and complete
 * successfully, passing true or false to the callback, while any other reply completes as failed
 * with an unknown error.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;

import java.util.Arrays;

public class CheckAppIdCommand extends SmartPadCommand {

    // ~ Private Fields ***************************************************************************************************************************

    private byte[] appId;
    /**
     * Kept typed as this class's Callback, next to the copy handed to super, so onResponse can
     * call onApplicationIdChecked.
     */
    private CheckAppIdCommand.Callback callback;

    // ~ Constructors *****************************************************************************************************************************

    public CheckAppIdCommand(final byte[] appId, final CheckAppIdCommand.Callback callback) {
        super(callback);
        // A null id or one of the wrong length fails here, at construction, so getCommandBytes can
        // rely on exactly six bytes; the array is stored by reference, so later changes by the
        // caller show up in the request.
        if (appId == null || appId.length != 6) {
            throw new IllegalArgumentException("Invalid app id! Must be array of 6 bytes!!!");
        }
        this.appId = appId;
        this.callback = callback;
    }

    // ~ Overrided Methods ************************************************************************************************************************

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        // The request prefix is copied to the start, then the six id bytes fill positions 2 to 7,
        // so only the first two prefix bytes remain and 2 + 6 = 8 bytes in all; the same bytes are
        // built for any packetIndex.
        byte[] bytes = new byte[8];
        System.arraycopy(Protocol.REQUEST_CHECK_APP_ID, 0, bytes, 0, Protocol.REQUEST_CHECK_APP_ID.length);
        System.arraycopy(appId, 0, bytes, 2, appId.length);

        CommandLogger.logCommand(this.getClass().getSimpleName(), bytes);
        return bytes;
    }

    @Override
    public void onResponse(final byte[] response) {
        if (Arrays.equals(response, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "ACK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onApplicationIdChecked(true);
        } else if (Arrays.equals(response, Protocol.RESPONSE_NOT_ACKNOWLEDGED)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, false, "NACK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.onApplicationIdChecked(false);
        } else {
            CommandLogger.logError(this.getClass().getSimpleName(), response, "PROTOCOL FAILURE");
            // STATE_COMPLETE_FAILED is the failure state; STATE_COMPLETE_SUCCESS above is used for both ACK and NACK because
            // both are valid answers.
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        // A send failure only sets the failed state; the callback is not called here.
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        setState(STATE_SENT);
    }

    // ~ Interfaces *******************************************************************************************************************************

    interface Callback extends Command.Callback {

        void onApplicationIdChecked(boolean isRecognized);
    }
}
