package com.renreria.cdl.callbacks;

import com.renreria.cdl.enums.InkDeviceError;
import com.renreria.cdl.enums.InkDeviceProperty;

/**
 * Reports the outcome of setting a property.
 */
public interface SetPropertyCallback {

    /**
     * Called once the device has taken the new value.
     */
    void onPropertySet(InkDeviceProperty property);

    void onError(InkDeviceError error);
}
