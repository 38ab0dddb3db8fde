/*
 * Passes the command-line arguments through system properties, then runs the single run test
 * method through JUnitCore and turns its result into the process exit status. run prints the first
 * screen and stops when no method was given. Otherwise it points the API base URL at a local
 * ClinicServer, calls the module method, and then pumps the main looper for a fixed number of
 * rounds. In each round it builds every activity that was started from an activity it already
 * holds, and it prints each service start. The server is stopped whether or not the call throws.
 */
package com.dorlaro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlaro.Api;
import com.dorlaro.MainActivity;
import com.dorlaro.PresReaderCallBack;
import com.dorlaro.PrescriptionReaderFixture;
import com.dorlaro.stubs.server.ClinicServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the program under Robolectric, its host here: boots the application from the manifest,
 * brings up MainActivity and prints each screen that comes up with its visible texts. Given a
 * PrescriptionReader method and its JSON, it then does the JavaScript side's part: calls that
 * method on the module MainApplication registered, with MainActivity current, against the clinic
 * server stand-in, and runs the main looper for a while. Not a test: run it with scripts/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // JUnit creates the test instance itself, so the arguments are handed over as properties.
        // A missing argument becomes an empty string, which run treats as no method.
        System.setProperty("start.method", args.length > 0 ? args[0] : "");
        System.setProperty("start.json", args.length > 1 ? args[1] : "");
        // Request.method runs only run, under the class's RobolectricTestRunner, so the Android
        // environment is in place.
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        // The exit status is 0 only when run passed, so a calling script can check the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        print(activity);
        String method = System.getProperty("start.method");
        if (method.isEmpty()) {
            return;
        }
        ClinicServer server = ClinicServer.start();
        server.pauseLicenceAnswers(300);
        // Clients built after this line reach the local server instead of the base URL given to
        // them, so the property must be set before the module call.
        System.setProperty(Api.BASE_URL_PROPERTY, server.baseUrl());
        try {
            call(PrescriptionReaderFixture.module(activity), method, System.getProperty("start.json"));
            List<Activity> open = new ArrayList<>();
            open.add(activity);
            // 50 rounds of idling plus 20 ms of sleep give background work about a second to post
            // its results back to the main looper.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
                // The loop walks over a copy because bringUp adds to open while it runs.
                // Activities added now are checked for starts in the next round.
                for (Activity from : new ArrayList<>(open)) {
                    // Each activity's queue of started intents is drained, so several starts in a
                    // single round each get their own activity.
                    for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
                        open.add(bringUp(intent));
                    }
                }
                for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                    System.out.println("service started: " + intent.getComponent().getClassName());
                }
            }
            System.out.println("licence requests refused by the server: " + server.licenceRequests());
        } finally {
            server.stop();
        }
    }

    private static void call(PresReaderCallBack module, String method, String json) {
        System.out.println("PrescriptionReader." + method + "(" + json + ")");
        // An unknown name throws, and JUnit records that as a failure, so main prints the trace
        // and exits with 1.
        switch (method) {
            case "connectionToGomediiPad":
                module.connectionToGomediiPad(json, result -> System.out.println("callback: " + Arrays.toString(result)));
                break;
            case "syncGomediiPad":
                module.syncGomediiPad(json);
                break;
            case "loginNotification":
                module.loginNotification(json);
                break;
            case "joinVideoCallUsingTwilio":
                module.joinVideoCallUsingTwilio(json);
                break;
            case "disconnectBackgroundCall":
                module.disconnectBackgroundCall();
                break;
            default:
                throw new IllegalArgumentException("no PrescriptionReader method " + method + " runs here");
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity bringUp(Intent intent) throws ClassNotFoundException {
        // The activity class is loaded from the intent's component name and built with that
        // intent, so the new screen sees the same extras.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        print(activity);
        return activity;
    }

    /** Prints an activity's class and the texts of its visible views. */
    static void print(Activity activity) {
        // Idling first lets any UI work still posted run before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView(), "  ");
    }

    static void printTexts(View view, String indent) {
        // A view that is INVISIBLE or GONE hides its whole subtree from the output.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their non-empty texts are printed as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the output is flat and does not show nesting
                // depth.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
