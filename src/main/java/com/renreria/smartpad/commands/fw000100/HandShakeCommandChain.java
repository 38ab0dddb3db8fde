/*
 * Runs a device handshake in one of two modes. It always starts with an app-id check, and that
 * check's result, together with the mode, decides the next step: finish, send the
 * confirmation-not-needed command, or ask for user confirmation and then wait for the success
 * command. Each command's callback either queues the next command through setNextCommand or ends
 * the chain with finish() before notifying the one Callback given at construction. Mode and client
 * GUID are shared state that reset() reads when it builds new commands, so setMode must be called
 * before the chain is reset.
 */
package com.renreria.smartpad.commands.fw000100;

import com.renreria.smartpad.core.commands.CommandChain;
import com.renreria.smartpad.enums.SmartPadError;

/**
 * Handshake with the device using the central id.
 *
 * Check authorization MODE
 *      First command - check appID
 *          if recognized
 *              continue with the connection confirmation not needed command
 *          else
 *              finish and issue error
 *
 * Authorize MODE
 *      First command - check appID
 *          if recognized
 *              finish - authorized
 *          else
 *              ask for user confirmation and wait
 *
 */

public class HandShakeCommandChain extends CommandChain {

    /**
     * MODE_NOT_SET is the value the constructor leaves in place, and reset() throws on it, so
     * callers must choose one of the other two modes explicitly.
     */
    public static final int MODE_NOT_SET = 0;
    public static final int MODE_CHECK_AUTHORIZATION = 1;
    public static final int MODE_AUTHORIZE = 2;

    /**
     * Read in reset() and again each time the app-id response arrives, so the value at response
     * time decides which branch of the handshake runs.
     */
    private int mode;
    /**
     * Used only when reset() builds CheckAppIdCommand, so a setAppId call made after reset has no
     * effect on the command already queued.
     */
    private byte[] clientGUID;

    private CheckAppIdCommand checkAppIdCommand;
    private ConnectionConfirmationNotNeededCommand connectionConfirmationNotNeededCmd;
    private ConnectionConfirmationNeededCommand connectionConfirmationNeededCmd;
    private ConnectionConfirmationSuccessCommand connectionConfirmationSuccessCommand;


    /**
     * Every command error and every unrecognized or unconfirmed result arrives at
     * onCheckAuthorizationFailed. onCheckAuthorizationSuccess covers a confirmed check and an
     * already-known id in authorize mode, while onUserConfirmationSuccess fires only after the
     * device reports user confirmation.
     */
    public interface Callback
    {
        void onCheckAuthorizationSuccess();
        void onCheckAuthorizationFailed(SmartPadError e);

        void onUserConfirmationTimeout();
        void onUserConfirmationSuccess();
    }

    private Callback handShakeCallback;

    public HandShakeCommandChain(byte[] clientGUID, Callback handShakeCallback)
    {
        this.clientGUID = clientGUID;
        this.handShakeCallback = handShakeCallback;
        mode = MODE_NOT_SET;
    }

    /**
     * Takes effect at the next reset() and at the next app-id response, both of which read the
     * field.
     */
    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setAppId(byte[] clientGUID)
    {
        this.clientGUID = clientGUID;
    }

    /**
     * Creates new instances of all four commands on every call but queues only the app-id check;
     * the other three are queued later by callbacks, depending on the result. Throws
     * RuntimeException while mode is still MODE_NOT_SET.
     */
    @Override
    protected void reset() {

        if (mode == MODE_NOT_SET)
        {
            throw new RuntimeException("HandshakeCommandChain mode not set!");
        }

        checkAppIdCommand = new CheckAppIdCommand(clientGUID, checkAppIdCommandCallback);

        connectionConfirmationNeededCmd = new ConnectionConfirmationNeededCommand(connectionConfirmationNeededCmdCallback);
        connectionConfirmationNotNeededCmd = new ConnectionConfirmationNotNeededCommand(connectionConfirmationNotNeededCmdCallback);
        connectionConfirmationSuccessCommand = new ConnectionConfirmationSuccessCommand(connectionConfirmationSuccessCommandCallback);

        setNextCommand(checkAppIdCommand);
    }


