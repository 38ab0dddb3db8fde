/*
 * Builds MainActivity through Robolectric's full setup and checks that it reaches the resumed
 * state inside the MainApplication instance. It also checks that the PrescriptionReader module can
 * be found from that activity.
 */
package com.dorlaro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1: the app starts, with PrescriptionReader among the modules of its packages. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityResumesUnderMainApplication() {
        // setup() drives the activity through create, start and resume before the lifecycle state
        // is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
        assertSame(RuntimeEnvironment.getApplication(), activity.getApplication());
        assertTrue(activity.getApplication() instanceof MainApplication);
        // The fixture finds the module from the activity, and a null result means it was not
        // registered.
        assertNotNull(PrescriptionReaderFixture.module(activity));
    }
}
