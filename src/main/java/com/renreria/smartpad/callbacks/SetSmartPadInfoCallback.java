package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.DeviceMode;

/**
 * Completion of the requests that change the Smart Pad.
 */
public interface SetSmartPadInfoCallback extends SmartPadCallback {
    void onDeviceNameSet();

    void onDateTimeSet();

    void onAllFilesDeleted();

    void onResetToDefaultsCompleted();

    void onParamSet();

    /**
     * The only completion here that carries a value: the mode switched to.
     */
    void onModeSwitched(DeviceMode deviceMode);
}
