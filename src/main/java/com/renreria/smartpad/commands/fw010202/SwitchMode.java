package com.renreria.smartpad.commands.fw010202;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.commons.SmartPadCommand;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.CommandLogger;
import com.renreria.smartpad.utils.ResponseParser;

/**
 * This is an implementation of the Switch Mode Command.
 * This command allows to switch between file transfer, realtime and ready mode.
 * <p/>
 * Command structure:
 * - The command bytes followed by one byte of data, that corresponds to the desired operating mode
 * <p/>
 * The operating mode should correspond to one of the following options: 0 real time, 1 file transfer and 2 ready.
 * <p/>
 * ~~~~
 * On Error the peripheral will provide one of the following responses:
 * NACK + ERROR_OPERATIONAL_MODE_NOT_SUPPORTED the requested operational mode is invalid or unsupported
 * NACK + ERROR_INVALID_STATE the command has been used in an incorrect operational mode
 * ~~~~
 */
public class SwitchMode extends SmartPadCommand {
    /**
     * Callers implement this to learn the device confirmed the switch; failures arrive through the
     * inherited onError.
     */
    public interface Callback extends Command.Callback {
        void onModeSwitchedSuccessfully();
    }

    private SwitchMode.Callback callback;
    private DeviceMode mode;

    public SwitchMode(DeviceMode mode, Callback callback) {
        super(callback);
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    protected String getUID() {
        return this.getClass().getName();
    }

    private static final int MODE_TYPE_LENGTH = 1;

    @Override
    public byte[] getCommandBytes(int packetIndex) {
        // The frame is the protocol's switch-mode bytes plus exactly one byte that carries the
        // requested mode.
        byte[] bytes = new byte[Protocol.COMMAND_SWITCH_MODE.length + MODE_TYPE_LENGTH];

        System.arraycopy(Protocol.COMMAND_SWITCH_MODE, 0, bytes, 0, Protocol.COMMAND_SWITCH_MODE.length);

        // Mode byte values are 0 realtime, 1 file transfer and 2 ready; a mode without a case
        // leaves the trailing byte at 0, which would request realtime.
        switch (mode) {
            case REALTIME: {
                bytes[Protocol.COMMAND_SWITCH_MODE.length] = 0;
                break;
            }
            case FILETRANSFER: {
                bytes[Protocol.COMMAND_SWITCH_MODE.length] = 1;
                break;
            }
            case READY: {
                bytes[Protocol.COMMAND_SWITCH_MODE.length] = 2;
                break;
            }
        }

        CommandLogger.logCommand(getClass().getSimpleName(), bytes);
        return bytes;
    }

    @Override
    public void onResponse(byte[] response) {
        // Only an exact ACK counts as success; any NACK is mapped to an error, and everything else
        // is treated as a protocol failure.
        if (ResponseParser.equals(response, Protocol.RESPONSE_ACKNOWLEDGED)) {

            // Log & Result
            CommandLogger.logResponse(getClass().getSimpleName(), response, true, "ACK");

            // Done !
            setState(STATE_COMPLETE_SUCCESS);
            callback.onModeSwitchedSuccessfully();
        } else if (ResponseParser.isNACK(response)) {
            // Check Defined Error Codes

            SmartPadError error = SmartPadError.ERROR_UNKNOWN;
            String errorString = "";

            // NACK code 1 is reported as "operational mode not supported" and code 2 as "invalid
            // state"; any other code is logged as unimplemented and reported as ERROR_UNKNOWN.
            switch (ResponseParser.getNACKErrorCode(response)) {
                case 1: {
                    errorString += "ERROR_GENERAL - the requested operational mode is invalid or unsupported";
                    error = SmartPadError.ERROR_OPERATIONAL_MODE_NOT_SUPPORTED;
                    break;
                }
                case 2: {
                    errorString += "ERROR_INVALID_STATE - the command has been used in an incorrect operational mode";
                    error = SmartPadError.ERROR_INVALID_STATE;
                    break;
                }
                default: {
                    errorString = "Unimplemented Error Code";
                }
            }

            // Done !
            setState(STATE_COMPLETE_FAILED);
            // The callback runs before the NACK is logged, so log output can come after work the
            // caller does in onError.
            callback.onError(error);

            // Log
            CommandLogger.logResponse(getClass().getSimpleName(), response, false, "NACK " + errorString);
        } else {
            // Protocol Error
            CommandLogger.logError(getClass().getSimpleName(), response, "Error Protocol Failure");

            // Done !
            setState(STATE_COMPLETE_FAILED);
            callback.onError(SmartPadError.ERROR_UNKNOWN);
        }
    }

    @Override
    public void onCommandSendFailed() {
        // No callback is invoked here; a send failure only moves the command to STATE_COMPLETE_FAILED.
        CommandLogger.logSendFailed(getClass().getSimpleName());

        // Done !
        setState(STATE_COMPLETE_FAILED);
    }

    @Override
    public void onCommandSent() {
        CommandLogger.logSent(getClass().getSimpleName());

        // STATE_SENT marks the command as sent and waiting for the device's answer.
        setState(STATE_SENT);
    }
}
