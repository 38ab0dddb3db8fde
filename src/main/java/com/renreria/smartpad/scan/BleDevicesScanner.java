/*
 * Picks the platform scanner for the running Android version and acts as its callback, turning it
 * into a timed scan that stops itself after scanPeriod ms. startScan and stopScan are synchronized
 * and share the isScanning flag and the Handler holding the pending auto-stop. Events pass through
 * to the outer callback, and a failure also cancels the timer and clears the flag so a new start
 * is allowed.
 */
package com.renreria.smartpad.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.os.Build;
import android.os.Handler;

import com.renreria.smartpad.enums.SmartPadError;

public class BleDevicesScanner implements BleDeviceScanner, BleDeviceScannerCallback {

    private static final boolean DEBUG = false;

    private static final long DEFAULT_SCAN_PERIOD = 500; // ms
    private static final long PERIOD_SCAN_ONCE = 0;

    private long scanPeriod = DEFAULT_SCAN_PERIOD;

    private volatile boolean isScanning = false;

    private final Handler handler;

    private final BleDeviceScanner scanner;

    private final BleDeviceScannerCallback bleDeviceScannerCallback;

    private Runnable stopScanRunnable = new Runnable() {

        @Override
        public void run() {
            stopScan();
        }
    };

    public BleDevicesScanner(BleDeviceScannerCallback bleDeviceScannerCallback, BluetoothAdapter adapter, ContentResolver contentResolver) {
        this.bleDeviceScannerCallback = bleDeviceScannerCallback;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android 5.0+ implementation.
            scanner = new BleDeviceScanner21(this, adapter, contentResolver);
        } else {
            // android < 5.0 implementation.
            scanner = new BleDeviceScanner18(this, adapter);
        }

        // Handler() binds to the looper of the constructing thread, so the auto-stop runs there
        // and this must be built on a thread that has a looper.
        handler = new Handler();
    }

    /**
     * @param period scan period in ms, negative values are treated as 0
     */
    public synchronized void setScanPeriod(long period) {
        // With 0 the auto-stop is posted with no delay, so the scan ends on the next pass of the
        // handler's queue.
        if (period < 0) {
            period = PERIOD_SCAN_ONCE;
        }

        this.scanPeriod = period;
    }

    public boolean isScanning() {
        return isScanning;
    }

    @Override
    public synchronized boolean startScan() {
        if (isScanning()) {
            // another scan in progress
            return false;
        }

        boolean startedOk = scanner.startScan();
        if (!startedOk) {
            return false;
        }

        isScanning = true;
        handler.postDelayed(stopScanRunnable, scanPeriod); // schedule auto stop
        this.onScanStarted();
        return true;
    }

    @Override
    public synchronized boolean stopScan() {
        // Cancelling first means a manual stop never leaves a stale auto-stop that would end a
        // later scan early.
        handler.removeCallbacks(this.stopScanRunnable);
        this.isScanning = false;
        boolean stopResult = this.scanner.stopScan();
        this.onScanFinished();
        return stopResult;
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        bleDeviceScannerCallback.onDeviceFound(device, rssi, scanRecord);
    }

    @Override
    public void onScanStarted() {
        bleDeviceScannerCallback.onScanStarted();
    }

    @Override
    public void onScanFinished() {
        bleDeviceScannerCallback.onScanFinished();
    }

    @Override
    public void onScanFailed(SmartPadError error) {
        // Unlike stopScan, no finish event is sent here, so a listener that restarts on finish is
        // not driven into a restart.
        handler.removeCallbacks(stopScanRunnable);
        this.isScanning = false;
        bleDeviceScannerCallback.onScanFailed(error);
    }
}
