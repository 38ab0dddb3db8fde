/*
 * Hands React Native a single native module, PresReaderCallBack, built on the given context. It
 * registers no view managers.
 */
package com.dorlaro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the native module PrescriptionReader with React Native.
 */
public class PresReaderPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new PresReaderCallBack(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Nothing here is a native UI component, so the list stays empty.
        return Collections.emptyList();
    }
}
