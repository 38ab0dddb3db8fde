package com.renreria.smartpad.commands.fw020102;

import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

import java.util.Arrays;

/**
 * This is an implementation of the 0xE7 Authorize Command for FW 02.01.02 peripherals.
 *
 * The Authorize associates the central app with the peripheral and the user of the central app.
 * Command structure:
 *
 * The command comprises a single block of data, containing command tag + data length field and 6 bytes of application id corresponding to the central app user and application identity.
 *
 * Command(Cntrl) 	0xE7 	-
 * Length 	0x06 	-
 * Application id	<app id>	6 bytes
 *
 * ~~~~
 * On success, the peripheral will provide the following response:
 *
 * User Confirmation Acknowledged (Data) 	0x53 	-
 * Application id	<app id>	6 bytes
 * ~~~~
 *  The peripheral may delay the response to this command awaiting authorization by the user.
 *
 *  ~~~~
 *  On error the peripheral will provide one of the following negative acknowledgments:
 *
 *  NACK + AUTH_ERROR_INVALID_STATE the command has been used in an incorrect operational mode
 *  NACK + AUTH_ERROR_NOT_IN_UC the peripheral has not been put in User Confirmation mode by the user
 *  NACK + AUTH_ERROR_AUTH_IN_PROGRESS the peripheral is already engaged into an authentication process
 *  ~~~~
 *  The USER CONFIRMATION TIMED OUT is sent by the peripheral if the user has not confirmed on the peripheral in time.
 *
 *  ~~~~
 *  User Confirmation Timed Out (Data) 	0x54 	-
 *  Application id	<app id>	6 bytes
 *  ~~~~
 */
public class Authorize extends SmartPadCommand {
    /**
     * On success the device echoes the app id and sends 0x53; timeouts and NACKs arrive through
     * the inherited onError.
     */
    public interface Callback extends Command.Callback {
        void onUserConfirmationAcknowledged();
    }

    private byte[] centralId;
    private Callback callback;

    public Authorize(byte[] centralId, Callback callback) {
        super(callback);
        this.callback = callback;
        this.centralId = centralId;
        // Set to 40000 because the device may hold its answer until the user confirms on the pad.
        setDiscardTimeout(40000);
    }

    public void setCentralId(byte[] centralId) {
        this.centralId = centralId;
    }

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        // The id is checked here rather than in the constructor, because setCentralId can replace
        // it after construction.
        if (centralId == null || centralId.length != 6) {
            throw new IllegalArgumentException("Invalid app id! Must be array of 6 bytes!!!");
        }
        // Frame layout: 0xE7 tag, length 6, then the six id bytes starting at offset 2.
        byte[] bytes = createDataArray((byte) 0xE7, 6);
        System.arraycopy(centralId, 0, bytes, 2, centralId.length);

        CommandLogger.logCommand(getClass().getSimpleName(), bytes);
        return bytes;
    }

    @Override
    public void onResponse(byte[] response) {
        // Apart from a NACK (its tag and error code), this assumes at least 8 bytes: tag, length
        // and a 6-byte id. A shorter response throws ArrayIndexOutOfBoundsException.
        byte responseCode = response[0];
        byte dataLength = response[1];
        byte[] appId = new byte[6];

        // Every response but a NACK must echo our id; a mismatch is rejected before the response
        // code is looked at.
        if (responseCode != 0x52) {
            System.arraycopy(response, 2, appId, 0, 6);
            if (!Arrays.equals(appId, centralId)) {
                setState(STATE_COMPLETE_FAILED);
                callback.onError(SmartPadError.APPLICATION_ID_MISMATCH);
                return;
            }
        }

        switch (responseCode) {
            case 0x53: {
                // Log & Result
                CommandLogger.logResponse(getClass().getSimpleName(), response, true, "USER_CONFIRMATION_ACKNOWLEDGED");

                // Done !
                setState(STATE_COMPLETE_SUCCESS);
                callback.onUserConfirmationAcknowledged();
                return;
            }

            case 0x54: {
                // Log & Result
                CommandLogger.logResponse(getClass().getSimpleName(), response, false, "USER_CONFIRMATION_TIMED_OUT");

                // Done !
                setState(STATE_COMPLETE_FAILED);
                callback.onError(SmartPadError.ERROR_USER_CONFIRMATION_TIMEOUT);
                return;
            }

            // 0x52 is the NACK tag; its error code is taken from the last byte of the response.
            case 0x52: {
                SmartPadError error = SmartPadError.ERROR_UNKNOWN;
                String errorString = "";
                byte errorCode = response[response.length - 1];

                switch (errorCode) {
                    // Auth NACK codes: 0 not in user confirmation mode, 1 invalid state, 2
                    // authorization already in progress.
                    case 0: {
                        errorString = "AUTH_ERROR_NOT_IN_UC";
                        error = SmartPadError.ERROR_DEVICE_NOT_IN_USER_CONFIRMATION;
                        break;
                    }
                    case 1: {
                        errorString = "AUTH_ERROR_INVALID_STATE";
                        error = SmartPadError.ERROR_INVALID_STATE;
                        break;
                    }
                    case 2: {
                        errorString = "AUTH_ERROR_AUTH_IN_PROGRESS";
                        error = SmartPadError.ERROR_AUTH_IN_PROGRESS;
                        break;
                    }
                    default: {
                        errorString = "Unimplemented Error Code";
                    }
                }

                // Log
                CommandLogger.logResponse(getClass().getSimpleName(), response, false, "NACK " + errorString);

                ResponseParser.getNACKErrorCode(response);

                // Done !
                setState(STATE_COMPLETE_FAILED);
                callback.onError(error);
                return;
            }

            default: {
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
