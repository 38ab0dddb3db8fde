package com.renreria.cdl.exceptions;

/**
 * The value has the wrong type for the property.
 */
public class InvalidValueTypeException extends Exception {
    /**
     * Checked, so every caller must catch it or declare it.
     */
    public InvalidValueTypeException(String message) {
        super(message);
    }
}
