/*
 * Runs a low-latency scan through the Lollipop-and-later scanner object and passes each result to
 * the callback as a device, a signal strength and the raw record bytes. On Marshmallow and later,
 * startScan refuses to start while system location is off, and reports this through the same
 * onScanFailed path the platform uses. Failures stop the scan and are reduced to two SmartPadError
 * values. The scanner field set by startScan is what stopScan later stops.
 */
package com.renreria.smartpad.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;

import com.renreria.smartpad.enums.SmartPadError;

import java.util.LinkedList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleDeviceScanner21 extends ScanCallback implements BleDeviceScanner {

    private static final boolean DEBUG = false;
    /**
     * Local code sent through onScanFailed by startScan; it is the only code mapped to
     * ERROR_LOCATION_DISABLED, and every other code becomes ERROR_UNKNOWN.
     */
    private static final int SCAN_ERROR_LOCATION_DISABLED = 100;

    private final BluetoothAdapter bluetoothAdapter;
    private final BleDeviceScannerCallback callback;
    private final ContentResolver contentResolver;
    private BluetoothLeScanner scanner;

    public BleDeviceScanner21(BleDeviceScannerCallback callback, BluetoothAdapter adapter, ContentResolver contentResolver) {
        this.callback = callback;
        this.bluetoothAdapter = adapter;
        this.contentResolver = contentResolver;
    }

    @Override
    public boolean startScan() {
        // Fetched on every start; the adapter gives null while Bluetooth is off, and then no scan
        // is started and false is returned.
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            // The location check runs synchronously: onScanFailed stops the scan and informs the
            // callback before this returns false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.isLocationEnabled()) {
                this.onScanFailed(SCAN_ERROR_LOCATION_DISABLED);
                return false;
            } else {
                ScanSettings settings = settingsBuilder.build();
                // An empty filter list reports every advertiser, not only SmartPads.
                scanner.startScan(new LinkedList<ScanFilter>(), settings, this);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean stopScan() {
        // Skipped when startScan never got a scanner or Bluetooth is now off; after the stop, any
        // batched results still held are flushed to this callback.
        if (scanner != null && bluetoothAdapter.isEnabled()) {
            scanner.stopScan(this);
            scanner.flushPendingScanResults(this);
            return true;
        }
        return false;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        // Only all-matches results are forwarded; first-match and match-lost callbacks are
        // ignored.
        switch (callbackType) {
            case ScanSettings.CALLBACK_TYPE_ALL_MATCHES: {
                notifyDeviceFound(result);
                break;
            }
        }
    }

    private void notifyDeviceFound(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        // A result may carry no record; null is then passed on, which SmartPadInfo treats as no
        // data.
        callback.onDeviceFound(result.getDevice(), result.getRssi(), scanRecord != null ? scanRecord.getBytes() : null);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
        for (ScanResult result : results) {
            notifyDeviceFound(result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);

        // Stops only the platform scan; the wrapping scanner learns of the failure through the
        // callback.
        stopScan();
        if (errorCode == SCAN_ERROR_LOCATION_DISABLED) {
            callback.onScanFailed(SmartPadError.ERROR_LOCATION_DISABLED);
        } else {
            callback.onScanFailed(SmartPadError.ERROR_UNKNOWN);
        }

    }

    private String getErrorCodeName(int errorCode) {
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "SCAN_FAILED_FEATURE_UNSUPPORTED";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "SCAN_FAILED_ALREADY_STARTED";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "SCAN_FAILED_INTERNAL_ERROR";
            default:
                return Integer.toString(errorCode);

        }
    }

    private boolean isLocationEnabled() {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(this.contentResolver, Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // A missing setting leaves the mode at off, so location counts as disabled.
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }
}
