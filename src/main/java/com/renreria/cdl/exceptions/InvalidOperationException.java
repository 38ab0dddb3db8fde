package com.renreria.cdl.exceptions;

/**
 * The operation cannot be performed in the device's current state.
 */
public class InvalidOperationException extends Exception {
    /**
     * Checked like the other device exceptions; callers must catch or declare it.
     */
    public InvalidOperationException(String message) {
        super(message);
    }
}
