package com.dorlaro;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The PrescriptionReader module as MainApplication registers it, with MainActivity current, as the
 * JavaScript side reaches it. The packages are read from the application's ReactNativeHost, as
 * its ReactInstanceManager reads them: the instance manager itself needs React Native's native
 * library once a JavaScript start has been tried in this JVM.
 */
public final class PrescriptionReaderFixture {

    private PrescriptionReaderFixture() {
    }

    /** A MainActivity of the application, attached; its React Native start is not run. */
    public static MainActivity mainActivity() {
        return Robolectric.buildActivity(MainActivity.class).get();
    }

    @SuppressWarnings("unchecked")
    public static PresReaderCallBack module(MainActivity activity) {
        MainApplication app = (MainApplication) activity.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(app);
        // Makes the activity the context's current activity, which the module acts on.
        context.onHostResume(activity);
        try {
            // getPackages is not public on ReactNativeHost, so it is reached by reflection with
            // setAccessible.
            Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
            getPackages.setAccessible(true);
            // The packages are read from the application's own host, the same list its
            // ReactInstanceManager would get.
            for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost())) {
                // React Native's own packages (TurboReactPackage) hand out only their own modules.
                if (reactPackage instanceof TurboReactPackage) {
                    continue;
                }
                // Only the module named "PrescriptionReader" is returned; the others are made and
                // dropped.
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    if (module.getName().equals("PrescriptionReader")) {
                        return (PresReaderCallBack) module;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of being skipped.
            throw new AssertionError(e);
        }
        // Null if no package provides a module by that name.
        return null;
    }
}
