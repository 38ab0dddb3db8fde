/*
 * Callback that delivers the device's current DeviceMode or an error.
 */
package com.renreria.smartpad.FwImpl.callbacks;

import com.renreria.smartpad.enums.DeviceMode;

/**
 * Current operational mode.
 */
public interface GetDeviceModeCallback extends CommandCallback {
    void onSuccess(DeviceMode mode);
}
