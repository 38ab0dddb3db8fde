package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.SmartPadError;

/**
 * Base of the client callbacks: every request can end with an error.
 */
public interface SmartPadCallback {
    /**
     * Subinterfaces add the success methods; a failure of any request comes here.
     */
    void onError(SmartPadError smartPadError);
}
