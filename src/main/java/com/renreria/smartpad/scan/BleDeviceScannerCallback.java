/*
 * Receives scanner events: each advertisement seen, scan start, scan finish, and failures mapped
 * to a SmartPadError.
 */
package com.renreria.smartpad.scan;

import android.bluetooth.BluetoothDevice;

import com.renreria.smartpad.enums.SmartPadError;

interface BleDeviceScannerCallback {
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onScanStarted();

    void onScanFinished();

    void onScanFailed(SmartPadError error);
}
