/*
 * Declares one factory method for each pad command. Each takes the command's inputs and a callback
 * whose type fits the answer, and returns a BleExecutable for the caller to run. The commands are
 * built here but not started. Fw010202Impl and its subclasses choose the command class for each
 * level, and a later level replaces a command by overriding its method.
 */
package com.renreria.smartpad.FwImpl;

import com.renreria.smartpad.FwImpl.callbacks.CommandResultCallback;
import com.renreria.smartpad.FwImpl.callbacks.CommandStringResultCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetBatteryStateCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetDateTimeCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetDeviceModeCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetFirmwareVersionCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetNoteSizeCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetParamCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetSupportedParamsCallback;
import com.renreria.smartpad.FwImpl.callbacks.SyncFilesCommandCallback;
import com.renreria.smartpad.callbacks.FirmwareUpdateCallback;
import com.renreria.smartpad.core.commands.BleExecutable;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadParameter;

import java.io.UnsupportedEncodingException;

/**
 * Builds the commands of one firmware level. A method returns null when the level has no such
 * command.
 */
public interface FwImpl {
    /**
     * In Fw010202Impl, restart becomes the command's keep-state flag.
     */
    BleExecutable createForceDisconnectCommand(boolean restart, CommandResultCallback callback);

    BleExecutable createSetParamCommand(SmartPadParameter param, int value, CommandResultCallback callback);

    BleExecutable createGetParamCommand(SmartPadParameter param, GetParamCallback callback);

    BleExecutable createResetToDefaultsCommand(CommandResultCallback callback);

    BleExecutable createDeleteOldestFileCommand(CommandResultCallback callback);

    BleExecutable createGetNoteSizeCommand(GetNoteSizeCallback callback);

    BleExecutable createGetModeCommand(GetDeviceModeCallback callback);

    /**
     * None of the level classes shown overrides this, so levels 2 to 5 all take it from Fw001Impl.
     */
    BleExecutable createGetESNCommand(CommandStringResultCallback callback);

    /**
     * Overridden from level 3 on. The answer is a map of parameter ids to values.
     */
    BleExecutable createGetSupportedParamsCommand(GetSupportedParamsCallback callback);

    BleExecutable createCheckAuthorizationCommand(byte[] centralId, CommandResultCallback callback);

    BleExecutable createAuthorizeCommand(byte[] centralId, CommandResultCallback callback);

    BleExecutable createGetDeviceIDCommand(CommandStringResultCallback callback);

    BleExecutable createGetDeviceNameCommand(CommandStringResultCallback callback);

    BleExecutable createGetDateTimeCommand(GetDateTimeCallback callback);

    BleExecutable createGetBatteryStateCommand(GetBatteryStateCallback callback);

    BleExecutable createGetFirmwareVersionCommand(FirmwareType type, GetFirmwareVersionCallback callback);

    BleExecutable createDeleteAllFilesCommand(CommandResultCallback callback);

    BleExecutable createSetDateTimeCommand(long timeStamp, CommandResultCallback callback);

    /**
     * The only method here that declares a checked exception, thrown when the name cannot be
     * encoded while the command is built.
     */
    BleExecutable createSetDeviceNameCommand(String deviceName, CommandResultCallback callback) throws UnsupportedEncodingException;

    BleExecutable createSwitchModeCommand(DeviceMode deviceMode, CommandResultCallback callback);

    /**
     * syncAllFiles is stored on the returned command before the caller can run it.
     */
    BleExecutable createSyncFilesCommand(boolean syncAllFiles, SyncFilesCommandCallback callback);

    /**
     * None of the level classes shown overrides this, so they all share the one inherited from
     * Fw001Impl.
     */
    BleExecutable createUpdateFirmwareCommand(byte[] blob, FirmwareUpdateCallback callback);
}
