/*
 * Builds the BleExecutable commands for one firmware level, each wrapping a command or command
 * chain from the fw000100 package. Each create method adapts that command's own callback interface
 * to the generic callback passed in, forwarding success values and SmartPadError values unchanged.
 * Check-authorization and authorize share one handshake builder that also stores its last chain in
 * a field. Several create methods return null instead of a command, so callers must check the
 * result before running it. Commands are only built here; executing them is left to the caller.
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
import com.renreria.smartpad.commands.fw000100.DeleteAllFiles;
import com.renreria.smartpad.commands.fw000100.GetDeviceBatteryStatusCommand;
import com.renreria.smartpad.commands.fw000100.GetDeviceDateCommand;
import com.renreria.smartpad.commands.fw000100.GetDeviceFirmwareVersionCommand;
import com.renreria.smartpad.commands.fw000100.GetDeviceIdCommand;
import com.renreria.smartpad.commands.fw000100.GetDeviceName;
import com.renreria.smartpad.commands.fw000100.HandShakeCommandChain;
import com.renreria.smartpad.commands.fw000100.SetDeviceDateCommand;
import com.renreria.smartpad.commands.fw000100.SetDevicenNameCommandChain;
import com.renreria.smartpad.commands.fw000100.SwitchToRealTimeModeCommand;
import com.renreria.smartpad.commands.fw000100.SwitchToUploadModeCommand;
import com.renreria.smartpad.commands.fw000100.SyncFilesCommandChain;
import com.renreria.smartpad.commands.fw000100.UpdateFirmwareCommandChain;
import com.renreria.smartpad.core.commands.BleExecutable;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;

import java.io.UnsupportedEncodingException;

public class Fw001Impl implements FwImpl {

    /**
     * Holds the most recently built handshake chain; each call to getHandshakeCommandChain
     * replaces it, so a second authorize or check request drops the reference to the first chain.
     */
    private HandShakeCommandChain handshakeCommandChain;

    /**
     * Adapts the handshake chain's four outcomes to one CommandResultCallback: a passed
     * authorization check and a confirmed user both map to onSuccess, so the caller cannot tell
     * which path succeeded.
     */
    private HandShakeCommandChain getHandshakeCommandChain(byte[] centralId, int mode, final CommandResultCallback callback) {
        handshakeCommandChain = new HandShakeCommandChain(centralId, new HandShakeCommandChain.Callback() {
            @Override
            public void onCheckAuthorizationSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onCheckAuthorizationFailed(SmartPadError smartPadError) {
                // The device-reported error is forwarded as is, unlike the timeout case below.
                callback.onError(smartPadError);
            }

            @Override
            public void onUserConfirmationTimeout() {
                // A timeout carries no error from the chain, so a fixed error value is substituted
                // for the caller.
                callback.onError(SmartPadError.ERROR_USER_CONFIRMATION_TIMEOUT);
            }

            @Override
            public void onUserConfirmationSuccess() {
                callback.onSuccess();
            }
        });
        // The mode must be set before the chain is returned and executed; MODE_CHECK_AUTHORIZATION
        // selects checking and MODE_AUTHORIZE selects authorizing, as passed by the two factory methods below.
        handshakeCommandChain.setMode(mode);
        // The same chain is stored in the field and returned, so both refer to one object.
        return handshakeCommandChain;
    }

    @Override
    public BleExecutable createForceDisconnectCommand(boolean restart, CommandResultCallback callback) {
        // This method and the eight create methods that follow return null rather than a command,
        // so a caller executing the result without a null check would fail.
        return null;
    }

    @Override
    public BleExecutable createSetParamCommand(SmartPadParameter param, int value, CommandResultCallback callback) {
        return null;
    }

    @Override
    public BleExecutable createGetParamCommand(SmartPadParameter param, GetParamCallback callback) {
        return null;
    }

    @Override
    public BleExecutable createResetToDefaultsCommand(CommandResultCallback callback) {
        return null;
    }

    @Override
    public BleExecutable createDeleteOldestFileCommand(CommandResultCallback callback) {
        return null;
    }

    @Override
    public BleExecutable createGetNoteSizeCommand(GetNoteSizeCallback callback) {
        return null;
    }

    @Override
    public BleExecutable createGetModeCommand(GetDeviceModeCallback callback) {
        return null;
    }

    @Override
    public BleExecutable createGetESNCommand(CommandStringResultCallback callback) {
        return null;
    }

    @Override
    public BleExecutable createGetSupportedParamsCommand(GetSupportedParamsCallback callback) {
        return null;
    }

    /**
     * Same handshake chain as authorize, differing only in MODE_CHECK_AUTHORIZATION.
     */
    @Override
    public BleExecutable createCheckAuthorizationCommand(byte[] centralId, final CommandResultCallback callback) {
        // mode 1: check authorization
        return getHandshakeCommandChain(centralId, HandShakeCommandChain.MODE_CHECK_AUTHORIZATION, callback);
    }

    /**
     * Same handshake chain as check authorization, differing only in MODE_AUTHORIZE.
     */
    @Override
    public BleExecutable createAuthorizeCommand(byte[] centralId, final CommandResultCallback callback) {
        // mode 2: authorize
        return getHandshakeCommandChain(centralId, HandShakeCommandChain.MODE_AUTHORIZE, callback);
    }

    @Override
    public BleExecutable createGetDeviceIDCommand(final CommandStringResultCallback callback) {

        // The device id string is passed straight to onSuccess; errors keep their SmartPadError.
        return new GetDeviceIdCommand(new GetDeviceIdCommand.Callback() {
            @Override
            public void onDeviceIdReceived(String deviceId) {
                callback.onSuccess(deviceId);
            }

            @Override
            public void onError(SmartPadError smartPadError) {
                callback.onError(smartPadError);
            }
        });

    }

    @Override
    public BleExecutable createGetDeviceNameCommand(final CommandStringResultCallback callback) {

        // The name string is forwarded unchanged through the string-result callback, the same
        // shape as the device id command.
        return new GetDeviceName(new GetDeviceName.Callback() {
            @Override
            public void onDeviceNameReceived(String deviceName) {
                callback.onSuccess(deviceName);
            }

            @Override
            public void onError(SmartPadError smartPadError) {
                callback.onError(smartPadError);
            }
        });

    }

    @Override
    public BleExecutable createGetDateTimeCommand(final GetDateTimeCallback callback) {

        // The timestamp is forwarded without conversion, so its unit is whatever
        // GetDeviceDateCommand reports.
        return new GetDeviceDateCommand(new GetDeviceDateCommand.Callback() {
            @Override
            public void onDeviceDateReceived(long timeStamp) {
                callback.onSuccess(timeStamp);
            }

            @Override
            public void onError(SmartPadError smartPadError) {
                callback.onError(smartPadError);
            }
        });

    }

    @Override
    public BleExecutable createGetBatteryStateCommand(final GetBatteryStateCallback callback) {

        // Both the battery level and the charging flag are passed through in one call.
        return new GetDeviceBatteryStatusCommand(new GetDeviceBatteryStatusCommand.Callback() {
            @Override
            public void onDeviceBatteryStateReceived(int level, boolean isCharging) {
                callback.onSuccess(level, isCharging);
            }

            @Override
            public void onError(SmartPadError smartPadError) {
                callback.onError(smartPadError);

            }
        });
    }

    @Override
    public BleExecutable createGetFirmwareVersionCommand(FirmwareType type, final GetFirmwareVersionCallback callback) {
        // The requested type picks which firmware's version is asked for; the type in the reply is
        // forwarded with the version, so the caller can match replies to requests.
        return new GetDeviceFirmwareVersionCommand(type, new GetDeviceFirmwareVersionCommand.Callback() {
            @Override
            public void onDeviceFirmwareVirsionReceived(FirmwareType firmwareType, String version) {
                callback.onSuccess(firmwareType, version);
            }

            @Override
            public void onError(SmartPadError smartPadError) {
                callback.onError(smartPadError);
            }
        });
    }

    @Override
    public BleExecutable createDeleteAllFilesCommand(final CommandResultCallback callback) {
        // The chain's onComplete is reported as plain success; no file count is returned.
        return new DeleteAllFiles(new DeleteAllFiles.Callback() {
            @Override
            public void onComplete() {
                callback.onSuccess();
            }

            @Override
            public void onError(SmartPadError smartPadError) {
                callback.onError(smartPadError);
            }
        });
    }

    @Override
    public BleExecutable createSetDateTimeCommand(long timeStamp, final CommandResultCallback callback) {
        // The timestamp is handed to the command unchanged; any unit or clock conversion is not
        // done here.
        return new SetDeviceDateCommand(timeStamp, new SetDeviceDateCommand.Callback() {
            @Override
            public void onDeviceDateSet() {
                callback.onSuccess();
            }

            @Override
            public void onError(SmartPadError smartPadError) {
                callback.onError(smartPadError);
            }
        });
    }

    @Override
    public BleExecutable createSetDeviceNameCommand(String deviceName, final CommandResultCallback callback) throws UnsupportedEncodingException {
        // The constructor is the only call here that can raise the checked
        // UnsupportedEncodingException, so that failure happens before any command object exists.
        return new SetDevicenNameCommandChain(deviceName, new SetDevicenNameCommandChain.Callback() {
            @Override
            public void onDeviceNameSet() {
                callback.onSuccess();
            }

            @Override
            public void onError(SmartPadError smartPadError) {
                callback.onError(smartPadError);
            }

        });
    }

    @Override
    public BleExecutable createSwitchModeCommand(DeviceMode deviceMode, final CommandResultCallback callback) {
        // REALTIME builds SwitchToRealTimeModeCommand, FILETRANSFER builds
        // SwitchToUploadModeCommand, and any other mode returns null; a null deviceMode throws
        // NullPointerException at the switch.
        switch (deviceMode) {
            case REALTIME:
                return new SwitchToRealTimeModeCommand(new SwitchToRealTimeModeCommand.Callback() {
                    @Override
                    public void onSwitchToRealTimeMode() {
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(SmartPadError smartPadError) {
                        callback.onError(smartPadError);
                    }
                });
            case FILETRANSFER:
                return new SwitchToUploadModeCommand(new SwitchToUploadModeCommand.Callback() {
                    @Override
                    public void onSwitchToUploadMode() {
                        callback.onSuccess();
                    }

                    @Override
                    public void onError(SmartPadError smartPadError) {
                        callback.onError(smartPadError);
                    }
                });
            // Modes other than the two cases above yield no command.
            default:
                return null;
        }
    }

    @Override
    public BleExecutable createSyncFilesCommand(boolean syncAllFiles, final SyncFilesCommandCallback callback) {
        // Of the chain's ten events, seven are forwarded and onError, onFilesCount and
        // onFileTransferring are dropped, so the caller sees no per-file progress; failures reach
        // it only through onSyncInterrupted, onCRCFailed or onInvalidFileReceived.
        SyncFilesCommandChain syncFilesCommandChain = new SyncFilesCommandChain(new SyncFilesCommandChain.Callback() {
            @Override
            public void onSyncInterrupted(SmartPadError error) {
                callback.onSyncInterrupted(error);
            }

            // The no-argument error has nothing to map to a SmartPadError, and it is not
            // forwarded.
            @Override
            public void onError() {
            }

            @Override
            public void onSyncStarted(int totalFileCount) {
                // totalFileCount is forwarded as the only count the caller receives before files
                // arrive, since onFilesCount is not forwarded.
                callback.onSyncStarted(totalFileCount);
            }

            @Override
            public void onFilesCount(int filesCount) {
            }

            @Override
            public void onSyncComplete() {
                callback.onSyncComplete();
            }

            // Progress updates are discarded, so the caller learns of a file only once it has
            // fully arrived.
            @Override
            public void onFileTransferring(int fileIndex, int progress, int fileSize) {
            }

            @Override
            public void onFileTransferred(byte[] data, int fileIndex, int filesCount, int fileSize, long fileTimeStamp) {
                // All five values, including the file bytes, are passed through in the same order.
                callback.onFileTransferred(data, fileIndex, filesCount, fileSize, fileTimeStamp);
            }

            @Override
            public void onCRCFailed() {
                callback.onCRCFailed();
            }

            @Override
            public void onInvalidFileReceived(int fileIndex, int filesCount) {
                callback.onInvalidFileReceived(fileIndex, filesCount);
            }

            @Override
            public void onFileDeleted() {
                callback.onFileDeleted();
            }
        });

        // The flag must be set after construction and before the chain is returned, since the
        // constructor takes only the callback.
        syncFilesCommandChain.setSyncAllFilesFlag(syncAllFiles);
        return syncFilesCommandChain;
    }

    @Override
    public BleExecutable createUpdateFirmwareCommand(byte[] blob, FirmwareUpdateCallback callback) {
        // FirmwareUpdateCallback is passed directly to the chain, with no adapter, unlike the
        // other commands here.
        return new UpdateFirmwareCommandChain(blob, callback);
    }
}