    /**
     * Sequence of steps for Authorize mode when the app id is not recognized -
     *      1) check appID
     *      2) request confirmation
     *      3) await confirmation
     *
     */

    // ---------------------------------------------------------------
    // -------- Check AppID Command Callback

    private final CheckAppIdCommand.Callback checkAppIdCommandCallback = new CheckAppIdCommand.Callback()
    {
        @Override
        public void onApplicationIdChecked(boolean isRecognized)
        {
            // Example: in MODE_CHECK_AUTHORIZATION with an unknown id, the chain finishes and
            // reports ERROR_CENTRAL_IS_NOT_RECOGNIZED without sending any further command.
            if(mode == MODE_CHECK_AUTHORIZATION)
            {
                if(isRecognized)
                {
                    setNextCommand(connectionConfirmationNotNeededCmd);
                }
                else
                {
                    // Every terminal branch calls finish() before the listener, so the chain has
                    // already ended when the listener runs.
                    finish();
                    handShakeCallback.onCheckAuthorizationFailed(SmartPadError.ERROR_CENTRAL_IS_NOT_RECOGNIZED);
                }
            }
            else if (mode == MODE_AUTHORIZE)
            {
                if (isRecognized)
                {
                    // App is recognized - finish chain
                    finish();
                    handShakeCallback.onCheckAuthorizationSuccess();
                }
                else
                {
                    // In authorize mode an unknown id moves on to requesting user confirmation,
                    // and that command's callback then chooses between waiting for success and
                    // timing out.
                    setNextCommand(connectionConfirmationNeededCmd);
                }
            }
        }

        @Override
        public void onError(SmartPadError e)
        {
            finish();
            handShakeCallback.onCheckAuthorizationFailed(e);
        }
    };

    // ---------------------------------------------------------------
    // -------- Connection Confirmation Needed Command Callback

    private final ConnectionConfirmationNeededCommand.Callback connectionConfirmationNeededCmdCallback = new ConnectionConfirmationNeededCommand.Callback()
    {
        // The confirmation request was accepted, so the success command is queued to wait for the
        // device's final reply.
        @Override
        public void onConnectionConfirmation()
        {
            // user confirmation is needed
            setNextCommand(connectionConfirmationSuccessCommand);
        }

        // A timeout ends the chain through its own callback method instead of the failure method.
        @Override
        public void onConnectionConfirmationTimeout()
        {
            finish();
            handShakeCallback.onUserConfirmationTimeout();
        }

        @Override
        public void onError(SmartPadError e)
        {
            finish();
            handShakeCallback.onCheckAuthorizationFailed(e);
        }
    };


    // ---------------------------------------------------------------
    // -------- Connection Confirmation success Command Callback

    private final ConnectionConfirmationSuccessCommand.Callback connectionConfirmationSuccessCommandCallback = new ConnectionConfirmationSuccessCommand.Callback()
    {
        // This is the only path that ends with onUserConfirmationSuccess: authorize mode, unknown
        // id, and the user confirmed.
        @Override
        public void onConnectionConfirmationSuccess()
        {
            finish();
            handShakeCallback.onUserConfirmationSuccess();
        }

        @Override
        public void onError(SmartPadError e)
        {
            finish();
            handShakeCallback.onCheckAuthorizationFailed(e);
        }
    };

    // ---------------------------------------------------------------
    // -------- Connection Confirmation not needed Command Callback

    private final ConnectionConfirmationNotNeededCommand.Callback connectionConfirmationNotNeededCmdCallback = new ConnectionConfirmationNotNeededCommand.Callback()
    {
        // In check mode a false isConfirmed is reported as ERROR_DEVICE_IN_USER_CONFIRMATION, and
        // true is reported as success.
        @Override
        public void onConnectionConfirmation(boolean isConfirmed)
        {
            finish();
            if(isConfirmed)
            {
                handShakeCallback.onCheckAuthorizationSuccess();
            }
            else
            {
                handShakeCallback.onCheckAuthorizationFailed(SmartPadError.ERROR_DEVICE_IN_USER_CONFIRMATION);
            }
        }

        @Override
        public void onError(SmartPadError e)
        {
            finish();
            handShakeCallback.onCheckAuthorizationFailed(e);
        }
    };


}
