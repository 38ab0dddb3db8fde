package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.FwUpdateState;

/**
 * Progress and result of a firmware update.
 */
public interface FirmwareUpdateCallback extends SmartPadCallback {
    /**
     * percentage gives progress within the state reported with it.
     */
    void onProgress(FwUpdateState state, int percentage);

    void onUpdateCompleted();
}
