package com.renreria.cdl.exceptions;

/**
 * The device is busy with another request.
 */
public class DeviceIsBusyException extends Exception {
    /**
     * Extends Exception, so every caller must catch or declare it.
     */
    public DeviceIsBusyException(String message) {
        super(message);
    }
}
