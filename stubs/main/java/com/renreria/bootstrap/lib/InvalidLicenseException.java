/*
 * Stand-in for the pad SDK's licence library (outside code): thrown when the licence lacks a right.
 */
package com.renreria.bootstrap.lib;

public class InvalidLicenseException extends Exception {
    public InvalidLicenseException(String message) {
        super(message);
    }
}
