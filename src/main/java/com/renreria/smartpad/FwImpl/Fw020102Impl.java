/*
 * Builds level-3 commands by overriding the supported-params factory, which level 2 leaves alone,
 * and the level-2 factory methods whose commands have a fw020102 counterpart. Each override wraps
 * the callback in this class's Reply, which extends the level-2 Reply. The fw020102 commands
 * therefore get their answers forwarded by the inherited methods, plus
 * onSupportedParametersReceived. Factory methods not overridden here, such as force disconnect,
 * parameters, mode, battery and note size, still build fw010202 commands with a level-2 Reply.
 */
package com.renreria.smartpad.FwImpl;

import com.renreria.smartpad.FwImpl.callbacks.CommandCallback;
import com.renreria.smartpad.FwImpl.callbacks.CommandResultCallback;
import com.renreria.smartpad.FwImpl.callbacks.CommandStringResultCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetDateTimeCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetFirmwareVersionCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetSupportedParamsCallback;
import com.renreria.smartpad.FwImpl.callbacks.SyncFilesCommandCallback;
import com.renreria.smartpad.commands.fw020102.Authorize;
import com.renreria.smartpad.commands.fw020102.CheckAuthorization;
import com.renreria.smartpad.commands.fw020102.DeleteOldestFile;
import com.renreria.smartpad.commands.fw020102.GetDateTime;
import com.renreria.smartpad.commands.fw020102.GetDeviceName;
import com.renreria.smartpad.commands.fw020102.GetFirmwareVersion;
import com.renreria.smartpad.commands.fw020102.GetSupportedParams;
import com.renreria.smartpad.commands.fw020102.SetDateTime;
import com.renreria.smartpad.commands.fw020102.SetDevicenNameCommandChain;
import com.renreria.smartpad.commands.fw020102.SyncFilesCommandChain;
import com.renreria.smartpad.core.commands.BleExecutable;
import com.renreria.smartpad.enums.FirmwareType;

import java.io.UnsupportedEncodingException;
import java.util.TreeMap;

/**
 * Commands of firmware 2.1.2 (compliance level 3): those of fw020102 replace their namesakes of
 * level 2, and the level adds the supported-params command.
 */
public class Fw020102Impl extends Fw010202Impl {

    /**
     * Inside this class Reply names Fw020102Impl.Reply, the Reply that has
     * onSupportedParametersReceived. The callback must be a GetSupportedParamsCallback for that
     * method's cast to hold.
     */
    @Override
    public BleExecutable createGetSupportedParamsCommand(GetSupportedParamsCallback callback) {
        return new GetSupportedParams(new Reply(callback));
    }

    /**
     * Same shape as the level-2 method, but DeleteOldestFile here is the fw020102 class imported
     * above. It needs the fw020102 Callback, which only this Reply implements.
     */
    @Override
    public BleExecutable createDeleteOldestFileCommand(CommandResultCallback callback) {
        return new DeleteOldestFile(new Reply(callback));
    }

    @Override
    public BleExecutable createCheckAuthorizationCommand(byte[] centralId, CommandResultCallback callback) {
        return new CheckAuthorization(centralId, new Reply(callback));
    }

    /**
     * centralId is passed unchanged, as at level 2. Success reaches the CommandResultCallback
     * through the inherited done().
     */
    @Override
    public BleExecutable createAuthorizeCommand(byte[] centralId, CommandResultCallback callback) {
        return new Authorize(centralId, new Reply(callback));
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
    public BleExecutable createGetFirmwareVersionCommand(FirmwareType type, GetFirmwareVersionCallback callback) {
        return new GetFirmwareVersion(type, new Reply(callback));
    }

    @Override
    public BleExecutable createSetDateTimeCommand(long timeStamp, CommandResultCallback callback) {
        return new SetDateTime(timeStamp, new Reply(callback));
    }

    /**
     * An UnsupportedEncodingException from building the fw020102 chain goes to the caller, as at
     * level 2.
     */
    @Override
    public BleExecutable createSetDeviceNameCommand(String deviceName, CommandResultCallback callback) throws UnsupportedEncodingException {
        return new SetDevicenNameCommandChain(deviceName, new Reply(callback));
    }

    /**
     * The flag is set before the chain is returned, the same order as at level 2, so the fw020102
     * chain is ready when it is run.
     */
    @Override
    public BleExecutable createSyncFilesCommand(boolean syncAllFiles, SyncFilesCommandCallback callback) {
        SyncFilesCommandChain syncFilesCommandChain = new SyncFilesCommandChain(new Reply(callback));
        syncFilesCommandChain.setSyncAllFilesFlag(syncAllFiles);
        return syncFilesCommandChain;
    }

    /**
     * The level-2 answers serve the fw020102 callbacks too (same method names); only the
     * supported params are new.
     */
    static class Reply extends Fw010202Impl.Reply implements Authorize.Callback, CheckAuthorization.Callback,
            DeleteOldestFile.Callback, GetDateTime.Callback, GetDeviceName.Callback, GetFirmwareVersion.Callback,
            GetSupportedParams.Callback, SetDateTime.Callback, SetDevicenNameCommandChain.Callback,
            SyncFilesCommandChain.Callback {

        /**
         * The level-2 constructor stores the callback, so the inherited answer methods and the new
         * one below read the same field.
         */
        Reply(CommandCallback callback) {
            super(callback);
        }

        /**
         * Parameter ids arrive as Short keys of a TreeMap, so they are ordered by id. The map is
         * handed to the callback as received, with no copy.
         */
        @Override
        public void onSupportedParametersReceived(TreeMap<Short, Integer> params) {
            ((GetSupportedParamsCallback) callback).onSuccess(params);
        }
    }
}
