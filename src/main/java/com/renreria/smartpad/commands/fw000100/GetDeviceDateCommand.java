/*
 * Requests the device clock and hands the decoded time to the callback as a long. A reply is
 * accepted only when its tag equals the literal 0xBD and its length field is 6. The six bytes from
 * index 2 are converted by ByteUtils.getMilliseconds. NACK code 2 becomes ERROR_INVALID_STATE, and
 * other NACK codes and any other reply become ERROR_UNKNOWN.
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
 * Reads the device clock: six date bytes after the header, converted to ms since the epoch.
 */
public class GetDeviceDateCommand extends SmartPadCommand {

    // ~ Private Fields ***************************************************************************************************************************

    private GetDeviceDateCommand.Callback callback;

    // ~ Constructors *****************************************************************************************************************************

    public GetDeviceDateCommand(final GetDeviceDateCommand.Callback callback) {
        super(callback);
        this.callback = callback;
    }

    // ~ Overrided Methods ************************************************************************************************************************

    @Override
    protected String getUID() {
        // All instances share the class name as their UID.
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.COMMAND_GET_DATE_TIME);
        // The shared constant is returned without copying, so it must stay unmodified.
        return Protocol.COMMAND_GET_DATE_TIME;
    }

    @Override
    public void onResponse(final byte[] response) {
        // The tag is a literal here rather than a Protocol constant. A reply with the right tag
        // but another length falls through to the NACK check and then to the protocol-failure
        // branch.
        if (ResponseParser.getResponseTag(response) == (byte) 0xBD && ResponseParser.getResponseLength(response) == 6) {
            // Offset 2 is where the six date bytes start, after the header.
            long timestamp = ByteUtils.getMilliseconds(response, 2);
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "Timestamp = " + timestamp);
            setState(STATE_COMPLETE_SUCCESS);
            callback.onDeviceDateReceived(timestamp);
        } else if (ResponseParser.isNACK(response)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, false, "NACK " + ResponseParser.getNACKErrorCode(response));
            setState(STATE_COMPLETE_FAILED);
            // Code 2 gives ERROR_INVALID_STATE; for example, code 3 gives ERROR_UNKNOWN.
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
        // Marks the request as sent until the reply arrives.
        setState(STATE_SENT);
    }

    // ~ Interfaces *******************************************************************************************************************************

    public interface Callback extends Command.Callback {

        void onDeviceDateReceived(long timeStamp);
    }
}
