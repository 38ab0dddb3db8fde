package com.renreria.smartpad.FwImpl.callbacks;

/**
 * Device clock in ms since the epoch.
 */
public interface GetDateTimeCallback extends CommandCallback {
    /**
     * timestamp is milliseconds since the epoch, taken from the device clock.
     */
    void onSuccess(long timestamp);
}
