package com.renreria.smartpad.enums;

/**
 * Operational modes of the Smart Pad.
 */
public enum DeviceMode {
    /**
     * Ordinals 0, 1 and 2 match the mode bytes of COMMAND_SWITCH_MODE.
     */
    REALTIME,
    FILETRANSFER,
    READY
}
