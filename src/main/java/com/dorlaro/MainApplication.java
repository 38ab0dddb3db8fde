package com.dorlaro;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.Room;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.renreria.bootstrap.lib.InvalidLicenseException;
import com.renreria.cdl.InkDevice;
import com.renreria.cdl.InkDeviceFactory;
import com.renreria.cdl.InkDeviceInfo;
import com.renreria.cdl.callbacks.AlertsCallback;
import com.renreria.cdl.callbacks.EventCallback;
import com.renreria.cdl.deviceservices.DeviceServiceType;
import com.renreria.cdl.deviceservices.EventDeviceService;
import com.renreria.cdl.enums.InkDeviceError;
import com.renreria.cdl.enums.InkDeviceEvent;
import com.renreria.cdl.enums.InkDeviceStatus;
import com.renreria.cdl.enums.UserAction;

import java.util.ArrayList;
import java.util.List;

/**
 * The React Native application: hosts the JavaScript side and holds the app's shared state.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // React Native developer support is on only in debug builds.
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            List<ReactPackage> packages = new ArrayList<>();
            packages.add(new MainReactPackage());
            // Without this package the JavaScript side cannot reach PrescriptionReader.
            packages.add(new PresReaderPackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            // The entry file of the JavaScript bundle.
            return "index";
        }
    };

    private AppDatabase database;
    // The JavaScript callback of connectionToGomediiPad, kept until the upload result is known.
    private Callback callback;

    // The pad in use and what the screens read of it; set by createInkDeviceClient.
    InkDevice inkDevice;
    public InkDeviceInfo inkDeviceInfo;
    public int noteWidth;
    public int noteHeight;
    public int batteryLevel;
    public boolean isTransfer;
    public boolean isBatteryConnection;

    /**
     * The app's one Room database, built on first use; its calls must run off the main thread.
     */
    public synchronized AppDatabase getDatabaseInstance() {
        if (database == null) {
            // No migrations are declared, so raising the database version without one makes Room
            // fail on open.
            database = Room.databaseBuilder(this, AppDatabase.class, "dorlaro.db").build();
        }
        return database;
    }

    /**
     * The pad client for a found or saved pad; the pad SDK's licence check decides whether one is
     * made.
     */
    public InkDevice createInkDeviceClient(InkDeviceInfo inkDeviceInfo) throws InvalidLicenseException {
        // Replaces the held client. Subscriptions made on the previous client are not carried
        // over, so subscribeForAlerts and subscribeForEvents must be called again.
        inkDevice = InkDeviceFactory.createClient(this, inkDeviceInfo);
        return inkDevice;
    }

    public InkDevice getInkDevice() {
        return inkDevice;
    }

    /**
     * A pad that no longer knows the app has to be paired again: the pad screens hear "Rescan".
     * The broadcast reaches every screen, whichever one subscribes.
     */
    public void subscribeForAlerts(Context context) {
        // Does nothing until a client exists.
        if (inkDevice != null) {
            inkDevice.subscribe(alertsCallback);
        }
    }

    /**
     * The pad's battery reports become "BATTERY_LEVEL" broadcasts, and a transfer of pages opens
     * ("Loader", closeLoader false) and closes ("Loader", closeLoader true) the capture screen's
     * loader.
     */
    public void subscribeForEvents(Context context) {
        // A pad without the event service gets no subscription, so it sends no battery or loader
        // broadcasts.
        if (inkDevice != null && inkDevice.getAvailableDeviceServices().contains(DeviceServiceType.EVENT_DEVICE_SERVICE)) {
            ((EventDeviceService) inkDevice.getDeviceService(DeviceServiceType.EVENT_DEVICE_SERVICE)).subscribe(eventCallback);
        }
    }

    private final AlertsCallback alertsCallback = new AlertsCallback() {
        @Override
        public void onAlert(InkDeviceError alert) {
            // Every alert other than PAIRING_LOST is ignored.
            if (alert == InkDeviceError.PAIRING_LOST) {
                LocalBroadcastManager.getInstance(MainApplication.this).sendBroadcast(new Intent("Rescan"));
            }
        }
    };

    private final EventCallback eventCallback = new EventCallback() {
        // The state last announced. Each change sends exactly one Loader broadcast. For example,
        // SYNCING sends closeLoader false, a second SYNCING sends nothing, and any other status
        // then sends closeLoader true.
        private boolean transferring;

        @Override
        public void onEvent(InkDeviceEvent event, Object value) {
            if (event == InkDeviceEvent.BATTERY_LEVEL_EVENT) {
                // The value must be an Integer, or this throws ClassCastException.
                batteryLevel = (Integer) value;
                Intent intent = new Intent(Constant.BATTERY_LEVEL);
                intent.putExtra(Constant.BATTERY_LEVEL, batteryLevel);
                LocalBroadcastManager.getInstance(MainApplication.this).sendBroadcast(intent);
            } else if (event == InkDeviceEvent.STATUS_CHANGED && (value == InkDeviceStatus.SYNCING) != transferring) {
                transferring = !transferring;
                Intent intent = new Intent("Loader");
                intent.putExtra("closeLoader", !transferring);
                LocalBroadcastManager.getInstance(MainApplication.this).sendBroadcast(intent);
            }
        }

        @Override
        public void onUserActionExpected(UserAction userAction) {
        }

        @Override
        public void onUserActionCompleted(UserAction userAction, boolean success) {
        }
    };

    public void callBackValue(Callback callback) {
        // Only one callback is held; a later one replaces the earlier.
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (getApplicationInfo().nativeLibraryDir == null) {
            // A host without a native library folder (a JVM under Robolectric) loads no .so files.
            SoLoader.setInTestMode();
        } else {
            // SoLoader has to be ready before React Native loads its native libraries.
            SoLoader.init(this, false);
        }
    }
}
