/*
 * Exposes SmartPad discovery to clients: it owns a timed BleDevicesScanner, receives its events,
 * and reports through the client's ScanCallback only advertisements whose manufacturer data
 * matches a known model's array. The enabled flag gates this: startDeviceScan sets it, while
 * stopDeviceScan and dispose clear it. While the flag is false, found devices are dropped and
 * finished scans are not restarted. With autoRestart, the finish of each timed scan starts the
 * next one, so discovery runs in back-to-back periods of scanPeriod ms until stopped.
 */
package com.renreria.smartpad.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;

import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.Logger;

import java.util.Arrays;
import java.util.HashMap;

/**
 * SmartPad scanner class
 *
 */
public class SmartPadScanner implements BleDeviceScannerCallback {

    private static final boolean DEBUG = false;

    private final static int DEFAULT_SCAN_PERIOD = 10000; // ~10sec

    //advertisement data
    static final byte [] DISCOVERY_USER_CONFIRMATION_ADV_DATA = {0x55, 0x47, 0x2d, 0x44, 0x49, 0x53};
    /**
     * SmartPadInfo compares these whole against a manufacturer-specific field; each confirmation
     * array has six bytes and its session-ready partner has nine, so exact comparison tells the
     * two states apart.
     */
    static final byte [] DISCOVERY_DATA_SESSION_READY_ADV_DATA = {0x55, 0x47, 0x2d, 0x44, 0x49, 0x53, 0x2e, 0x73, 0x61};
    static final byte [] MONT_BLANK_USER_CONFIRMATION_ADV_DATA = {0x4D, 0x42, 0x2D, 0x44, 0x49, 0x53};
    static final byte [] MONT_BLANK_DATA_SESSION_READY_ADV_DATA = {0x4D, 0x42, 0x2D, 0x44, 0x49, 0x53, 0x2E, 0x73, 0x61};
    static final byte [] COLUMBIA_CONSUMER_USER_CONFIRMATION_ADV_DATA = {0x55, 0x47, 0x2d, 0x43, 0x4c, 0x52};
    static final byte [] COLUMBIA_CONSUMER_DATA_SESSION_READY_ADV_DATA = {0x55, 0x47, 0x2d, 0x43, 0x4c, 0x52, 0x2e, 0x73, 0x61};
    static final byte [] COLUMBIA_CREATIVE_USER_CONFIRMATION_ADV_DATA = {0x55, 0x47, 0x2d, 0x43, 0x41, 0x54};
    static final byte [] COLUMBIA_CREATIVE_DATA_SESSION_READY_ADV_DATA = {0x55, 0x47, 0x2d, 0x43, 0x41, 0x54, 0x2e, 0x73, 0x61};
    static final byte [] VIPER_USER_CONFIRMATION_ADV_DATA = {0x57, 0x41, 0x2D, 0x56, 0x49, 0x50};
    static final byte [] VIPER_DATA_SESSION_READY_ADV_DATA = {0x57, 0x41, 0x2D, 0x56, 0x49, 0x50, 0x2E, 0x53, 0x49};
    static final byte [] BARBERA_USER_CONFIRMATION_ADV_DATA = {0x57, 0x41, 0x2D, 0x42, 0x42, 0x52};
    static final byte [] BARBERA_DATA_SESSION_READY_ADV_DATA = {0x57, 0x41, 0x2D, 0x42, 0x42, 0x52, 0x2E, 0x53, 0x49};

    /**
     * Set at the top of startDeviceScan before any check, so a call made while a scan is already
     * running still re-enables reporting and restarts for that scan.
     */
    private boolean enabled;

    private int scanPeriod = DEFAULT_SCAN_PERIOD;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BleDevicesScanner scanner;
    private ScanCallback callback;
    private HashMap<String, ScanRecord> scanRecords = new HashMap<>();
    private boolean autoRestart;

