package com.renreria.smartpad.callbacks;

/**
 * Events the Smart Pad reports by itself.
 */
public interface SmartPadEventsCallback {
    void onButtonPressedEventReceived();

    /**
     * The device reports this by itself, not as the answer to a request.
     */
    void onBatteryStateChanged(int level, boolean isCharging);
}
