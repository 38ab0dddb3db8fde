package com.dorlaro;

import android.content.Intent;
import android.os.Build;

import com.facebook.react.ReactActivity;

/**
 * The React Native host activity: the JavaScript side's screens run in it, and PrescriptionReader
 * opens the pad screens and the sync service from it.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        // Must match the component name the JavaScript side registers.
        return "Dorlaro";
    }

    /** Opens the pad screens for a prescription. */
    public void startConnectionDevice() {
        startActivity(new Intent(this, InstructionActivity.class));
    }

    /** Opens the pad screens in sync mode: after the pad, the sync selection. */
    public void startConnectionDeviceforSync() {
        Intent intent = new Intent(this, InstructionActivity.class);
        intent.putExtra("sync", true);
        startActivity(intent);
    }

    /** Starts the sync service in login mode: stored rows get the new token and are uploaded. */
    public void startSync() {
        Intent intent = new Intent(this, PadSyncForgroundService.class);
        intent.setAction(PadSyncForgroundService.ACTION_START_FOREGROUND_SERVICE);
        // Login mode: the service re-tokens the stored rows before uploading them.
        intent.putExtra("isComingFromLogin", true);
        // From Android O a service must be started with startForegroundService, and it then has to
        // call startForeground soon after. Older versions lack that call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
