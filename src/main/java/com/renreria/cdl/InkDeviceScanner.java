/*
 * Discovers nearby devices by wrapping a SmartPadScanner and passing each device waiting for user
 * confirmation to the caller as an InkDeviceInfo. scan stores the caller's callback and starts
 * scanning, and stop ends it only while a scan is running. Scan start and scan error events are
 * received but not passed on.
 */
package com.renreria.cdl;

import android.content.Context;

import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.scan.ScanCallback;
import com.renreria.smartpad.scan.SmartPadInfo;
import com.renreria.smartpad.scan.SmartPadScanner;

public class InkDeviceScanner {
    private SmartPadScanner smartPadScanner = null;
    private Callback callback;

    public InkDeviceScanner(Context context) {
        smartPadScanner = new SmartPadScanner(context, true, new ScanCallback() {
            @Override
            public void onScanStarted() {
            }

            @Override
            public void onDeviceFound(SmartPadInfo smartPadInfo) {
                // only report devices that are waiting for user confirmation
                if (smartPadInfo.isInUserConfirmationState()) {
                    callback.onDeviceFound(new InkDeviceInfo(smartPadInfo));
                }
            }

            @Override
            public void onScanError(SmartPadError smartPadError) {
            }
        });
        // The scan period is set once, in the constructor, before any scan begins.
        smartPadScanner.setScanPeriod(10000);
    }

    public void scan(Callback callback) {
        // Each call replaces the stored callback, so only the callback from the most recent scan
        // call receives devices.
        this.callback = callback;
        smartPadScanner.startDeviceScan();
    }

    public void stop() {
        // Checking isScanning first makes stop do nothing when no scan is running.
        if(smartPadScanner.isScanning()) {
            smartPadScanner.stopDeviceScan();
        }
    }

    /**
     * Receives only devices in the user confirmation state, one call per report from the scanner.
     */
    public interface Callback {
        void onDeviceFound(InkDeviceInfo inkDeviceInfo);
    }
}
