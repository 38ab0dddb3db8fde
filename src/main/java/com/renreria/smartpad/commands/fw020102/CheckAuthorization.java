package com.renreria.smartpad.commands.fw020102;

import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;

import java.util.Arrays;

/**
 * This is an implementation of the 0xE6 Check Authorization Command for FW 02.01.02 peripherals.
 *
 * Check Authorization is an authorization (ownership) check of the central app by the peripheral.
 * Command structure:
 *
 * Command(Cntrl) 	0xE6 	-
 * Length 	0x06 	-
 * Application id	<app id>	6 bytes
 *
 *  The peripheral responses may be either of the following user confirmation statuses:
 *
 * User Confirmation Acknowledged 	0x50 	-
 * Application id	<app id>	6 bytes
 *
 *  Data Session Authorization Check Error 	0x51 	-
 * Application id	<app id>	6 bytes
 * Data Session Authentication Error (NACK) 	1 byte
 *
 *  Command shall respond with one of the following NACK errors:
 *
 * CHECK_AUTH_ERROR_RECOGNIZED_BUT_IN_UC
 * CHECK_AUTH_ERROR_NOT_RECOFNIZED_AND_IN_UC
 * CHECK_AUTH_ERROR_NOT_RECOGNIZED_IN_DR
 */
public class CheckAuthorization extends SmartPadCommand {
    /**
     * Success is a 0x50 response echoing the app id; anything else is reported through the
     * inherited onError.
     */
    public interface Callback extends Command.Callback {
        void onAuthorizationSuccess();
    }

    private byte[] centralId;
    private Callback callback;

    public CheckAuthorization(byte[] centralId, Callback callback) {
        super(callback);
        // The id is validated once, here, because it cannot be changed after construction.
        if (centralId == null || centralId.length != 6) {
            throw new IllegalArgumentException("Invalid central id! It must be a 6-bytes array!");
        }
        this.centralId = centralId;
        this.callback = callback;
    }

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        // Frame layout: 0xE6 tag, length 6, then the six id bytes starting at offset 2.
        byte[] bytes = createDataArray((byte) 0xE6, 6);
        System.arraycopy(centralId, 0, bytes, 2, centralId.length);

        CommandLogger.logCommand(getClass().getSimpleName(), bytes);
        return bytes;
    }

    @Override
    public void onResponse(byte[] response) {
        // Assumes at least 8 bytes: tag, length and a 6-byte id; the id must match before the code
        // is examined.
        byte responseCode = response[0];
        byte[] appId = new byte[6];
        System.arraycopy(response, 2, appId, 0, 6);

        if (!Arrays.equals(appId, centralId)) {
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.APPLICATION_ID_MISMATCH);
            return;
        }

        switch (responseCode) {
            case 0x50: {
                // Log & Result
                CommandLogger.logResponse(getClass().getSimpleName(), response, true, "USER_CONFIRMATION_ACKNOWLEDGED");

                // Done !
                setState(STATE_COMPLETE_SUCCESS);
                callback.onAuthorizationSuccess();
                return;
            }

            // 0x51 carries the id followed by one error byte, which is read from the end of the
            // response.
            case 0x51: {
                SmartPadError error = SmartPadError.ERROR_UNKNOWN;
                String errorString = "";
                byte errorCode = response[response.length - 1];

                // Codes: 0 recognised but in user confirmation mode, 1 not recognised and in user
                // confirmation mode, 2 not recognised in the DR state.
                switch (errorCode) {
                    case 2: {
                        errorString = "CHECK_AUTH_ERROR_NOT_RECOGNIZED_IN_DR";
                        error = SmartPadError.ERROR_NOT_AUTH_FOR_DATA_SESSION;
                        break;
                    }
                    case 1: {
                        errorString = "CHECK_AUTH_ERROR_NOT_RECOFNIZED_AND_IN_UC";
                        error = SmartPadError.ERROR_DEVICE_NOT_RECOGNIZED_AND_IN_USER_CONFIRMATION;
                        break;
                    }
                    case 0: {
                        errorString = "CHECK_AUTH_ERROR_RECOGNIZED_BUT_IN_UC";
                        error = SmartPadError.ERROR_DEVICE_IN_USER_CONFIRMATION;
                        break;
                    }
                    default: {
                        errorString = "Unimplemented Error Code";
                    }
                }

                // Log
                CommandLogger.logResponse(getClass().getSimpleName(), response, false, "NACK " + errorString);

                // Done !
                setState(STATE_COMPLETE_FAILED);
                callback.onError(error);
                return;
            }

            default:
            {
                // Protocol Error
                CommandLogger.logError(getClass().getSimpleName(), response, "Error Protocol Failure");

                // Done !
                setState(STATE_COMPLETE_FAILED);
                callback.onError(SmartPadError.ERROR_UNKNOWN);
                return;
            }
        }
    }

    @Override
    public void onCommandSendFailed() {
        CommandLogger.logSendFailed(getClass().getSimpleName());

        // Done !
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(getClass().getSimpleName());

        setState(STATE_SENT);
    }
}
