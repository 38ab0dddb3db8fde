package com.renreria.smartpad.FwImpl.callbacks;

import com.renreria.smartpad.enums.FirmwareType;

/**
 * Firmware version of the given component.
 */
public interface GetFirmwareVersionCallback extends CommandCallback {
    /**
     * type tells which component the version string belongs to.
     */
    void onSuccess(FirmwareType type, String version);
}
