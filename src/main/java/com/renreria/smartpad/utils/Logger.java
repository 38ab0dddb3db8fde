/*
 * Formats SDK log lines and sends them to Android's Log under a single tag. Each line is prefixed
 * with its work type and the simple name of its source. Static helpers also turn bytes and BLE or
 * profile state codes into readable text for those lines.
 */
package com.renreria.smartpad.utils;

import android.bluetooth.BluetoothProfile;
import android.util.Log;

/**
 * SDK log lines, tagged with the kind of work they describe.
 */
public final class Logger {

    private static final String TAG = "SmartPad";

    public enum LogType {
        BLE_INITIALIZATION, CONNECTION, COMMAND_EXECUTION, CHARACTERISTIC_CHANGE, DATA_PROCESSING, FILE_TRANSFER
    }

    private Logger() {
    }

    private static String format(Object source, LogType type, String message) {
        // A Class argument gives its own name, and any other object gives the simple name of its
        // runtime class.
        String name = source instanceof Class ? ((Class<?>) source).getSimpleName() : source.getClass().getSimpleName();
        // For example, CommandLogger.logSent("X") produces "[COMMAND_EXECUTION] CommandLogger: X
        // sent".
        return "[" + type + "] " + name + ": " + message;
    }

    public static void d(Object source, LogType type, String message) {
        Log.d(TAG, format(source, type, message));
    }

    public static void i(Object source, LogType type, String message) {
        Log.i(TAG, format(source, type, message));
    }

    public static void w(Object source, LogType type, String message) {
        Log.w(TAG, format(source, type, message));
    }

    public static void e(Object source, LogType type, String message) {
        Log.e(TAG, format(source, type, message));
    }

    public static String bytesToHex(byte[] bytes) {
        // A null array prints as the word "null", and an empty array prints as an empty string.
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits, and negative bytes print unsigned, so
            // (byte) -1 gives "FF".
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    public static String getBleStateAsString(int state) {
        String[] names = {"DISCONNECTED", "CONNECTION_REQUESTED", "CONNECTING", "CONNECTED", "DISCONNECT_REQUESTED",
                "DISCONNECTING", "CONNECTION_FAILED", "READY", "SETUP_FAILED", "SERVICES_PROCESSED",
                "CHARACTERISTIC_NOTIFICATION_SUCCESS", "SERVICES_DISCOVERED", "SERVICES_DISCOVERED_FAILURE",
                "CONNECTION_REQUEST_FAILED", "DISCONNECTED_CLEANING", "ENABLING_CHARACTERISTICS"};
        // The state is used as an index into names, so 0 gives "DISCONNECTED" and 3 gives
        // "CONNECTED". A negative value or one past the last name, such as 16, gives
        // "UNKNOWN(16)".
        return state >= 0 && state < names.length ? names[state] : "UNKNOWN(" + state + ")";
    }

    public static String getBluetoothProfileStateAsString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "DISCONNECTING";
            default:
                // Any value not matched above, including STATE_DISCONNECTED itself, is reported as
                // "DISCONNECTED".
                return "DISCONNECTED";
        }
    }
}
