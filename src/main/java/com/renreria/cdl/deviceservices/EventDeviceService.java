package com.renreria.cdl.deviceservices;

import com.renreria.cdl.callbacks.EventCallback;

/**
 * Specialized {@link InkDeviceService} that reports the device's events and the user actions it
 * waits for.
 */
public interface EventDeviceService extends InkDeviceService {

    /**
     * Adds a receiver of events; a receiver already subscribed is not added twice.
     *
     * @param callback Receives every later event and user action.
     */
    void subscribe(EventCallback callback);
}