    /**
     * Smart pad scanner
     *
     * @param context context for scanner
     * @param autoRestart when set to true, will loop scan automatically
     * @param callback interface for device scan events
     */
    public SmartPadScanner(Context context, boolean autoRestart, ScanCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;

        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = btManager.getAdapter();

        ContentResolver contentResolver = context.getContentResolver();
        // Built here, so the Handler inside is bound to the looper of the constructing thread.
        scanner = new BleDevicesScanner(this, bluetoothAdapter, contentResolver);

        this.autoRestart = autoRestart;
    }

    public int getScanPeriod() {
        return scanPeriod;
    }

    /**
     *
     * @param scanPeriod scan period in ms
     **/
    public void setScanPeriod(int scanPeriod) {
        this.scanPeriod = scanPeriod;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    public boolean isScanning() {
        return scanner.isScanning();
    }

    /**
     * Enable/Disable bluetooth
     * @param bluetoothEnabled true - enabled, false - disabled
     */
    public void setBluetoothEnabled(boolean bluetoothEnabled) {
        if (bluetoothEnabled) {
            bluetoothAdapter.enable();
        } else {
            bluetoothAdapter.disable();
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results arriving after stopDeviceScan or dispose are dropped.
        if (!enabled) {
            return;
        }

        SmartPadInfo smartPadInfo = new SmartPadInfo(device, scanRecord);
        // Advertisers of unknown type leave the type null and are not reported.
        if(smartPadInfo.getDeviceType() != null){
            callback.onDeviceFound(smartPadInfo);
        }
    }

    @Override
    public void onScanStarted() {
        // scan started
    }

    @Override
    public void onScanFinished() {
        // stopDeviceScan clears enabled before stopping, so the finish event caused by its own
        // stop does not start a new scan.
        if (autoRestart && enabled) {
            // scan finished..restart scan
            startDeviceScan();
        }
    }

    @Override
    public void onScanFailed(SmartPadError error) {
        // No restart follows a failure, since the inner scanner sends no finish event for it.
        this.callback.onScanError(error);
    }

    // ------------------------------------ Public methods

    /**
     * Start looking for Smart Pads
     *
     * @return <code>true</code> if scan is started, <code>false</code> in other cases.
     */
    public boolean startDeviceScan() {
        enabled = true;

        if (isScanning()) {
            return false;
        }

        scanRecords.clear();

        // With Bluetooth off nothing is started and the client gets no callback.
        if (!isBluetoothEnabled()) {
            return false;
        }

        // The client is told of the start before the scan is requested; true means a start was
        // attempted, and a failure such as location being off arrives as onScanError.
        callback.onScanStarted();

        // The period goes from int to the inner long setter, where a negative value becomes 0.
        scanner.setScanPeriod(scanPeriod);
        scanner.startScan();
        return true;
    }

    /**
     * Stop looking for pads
     *
     */
    public void stopDeviceScan() {
        enabled = false;

        // Guarded because the inner stop sends a finish event even when idle.
        if (scanner.isScanning()) {
            scanner.stopScan();
        }
    }

    /**
     * Release this scanner
     *
     */
    public void dispose() {
        // Cleared first, as in stopDeviceScan, so the finish callback does not start a new scan.
        enabled = false;
        this.scanner.stopScan();
        context = null;
        bluetoothAdapter = null;
    }

    /**
     * Snapshot, keyed by address, of a raw record together with the time it was last seen.
     */
    private class ScanRecord {

        public String address;
        public byte[] scanRecordBytes;
        public long timestamp;

        public ScanRecord(String address, byte[] scanRecordBytes) {
            this.address = address;
            this.scanRecordBytes = scanRecordBytes;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * Always refreshes the time; returns true when the new bytes differ, with two nulls
         * counting as equal.
         */
        public boolean update(byte[] scanRecord, long timestamp) {
            this.timestamp = timestamp;
            boolean isRecordUpdated = !Arrays.equals(this.scanRecordBytes, scanRecord);
            this.scanRecordBytes = scanRecord;
            return isRecordUpdated;
        }

        @Override
        public String toString() {
            return address + "/" + timestamp + "/" + Logger.bytesToHex(scanRecordBytes);
        }
    }

}
