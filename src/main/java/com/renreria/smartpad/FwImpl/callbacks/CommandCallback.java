package com.renreria.smartpad.FwImpl.callbacks;

import com.renreria.smartpad.enums.SmartPadError;

/**
 * Base of the firmware-level command callbacks.
 */
public interface CommandCallback {
    /**
     * Reports a failed firmware-level command; subinterfaces add the success method.
     */
    void onError(SmartPadError error);
}
