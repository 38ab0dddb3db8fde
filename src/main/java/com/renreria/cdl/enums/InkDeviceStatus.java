package com.renreria.cdl.enums;

/**
 * Representation of the connection/data capture status of an ink device.
 */

public enum InkDeviceStatus {
    /**
     * Connection and capture states an ink device can be in.
     */
    IDLE,
    DISCONNECTED,
    RECONNECTING,
    CONNECTED,
    SYNCING,
    CAPTURING_REALTIME_INK
}
