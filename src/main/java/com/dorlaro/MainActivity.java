package com.dorlaro;

import com.facebook.react.ReactActivity;

/**
 * The React Native host activity: the JavaScript side's screens run in it.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "Dorlaro";
    }
}
