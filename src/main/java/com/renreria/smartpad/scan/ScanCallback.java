package com.renreria.smartpad.scan;

import com.renreria.smartpad.enums.SmartPadError;

/**
 * Callback for device scan events
 */
public interface ScanCallback {
    /**
     * Called when scan is started.
     */
    void onScanStarted();

    /**
     * Called when device is found <br/>
     * <b>WARNING</b> onDeviceFound() will be called more than once with the same device.
     *
     * @param smartPadInfo SmartPadInfo object
     */
    void onDeviceFound(SmartPadInfo smartPadInfo);

    /**
     * @param error Error code of smart pad error {@link SmartPadError}
     */
    void onScanError(SmartPadError error);
}
