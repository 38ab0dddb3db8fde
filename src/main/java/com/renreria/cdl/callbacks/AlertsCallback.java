package com.renreria.cdl.callbacks;

import com.renreria.cdl.enums.InkDeviceError;

/**
 * Receives the problems a device reports by itself, outside any request.
 */
public interface AlertsCallback {

    /**
     * @param alert CONNECTION_LOST when the link to a connected device drops (it is restored by
     *              itself), PAIRING_LOST when the device no longer recognizes this application and
     *              it has to be paired again, CONNECTION_FAILED when a connection cannot be made.
     */
    void onAlert(InkDeviceError alert);
}
