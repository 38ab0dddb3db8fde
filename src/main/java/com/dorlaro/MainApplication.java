package com.dorlaro;

import android.app.Application;

import androidx.room.Room;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.renreria.cdl.InkDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The React Native application: hosts the JavaScript side and holds the app's shared state.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            List<ReactPackage> packages = new ArrayList<>();
            packages.add(new MainReactPackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    private AppDatabase database;
    // The JavaScript callback of connectionToGomediiPad, kept until the upload result is known.
    private Callback callback;

    // The pad in use and what the screens read of it.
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
            database = Room.databaseBuilder(this, AppDatabase.class, "dorlaro.db").build();
        }
        return database;
    }

    public void callBackValue(Callback callback) {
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
            SoLoader.init(this, false);
        }
    }
}
