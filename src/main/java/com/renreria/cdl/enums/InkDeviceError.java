package com.renreria.cdl.enums;

/**
 * Errors of property requests and alerts of an ink device.
 */
public enum InkDeviceError {
    UNSUPPORTED_PROPERTY,
    READ_ONLY_PROPERTY,
    /**
     * This value and the two after it reach applications as alerts through AlertsCallback.
     */
    CONNECTION_FAILED,
    CONNECTION_LOST,
    PAIRING_LOST
}
