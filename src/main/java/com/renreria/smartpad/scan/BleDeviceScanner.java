package com.renreria.smartpad.scan;

/**
 * A platform BLE scan that can be started and stopped.
 */
interface BleDeviceScanner {
    boolean startScan();

    boolean stopScan();
}
