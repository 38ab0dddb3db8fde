/*
 * Asks the device to enter firmware update mode and reports the answer. getCommandBytes returns
 * the fixed start request. onResponse uses ResponseParser to sort the reply into three cases: an
 * ACK completes successfully and calls firmwareUpdateStarted, a NACK fails with an error chosen
 * from its error code, and anything else fails with an unknown error.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class FirmwareUpdateStart extends SmartPadCommand {

    // ~ Private Fields ***************************************************************************************************************************

    private FirmwareUpdateStart.Callback callback;

    // ~ Constructors *****************************************************************************************************************************

    public FirmwareUpdateStart(final FirmwareUpdateStart.Callback callback) {
        super(callback);
        this.callback = callback;
    }

    // ~ Overrided Methods ************************************************************************************************************************

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.REQUEST_FIRMWARE_UPDATE_START);
        return Protocol.REQUEST_FIRMWARE_UPDATE_START;
    }

    @Override
    public void onResponse(byte[] response) {
        if (ResponseParser.equals(response, Protocol.RESPONSE_ACKNOWLEDGED)) {
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, true, "ACK");
            setState(STATE_COMPLETE_SUCCESS);
            callback.firmwareUpdateStarted();
        } else if (ResponseParser.isNACK(response)) {
            // Starts empty and gets one description appended by the switch for the log line.
            String error = "";
            SmartPadError mobileError = SmartPadError.ERROR_UNKNOWN;
            // Only error code 2 maps to a specific error, ERROR_INVALID_STATE; any other code
            // keeps ERROR_UNKNOWN and is logged as unimplemented. For a NACK with code 2 the log
            // reads "NACK ERROR_INVALID_STATE - ..." and onError receives ERROR_INVALID_STATE.
            switch (ResponseParser.getNACKErrorCode(response)) {
                case 2:
                    error += "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    mobileError = SmartPadError.ERROR_INVALID_STATE;
                    break;
                default:
                    error += "Unimplemented Error Code";
            }
            CommandLogger.logResponse(this.getClass().getSimpleName(), response, false, "NACK " + error);
            // Unlike the confirmation commands, a NACK here is a failure, because the device
            // refused to start the update.
            setState(STATE_COMPLETE_FAILED);
            callback.onError(mobileError);
        } else {
            CommandLogger.logError(this.getClass().getSimpleName(), response, "Error Protocol Failure");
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
        setState(STATE_SENT);
    }

    // ~ Interfaces *******************************************************************************************************************************

    public interface Callback extends Command.Callback {

        void firmwareUpdateStarted();
    }
}
