/*
 * Stand-in for the pad SDK's licence library (outside code): thrown when a licence token is refused.
 */
package com.renreria.bootstrap.lib;

public class LicenseTokenException extends Exception {
    public LicenseTokenException(String message) {
        super(message);
    }
}
