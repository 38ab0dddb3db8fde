/*
 * Builds the command objects of compliance level 2 by overriding the factory methods of Fw001Impl
 * with the commands of package fw010202. Each factory method wraps the caller's callback in a new
 * Reply, hands that Reply to the command and returns the command unstarted as a BleExecutable.
 * When the command answers, it calls a method of Reply, which casts the stored callback to the
 * type the factory method took and forwards the result. Errors go to the common CommandCallback
 * onError. Later levels override some factory methods and extend Reply, so any method they leave
 * alone keeps building a fw010202 command with a level-2 Reply.
 */
package com.renreria.smartpad.FwImpl;

import com.renreria.smartpad.FwImpl.callbacks.CommandCallback;
import com.renreria.smartpad.FwImpl.callbacks.CommandResultCallback;
import com.renreria.smartpad.FwImpl.callbacks.CommandStringResultCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetBatteryStateCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetDateTimeCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetDeviceModeCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetFirmwareVersionCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetNoteSizeCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetParamCallback;
import com.renreria.smartpad.FwImpl.callbacks.SyncFilesCommandCallback;
import com.renreria.smartpad.commands.fw010202.Authorize;
import com.renreria.smartpad.commands.fw010202.CheckAuthorization;
import com.renreria.smartpad.commands.fw010202.DeleteAllFiles;
import com.renreria.smartpad.commands.fw010202.DeleteOldestFile;
import com.renreria.smartpad.commands.fw010202.ForceDisconnect;
import com.renreria.smartpad.commands.fw010202.GetBatteryState;
import com.renreria.smartpad.commands.fw010202.GetDateTime;
import com.renreria.smartpad.commands.fw010202.GetDeviceID;
import com.renreria.smartpad.commands.fw010202.GetDeviceName;
import com.renreria.smartpad.commands.fw010202.GetFirmwareVersion;
import com.renreria.smartpad.commands.fw010202.GetMode;
import com.renreria.smartpad.commands.fw010202.GetNoteSizeCommandChain;
import com.renreria.smartpad.commands.fw010202.GetParam;
import com.renreria.smartpad.commands.fw010202.ResetToDefaults;
import com.renreria.smartpad.commands.fw010202.SetDateTime;
import com.renreria.smartpad.commands.fw010202.SetDevicenNameCommandChain;
import com.renreria.smartpad.commands.fw010202.SetParam;
import com.renreria.smartpad.commands.fw010202.SwitchMode;
import com.renreria.smartpad.commands.fw010202.SyncFilesCommandChain;
import com.renreria.smartpad.core.commands.BleExecutable;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;

import java.io.UnsupportedEncodingException;

/**
 * Commands of firmware 1.2.2 (compliance level 2), package fw010202. The level has no ESN and no
 * supported-params command (null, from Fw001Impl); the firmware update stays the one of fw000100,
 * the only package that has one.
 */
public class Fw010202Impl extends Fw001Impl {

    /**
     * Every factory method makes its own Reply, so no answer state is shared between two commands,
     * even two of the same kind.
     */
    @Override
    public BleExecutable createForceDisconnectCommand(boolean restart, CommandResultCallback callback) {
        ForceDisconnect command = new ForceDisconnect(new Reply(callback));
        // A pad that keeps its state can be reconnected; otherwise it goes idle.
        command.setKeepState(restart);
        return command;
    }

    @Override
    public BleExecutable createSetParamCommand(SmartPadParameter param, int value, CommandResultCallback callback) {
        return new SetParam(param, value, new Reply(callback));
    }

    /**
     * The answer comes back through onParamValueReceived, which reports the parameter id given in
     * the answer together with its value.
     */
    @Override
    public BleExecutable createGetParamCommand(SmartPadParameter param, GetParamCallback callback) {
        return new GetParam(param, new Reply(callback));
    }

    @Override
    public BleExecutable createResetToDefaultsCommand(CommandResultCallback callback) {
        return new ResetToDefaults(new Reply(callback));
    }

    @Override
    public BleExecutable createDeleteOldestFileCommand(CommandResultCallback callback) {
        return new DeleteOldestFile(new Reply(callback));
    }

    /**
     * The result arrives through onNoteSizeReceived as a width and a height, both forwarded
     * unchanged.
     */
    @Override
    public BleExecutable createGetNoteSizeCommand(GetNoteSizeCallback callback) {
        return new GetNoteSizeCommandChain(new Reply(callback));
    }

    @Override
    public BleExecutable createGetModeCommand(GetDeviceModeCallback callback) {
        return new GetMode(new Reply(callback));
    }

