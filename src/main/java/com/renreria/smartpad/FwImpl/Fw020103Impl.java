package com.renreria.smartpad.FwImpl;

import com.renreria.smartpad.FwImpl.callbacks.CommandCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetFirmwareVersionCallback;
import com.renreria.smartpad.commands.fw020103.GetFirmwareVersion;
import com.renreria.smartpad.core.commands.BleExecutable;
import com.renreria.smartpad.enums.FirmwareType;

/**
 * Commands of firmware 2.1.3 (compliance level 4): level 3 with the firmware version command of
 * fw020103, which reads the versions of all components and keeps the one asked for.
 */
public class Fw020103Impl extends Fw020102Impl {

    /**
     * Overridden so the name resolves to the fw020103 command and to this level's Reply, which
     * adds its Callback.
     */
    @Override
    public BleExecutable createGetFirmwareVersionCommand(FirmwareType type, GetFirmwareVersionCallback callback) {
        return new GetFirmwareVersion(type, new Reply(callback));
    }

    /**
     * Adds only the Callback of the new command; every answer method is inherited.
     */
    static class Reply extends Fw020102Impl.Reply implements GetFirmwareVersion.Callback {

        Reply(CommandCallback callback) {
            super(callback);
        }
    }
}
