package com.renreria.smartpad.enums;

/**
 * Firmware components of the Smart Pad that report a version.
 */
public enum FirmwareType {
    /**
     * Ordinals 0 and 1 match the firmware type byte of the version request.
     */
    BLE,
    MCU
}
