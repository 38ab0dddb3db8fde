/*
 * Sends a fixed protocol byte sequence that asks the device to start a firmware update, then sorts
 * the single response into ACK, NACK with an error code, or anything else. Each outcome sets the
 * command state before notifying the callback. A failed send only changes the state and never
 * calls the callback.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

public class RequestFirmwareUpdate extends SmartPadCommand
{

    /**
     * Because it extends Command.Callback, failures arrive through the inherited onError and
     * success through firmwareUpdateRequestCompleted.
     */
    public interface Callback extends Command.Callback {

        void firmwareUpdateRequestCompleted();

    }

    /**
     * This is the same object handed to super, kept here with the narrower type so the success
     * method can be reached.
     */
    private RequestFirmwareUpdate.Callback callback;

    public RequestFirmwareUpdate(Callback callback)
    {
        super(callback);
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {

        CommandLogger.logCommand(this.getClass().getSimpleName(), Protocol.REQUEST_FIRMWARE_UPDATE_MCU);
        return Protocol.REQUEST_FIRMWARE_UPDATE_MCU;
    }

    @Override
    public void onResponse(byte[] response)
    {
        // ResponseParser.equals decides ACK here, whereas the date and name commands compare with
        // Arrays.equals.
        if (ResponseParser.equals(response, Protocol.RESPONSE_ACKNOWLEDGED))
        {
            CommandLogger.logResponse(getClass().getSimpleName(), response, true, "ACK");
            // STATE_COMPLETE_SUCCESS marks success and STATE_COMPLETE_FAILED failure, the same values the other commands in
            // this package use.
            setState(STATE_COMPLETE_SUCCESS);
            callback.firmwareUpdateRequestCompleted();
        }
        else if (ResponseParser.isNACK(response))
        {
            SmartPadError error;
            StringBuilder errorBuilder = new StringBuilder();
            // ERROR_UNKNOWN stays in place unless the NACK code is 1 or 2. Example: code 3 logs
            // "Unimplemented Error Code" and reports ERROR_UNKNOWN.
            error = SmartPadError.ERROR_UNKNOWN;
            switch (ResponseParser.getNACKErrorCode(response)) {
                case 1:
                {
                    errorBuilder.append("ERROR_GENERAL – the central has sent invalid date");
                    error = SmartPadError.ERROR_SENT_DATA_IS_NOT_VALID;
                    break;
                }
                case 2:
                {
                    errorBuilder.append("ERROR_INVALID_STATE - the command has been used in an incorrect operational mode");
                    error = SmartPadError.ERROR_INVALID_STATE;
                    break;
                }
                default:
                {
                    errorBuilder.append("Unimplemented Error Code");
                    break;
                }
            }
            String errorMsg = errorBuilder.toString();
            CommandLogger.logResponse(getClass().getSimpleName(), response, false, "NACK "+errorMsg);

            setState(STATE_COMPLETE_FAILED);
            callback.onError(error);
        }
        else
        {
            // A response that is neither ACK nor NACK is logged as a protocol failure and reported
            // as ERROR_UNKNOWN.
            CommandLogger.logError(getClass().getSimpleName(), response,"Error Protocol Failure");
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    /**
     * Only the state changes here; unlike a failed response, a failed send does not call onError.
     */
    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(this.getClass().getSimpleName());
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(this.getClass().getSimpleName());
        setState(STATE_SENT);
    }


}
