package com.renreria.cdl.enums;

/**
 * Set of generic events provided by an ink device.
 */
public enum InkDeviceEvent {
    /**
     * Generic events an ink device can report, separate from the properties it exposes.
     */
    BATTERY_LEVEL_EVENT,
    IS_CHARGING_EVENT,
    BUTTON_PRESSED_EVENT,
    BARCODE_SCAN_RECORD,
    CONNECTION_CONFIRMATION_TIMEOUT,
    STATUS_CHANGED
}