    /**
     * centralId is handed to the command as given. A success answer reaches the
     * CommandResultCallback through done(), as it does for Authorize below.
     */
    @Override
    public BleExecutable createCheckAuthorizationCommand(byte[] centralId, CommandResultCallback callback) {
        return new CheckAuthorization(centralId, new Reply(callback));
    }

    @Override
    public BleExecutable createAuthorizeCommand(byte[] centralId, CommandResultCallback callback) {
        return new Authorize(centralId, new Reply(callback));
    }

    /**
     * The id and the name both end in CommandStringResultCallback.onSuccess, so the caller can
     * tell them apart only by which factory method it gave the callback to.
     */
    @Override
    public BleExecutable createGetDeviceIDCommand(CommandStringResultCallback callback) {
        return new GetDeviceID(new Reply(callback));
    }

    @Override
    public BleExecutable createGetDeviceNameCommand(CommandStringResultCallback callback) {
        return new GetDeviceName(new Reply(callback));
    }

    @Override
    public BleExecutable createGetDateTimeCommand(GetDateTimeCallback callback) {
        return new GetDateTime(new Reply(callback));
    }

    @Override
    public BleExecutable createGetBatteryStateCommand(GetBatteryStateCallback callback) {
        return new GetBatteryState(new Reply(callback));
    }

    /**
     * The type goes into the request, and the answer, onFirmwareVirsionReceived, carries a type of
     * its own that is passed on with the version string.
     */
    @Override
    public BleExecutable createGetFirmwareVersionCommand(FirmwareType type, GetFirmwareVersionCallback callback) {
        return new GetFirmwareVersion(type, new Reply(callback));
    }

    @Override
    public BleExecutable createDeleteAllFilesCommand(CommandResultCallback callback) {
        return new DeleteAllFiles(new Reply(callback));
    }

    @Override
    public BleExecutable createSetDateTimeCommand(long timeStamp, CommandResultCallback callback) {
        return new SetDateTime(timeStamp, new Reply(callback));
    }

    /**
     * An UnsupportedEncodingException raised while building the chain from the name goes to the
     * caller of this method, not to the callback's onError.
     */
    @Override
    public BleExecutable createSetDeviceNameCommand(String deviceName, CommandResultCallback callback) throws UnsupportedEncodingException {
        return new SetDevicenNameCommandChain(deviceName, new Reply(callback));
    }

    /**
     * One command serves every mode, READY included.
     */
    @Override
    public BleExecutable createSwitchModeCommand(DeviceMode deviceMode, CommandResultCallback callback) {
        return new SwitchMode(deviceMode, new Reply(callback));
    }

    /**
     * The sync flag is set on the chain before it is returned, so it is already in place when the
     * caller runs the command.
     */
    @Override
    public BleExecutable createSyncFilesCommand(boolean syncAllFiles, SyncFilesCommandCallback callback) {
        SyncFilesCommandChain syncFilesCommandChain = new SyncFilesCommandChain(new Reply(callback));
        syncFilesCommandChain.setSyncAllFilesFlag(syncAllFiles);
        return syncFilesCommandChain;
    }

