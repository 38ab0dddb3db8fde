/*
 * Adapts the older adapter scan API: the adapter calls onLeScan for each advertisement, and the
 * call is passed unchanged to the callback. The same object is given to both startLeScan and
 * stopLeScan, so the stop matches the scan that was started.
 */
package com.renreria.smartpad.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BleDeviceScanner18 implements BleDeviceScanner, BluetoothAdapter.LeScanCallback {

    private final BluetoothAdapter bluetoothAdapter;
    private final BleDeviceScannerCallback callback;

    public BleDeviceScanner18(BleDeviceScannerCallback callback, BluetoothAdapter adapter) {
        this.callback = callback;
        this.bluetoothAdapter = adapter;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        callback.onDeviceFound(device, rssi, scanRecord);
    }

    @Override
    public boolean startScan() {
        return bluetoothAdapter.startLeScan(this);
    }

    @Override
    public boolean stopScan() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(this);
            return true;
        }
        return false;
    }
}
