package com.renreria.smartpad.FwImpl.callbacks;

/**
 * Battery level in percent and charging flag.
 */
public interface GetBatteryStateCallback extends CommandCallback {
    /**
     * Level is in percent as the interface states; isCharging true while charging.
     */
    void onSuccess(int batteryLevel, boolean isCharging);
}