    /**
     * Hands a command's answer on to the FwImpl callback it was made with; each factory method
     * pairs a command with the callback type its answer needs. As in Fw001Impl, the files count
     * and the transfer progress of a sync are dropped. Later levels add the callbacks of their
     * own commands, whose methods have the same names.
     */
    static class Reply implements Authorize.Callback, CheckAuthorization.Callback, DeleteAllFiles.Callback,
            DeleteOldestFile.Callback, ForceDisconnect.Callback, GetBatteryState.Callback, GetDateTime.Callback,
            GetDeviceID.Callback, GetDeviceName.Callback, GetFirmwareVersion.Callback, GetMode.Callback,
            GetNoteSizeCommandChain.Callback, GetParam.Callback, ResetToDefaults.Callback, SetDateTime.Callback,
            SetDevicenNameCommandChain.Callback, SetParam.Callback, SwitchMode.Callback, SyncFilesCommandChain.Callback {

        /**
         * The caller's callback, held as the common CommandCallback type. Each answer method casts
         * it to the type its factory method accepted, so a Reply must only be given to a command
         * of the matching kind, or the cast throws ClassCastException.
         */
        final CommandCallback callback;

        Reply(CommandCallback callback) {
            this.callback = callback;
        }

        /**
         * Shared by the answers that carry no value; it reaches onSuccess() of a
         * CommandResultCallback, the callback type of every factory method whose command answers
         * this way.
         */
        private void done() {
            ((CommandResultCallback) callback).onSuccess();
        }

        /**
         * Cast used by the sync answers; only createSyncFilesCommand hands a
         * SyncFilesCommandCallback to Reply.
         */
        private SyncFilesCommandCallback sync() {
            return (SyncFilesCommandCallback) callback;
        }

        /**
         * Needs no cast, because onError is declared on CommandCallback, so it works for the Reply
         * of any command.
         */
        @Override
        public void onError(SmartPadError error) {
            callback.onError(error);
        }

        /**
         * Confirmation, authorization, completion, oldest-file deletion, disconnect, reset, date
         * set, name set, parameter set and mode switch all report plain success, so these ten
         * methods all end in done().
         */
        @Override
        public void onUserConfirmationAcknowledged() {
            done();
        }

        @Override
        public void onAuthorizationSuccess() {
            done();
        }

        @Override
        public void onComplete() {
            done();
        }

        @Override
        public void onOldestFileDeleted() {
            done();
        }

        @Override
        public void onForceDisconnect() {
            done();
        }

        @Override
        public void onResetSuccessful() {
            done();
        }

        @Override
        public void onDateTimeSet() {
            done();
        }

        @Override
        public void onDeviceNameSet() {
            done();
        }

        @Override
        public void onParamSet() {
            done();
        }

        @Override
        public void onModeSwitchedSuccessfully() {
            done();
        }

        /**
         * Level and charging flag go on as received. Any range or unit of the level is decided by
         * the command, not here.
         */
        @Override
        public void onBatteryStateReceived(int level, boolean charging) {
            ((GetBatteryStateCallback) callback).onSuccess(level, charging);
        }

        @Override
        public void onDateTimeReceived(long timestamp) {
            ((GetDateTimeCallback) callback).onSuccess(timestamp);
        }

        @Override
        public void onDeviceIdReceived(String deviceId) {
            ((CommandStringResultCallback) callback).onSuccess(deviceId);
        }

        @Override
        public void onDeviceNameReceived(String deviceName) {
            ((CommandStringResultCallback) callback).onSuccess(deviceName);
        }

        /**
         * The versions of different components are told apart only by this FirmwareType argument.
         */
        @Override
        public void onFirmwareVirsionReceived(FirmwareType firmware, String firmwareVersion) {
            ((GetFirmwareVersionCallback) callback).onSuccess(firmware, firmwareVersion);
        }

        @Override
        public void onDeviceModeReceived(DeviceMode deviceMode) {
            ((GetDeviceModeCallback) callback).onSuccess(deviceMode);
        }

        @Override
        public void onNoteSizeReceived(int width, int height) {
            ((GetNoteSizeCallback) callback).onSuccess(width, height);
        }

        /**
         * paramID is the one in the answer, so the callback can check that it matches the
         * parameter it asked for.
         */
        @Override
        public void onParamValueReceived(SmartPadParameter paramID, int paramValue) {
            ((GetParamCallback) callback).onSuccess(paramID, paramValue);
        }

        /**
         * The sync callback learns the count through onSyncStarted instead, so nothing is lost by
         * leaving this empty.
         */
        @Override
        public void onFilesCount(int count) {
        }

        @Override
        public void onSyncStarted(int filesCount) {
            sync().onSyncStarted(filesCount);
        }

        /**
         * Because this is empty, byte counts during a transfer never reach the caller. A file
         * shows up only when it is whole, through onFileTransferred.
         */
        @Override
        public void onFileTransferring(int fileIndex, int bytesReceived, int totalBytes) {
        }

        /**
         * Passes the whole file's bytes with its index, the total file count, its size and its
         * timestamp, all unchanged.
         */
        @Override
        public void onFileTransferred(byte[] fileData, int currentFileIndex, int filesCount, int fileSize, long timestamp) {
            sync().onFileTransferred(fileData, currentFileIndex, filesCount, fileSize, timestamp);
        }

        @Override
        public void onFileDeleted() {
            sync().onFileDeleted();
        }

        @Override
        public void onSyncComplete() {
            sync().onSyncComplete();
        }

        /**
         * A failed CRC is forwarded as its own event, separate from onSyncInterrupted.
         */
        @Override
        public void onCRCFailed() {
            sync().onCRCFailed();
        }

        /**
         * The reason of an interrupted sync reaches the sync callback, not the common onError used
         * by the other commands.
         */
        @Override
        public void onSyncInterrupted(SmartPadError reason) {
            sync().onSyncInterrupted(reason);
        }
    }
}
