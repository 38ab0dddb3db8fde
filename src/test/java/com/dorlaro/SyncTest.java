/*
 * Drives the date selection screen, the sync screen, the foreground sync service and the
 * login-triggered upload under Robolectric, against a ClinicServer that a JUnit rule starts for
 * each test. Each test signs in by storing a built JWT and ids through PersistenceManager and
 * Cache, builds SyncActivity over a connected PadFixture, and then runs the started service by
 * hand with runService. A local receiver on "sync" appends each broadcast's SYNC_ACTION and the
 * text screen() reads off the layout to the shared shown list, so assertions compare the whole run
 * of screens in order. waitFor polls while idling the main looper, so that work posted back to the
 * main thread is run while the test waits.
 */
package com.dorlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorlaro.activity.SelectionActivity;
import com.dorlaro.stubs.server.ClinicServer;
import com.google.gson.JsonObject;
import com.renreria.cdl.callbacks.EventCallback;
import com.renreria.cdl.deviceservices.DeviceServiceType;
import com.renreria.cdl.deviceservices.EventDeviceService;
import com.renreria.cdl.enums.InkDeviceEvent;
import com.renreria.cdl.enums.InkDeviceStatus;
import com.renreria.cdl.enums.UserAction;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J9 sync screens and service, J11 login sync, against the clinic server and pad stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** The clinic server stand-in the app's Api clients reach, for one test. */
    static class Clinic extends ExternalResource {
        /**
         * Set in before() and copied into the test's own field by setUp.
         */
        ClinicServer server;

        /**
         * Starts the server and publishes its base URL as a system property, so Api clients built
         * afterwards in the test reach it.
         */
        @Override
        protected void before() throws Throwable {
            server = ClinicServer.start();
            System.setProperty(Api.BASE_URL_PROPERTY, server.baseUrl());
        }

        /**
         * Clears the property before stopping the server, so a later test cannot pick up the URL
         * of a server that is already stopped.
         */
        @Override
        protected void after() {
            System.clearProperty(Api.BASE_URL_PROPERTY);
            server.stop();
        }
    }

    @Rule
    public final Clinic clinic = new Clinic();
    private MainApplication app;
    private ClinicServer server;
    private PadFixture pad;
    /**
     * One entry per "sync" broadcast, in arrival order, as the action, a space, then the screen
     * text at that moment, for example "SYNC_START 1/2".
     */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void setUp() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        server = clinic.server;
    }

    /**
     * Builds an unsigned token: the header and the claims are base64url-encoded without wrapping
     * or padding and joined by dots, with a fixed third segment. The clinic claim is always
     * "clinic-7", which is the clinic the server lookups below ask for.
     */
    static String jwt(String user, String role) {
        String claims = "{\"user_name\":\"" + user + "\",\"clinic\":\"clinic-7\",\"roles\":[\"" + role + "\"]}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"HS256\"}".getBytes(), flags) + "."
                + Base64.encodeToString(claims.getBytes(), flags) + ".c2ln";
    }

    /**
     * Stores the token, doctor id and facility id as strings, and puts the token into the Cache
     * singleton as well.
     */
    static void signIn(Context context, String token, String doctor, String facility) {
        PersistenceManager.setJwtToken(context, token);
        PersistenceManager.setDocID(context, doctor);
        PersistenceManager.setFacility(context, facility);
        Cache.getInstance().setTokenValue(token);
    }

    /**
     * Tries up to 1000 rounds of a 10 ms sleep and a main-looper idle, roughly ten seconds plus
     * idle time. The assertion after the loop turns a timeout into a test failure instead of a
     * hang.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The service stopped: its ongoing notification is gone. */
    private boolean noNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty();
    }

    /**
     * Reads the view's visibility only, so a view that is INVISIBLE counts the same as GONE.
     */
    private static boolean visible(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** What the sync screen shows after each of the service's broadcasts. */
    private String screen(SyncActivity a) {
        // The order of the checks decides which text wins: the retry panel's error first, then the
        // document-processing panel, then the counter, else the sync message. During the upload,
        // for example, rlProcessDoc is visible and the entry reads "Successfully processed
        // EMRs(1/2 done)".
        return visible(a, R.id.lnRetry) ? text(a, R.id.txtViewError)
                : visible(a, R.id.rlProcessDoc) ? text(a, R.id.textViewShowProcessDoc)
                : visible(a, R.id.txtViewCount) ? text(a, R.id.txtViewCount) : text(a, R.id.txtViewSyncMessage);
    }

    /** Runs a service start the way the system would, from the intent the app started it with. */
    private void runService() {
        // Robolectric only records startService calls, so this takes the recorded intent, builds
        // and creates the service, and calls onStartCommand with it.
        Intent intent = shadowOf(app).getNextStartedService();
        // Not sticky: the system does not restart it with a null intent.
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(PadSyncForgroundService.class, intent).create().get().onStartCommand(intent, 0, 0));
        // Runs what the service posted to the main thread during onStartCommand.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reuses a pad the test has already connected and subscribed to; otherwise connects a new one.
     */
    private SyncActivity syncScreen(Intent intent, int pages) {
        if (pad == null) {
            pad = PadFixture.connected(app);
        }
        for (int i = 1; i <= pages; i++) {
            // Page i starts its one stroke at x = 10 * i, so page 1 starts at 10 and page 2 at 20;
            // the upload check in the first test relies on this to know that the second row came
            // from page 2.
            pad.pad.addPage(Arrays.asList(PadFixture.stroke(10 * i, 20, 300, 11 * i, 22, 310)));
        }
        // Set before the activity is built, so the activity and the service find the connected
        // device on the application.
        app.inkDevice = pad.device;
        SyncActivity activity = Robolectric.buildActivity(SyncActivity.class, intent).setup().get();
        // Registered after setup and before runService, so the first broadcast of the run is
        // already caught; the receiver keeps the activity so that screen() reads it at each
        // broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                shown.add(broadcast.getStringExtra("SYNC_ACTION") + " " + screen(activity));
            }
        }, new IntentFilter("sync"));
        runService();
        return activity;
    }

    @Test
    public void j9DoctorPicksTheDateAndSyncsThePadPagesToTheClinic() throws Exception {
        signIn(app, jwt("asha", Constant.ROLE_DOC), "101", "201");
        SelectionActivity selection = Robolectric.buildActivity(SelectionActivity.class).setup().get();
        // The main layout starts hidden and the date defaults to today in the "dd MMM yyyy" form.
        assertEquals(View.GONE, selection.findViewById(R.id.llMain).getVisibility());
        assertEquals(Utility.getFormateDate(new Date(), "dd MMM yyyy"), text(selection, R.id.txtDate));
        selection.findViewById(R.id.rlDate).performClick();
        // The date picker may not go past the present moment.
        assertTrue(((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMaxDate() <= System.currentTimeMillis());
        selection.findViewById(R.id.txtSync).performClick();
        Intent intent = shadowOf(selection).getNextStartedActivity();
        String today = Utility.getFormateDate(new Date(), "yyyy-MM-dd");
        // Sync sends the date as yyyy-MM-dd and the stored "101" and "201" as long extras, and the
        // selection screen finishes.
        assertEquals(Arrays.asList(SyncActivity.class.getName(), today, 101L, 201L, true), Arrays.asList(intent.getComponent().getClassName(),
                intent.getStringExtra("syncDate"), intent.getLongExtra("docId", 0), intent.getLongExtra("facilityId", 0), selection.isFinishing()));

        SyncActivity activity = syncScreen(intent, 2);
        // Advances the clock by a second so delayed steps of the run take place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> visible(activity, R.id.buttonGOTOHome));
        String done = "Successfully processed EMRs(";
        // Three counters 0/2 to 2/2 while pages come off the pad, the pad completion message, then
        // upload progress 0/2 to 2/2 and the completion of the upload.
        assertEquals(Arrays.asList("SYNC_START 0/2", "SYNC_START 1/2", "SYNC_START 2/2",
                "SYNC_COMPLETE 2 document(s)successfully synced with GoMedii Pad", "DOC_PROCESS " + done + "0/2 done)",
                "DOC_PROCESS " + done + "1/2 done)", "DOC_PROCESS " + done + "2/2 done)", "DOC_PROCESS_COMPLETE " + done + "2/2 done)"), shown);
        // The server is queried by clinic, facility and doctor, here "201" as facility and "101"
        // as doctor.
        List<JsonObject> synced = server.synced("clinic-7", "201", "101");
        assertEquals(2, synced.size());
        JsonObject row = synced.get(1);
        assertEquals(Arrays.asList("asha", "clinic-7", today, "101", "201"), Arrays.asList(row.get("userId").getAsString(),
                row.get("clinicId").getAsString(), row.get("syncDate").getAsString(), row.get("docId").getAsString(), row.get("facilityId").getAsString()));
        // The stroke data of page 2, whose first point is 20, 20, 300, shows that rows keep the
        // order of the pages.
        assertTrue(row.get("data").getAsString().contains("\"x\":20,\"y\":20,\"pressure\":300"));
        activity.findViewById(R.id.buttonGOTOHome).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * A fixed date rather than today, so the test can see that the date reaches the server
     * unchanged.
     */
    private Intent syncIntent() {
        signIn(app, jwt("asha", Constant.ROLE_DOC), "101", "201");
        return new Intent(app, SyncActivity.class).putExtra("syncDate", "2024-03-05").putExtra("docId", 101L).putExtra("facilityId", 201L);
    }

    @Test
    public void j9PadWithNoPagesShowsNothingToSync() throws Exception {
        SyncActivity activity = syncScreen(syncIntent(), 0);
        waitFor(() -> !shown.isEmpty());
        // With no pages the single broadcast is SYNC_NOTHING, home is offered, and the service's
        // notification is gone.
        assertEquals(Arrays.asList("SYNC_NOTHING No prescription found for sync"), shown);
        assertTrue(visible(activity, R.id.buttonGOTOHome));
        assertTrue(noNotification());
    }

    @Test
    public void j9RefusedUploadShowsTheFailureAndRetriesAtMostFiveTimes() throws Exception {
        // Queues five refused uploads on the server before the run starts.
        server.failNextUploads(5);
        SyncActivity activity = syncScreen(syncIntent(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> visible(activity, R.id.lnRetry));
        assertEquals("DOC_PROCESS_FAILED Unable to process Document", shown.get(shown.size() - 1));
        // After the failure nothing is stored on the server.
        assertTrue(server.synced("clinic-7", "201", "101").isEmpty());
        activity.findViewById(R.id.buttonRetry).performClick();
        // A retry click only starts the service; it has to be run by hand like the first start.
        runService();
        waitFor(() -> visible(activity, R.id.buttonGOTOHome));
        assertEquals("DOC_PROCESS_COMPLETE Successfully processed EMRs(1/1 done)", shown.get(shown.size() - 1));
        assertEquals("2024-03-05", server.synced("clinic-7", "201", "101").get(0).get("syncDate").getAsString());
        // The click before the loop counts as retry one; clicks two to five still start the
        // service and the sixth starts nothing.
        for (int retry = 2; retry <= 6; retry++) {
            activity.findViewById(R.id.buttonRetry).performClick();
            assertEquals(retry <= 5, shadowOf(app).getNextStartedService() != null);
        }
    }

    @Test
    public void j9LinkLostDuringTheTransferShowsTheFailureAndRetry() throws Exception {
        // Made before syncScreen, which reuses it, so the subscription below is in place before
        // the transfer starts.
        pad = PadFixture.connected(app);
        ((EventDeviceService) pad.device.getDeviceService(DeviceServiceType.EVENT_DEVICE_SERVICE)).subscribe(new EventCallback() {
            @Override
            public void onEvent(InkDeviceEvent event, Object eventInfo) {
                if (eventInfo == InkDeviceStatus.SYNCING) {
                    // Posted rather than called in the callback, so the link drops during the
                    // transfer, after the callback has returned.
                    new Handler(Looper.getMainLooper()).post(() -> PadFixture.dropLink(app));
                }
            }

            @Override
            public void onUserActionExpected(UserAction action) {
            }

            @Override
            public void onUserActionCompleted(UserAction action, boolean completeSuccessfully) {
            }
        });
        SyncActivity activity = syncScreen(syncIntent(), 2);
        waitFor(() -> visible(activity, R.id.lnRetry));
        // The failure is reported as a pad-side SYNC_FAILED, the retry button shows, and the
        // service's notification is gone.
        assertEquals("SYNC_FAILED Unable to sync Document with GoMedii Pad", shown.get(shown.size() - 1));
        assertTrue(visible(activity, R.id.buttonRetry));
        assertTrue(noNotification());
    }

    /** Room refuses the main thread. */
    private static void offMain(Runnable work) throws InterruptedException {
        // join makes the test wait, so the rows the work inserted or read are there when the next
        // line runs.
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    /**
     * Rows use doctor "102" and facility "202", so the server lookup for them is separate from the
     * other tests' "101" and "201".
     */
    private PadData row(String user, String token) {
        PadData row = new PadData();
        row.setUserId(user);
        row.setToken(token);
        row.setClinicId("clinic-7");
        row.setDocId("102");
        row.setFacilityId("202");
        row.setData("{}");
        row.setAvailableForSync(true);
        return row;
    }

    @Test
    public void j11LoginGivesStoredRowsTheNewTokenAndUploadsThemUntilA401() throws Exception {
        PadDataRepo repo = app.getDatabaseInstance().padDataRepo();
        // Two rows of the signed-in user under an old token, and one row of another user under
        // that user's own token.
        offMain(() -> repo.insertAll(Arrays.asList(row("asha", "old"), row("asha", "old"), row("bob", "bobs"))));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                shown.add(broadcast.getStringExtra("SYNC_ACTION"));
            }
        }, new IntentFilter("sync"));
        String token = jwt("asha", Constant.ROLE_DOC);
        PresReaderCallBack module = PrescriptionReaderFixture.module(PrescriptionReaderFixture.mainActivity());
        // The login notification takes the token as JSON and starts the sync service, which the
        // test then runs by hand.
        module.loginNotification("{\"token\":\"" + token + "\"}");
        runService();
        waitFor(() -> shown.contains("DOC_PROCESS_COMPLETE"));
        List<JsonObject> synced = server.synced("clinic-7", "202", "102");
        // Both uploaded rows carry the new token, not "old".
        assertEquals(Arrays.asList(token, token), Arrays.asList(synced.get(0).get("token").getAsString(), synced.get(1).get("token").getAsString()));
        List<PadData> left = new ArrayList<>();
        offMain(() -> left.addAll(repo.getAll()));
        // Uploaded rows are removed from storage; only the other user's row is left, still with
        // its own token.
        assertEquals(Arrays.asList("bob", "bobs"), Arrays.asList(left.get(0).getUserId(), left.get(0).getToken()));

        offMain(() -> repo.insertAll(Arrays.asList(row("asha", "old"))));
        // One new row, and the next upload is refused with status 401.
        server.failNextUploads(1, 401);
        module.loginNotification("{\"token\":\"" + token + "\"}");
        runService();
        waitFor(() -> shown.contains("DOC_PROCESS_FAILED"));
        // Waits a moment longer and idles, so that any further upload would have shown up before
        // the count is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Still two server rows: the refused row was not uploaded, and it is kept in storage
        // beside the other user's row.
        assertEquals(2, server.synced("clinic-7", "202", "102").size());
        left.clear();
        offMain(() -> left.addAll(repo.getAll()));
        assertEquals(2, left.size());
    }
}
