package com.dorlaro;

import static com.dorlaro.PadFixture.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.dorlaro.stubs.server.ClinicServer;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renreria.cdl.enums.InkDeviceStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** J6-J8, J15: the prescription capture screens behind the licence check, on the pad and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PrescriptionCaptureTest {

    private MainApplication app;
    private PadFixture fixture;
    @Rule
    public final SyncTest.Clinic clinic = new SyncTest.Clinic();
    private ClinicServer server;
    private ActivityController<PrescriptionActivity> screen;

    @Before
    public void setUp() throws Exception {
        server = clinic.server;
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // The fixture is connected with APP_ID; assigning its device to the application hands the
        // screen a connected client without going through the licence route.
        fixture = PadFixture.connected(app);
        app.inkDevice = fixture.device;
        // Header and payload are unpadded URL-safe Base64 JSON joined by dots; the payload's
        // clinic "clinic-7" is the key j7 passes to server.synced together with "201" and "101"
        // stored below.
        String jwt = part("{\"alg\":\"HS256\"}") + "." + part("{\"user_name\":\"asha\",\"clinic\":\"clinic-7\"}") + ".c2ln";
        Cache.getInstance().setTokenValue(jwt);
        PersistenceManager.setJwtToken(app, jwt);
        PersistenceManager.setFacility(app, "201");
        PersistenceManager.setDocID(app, "101");
        // Adds the png mapping to the shadow MimeTypeMap so the saved snapshots resolve to
        // image/png.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    }

    private static String part(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls for at most 500 rounds of 10 ms, about 5 s, and does not fail on timeout; the
        // assertions after each call catch that.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            PadFixture.idle();
        }
    }

    private PrescriptionActivity open(int battery) {
        // BATTERY_LEVEL sets the first reading on screen; j8 starts at 100 so every later level is
        // a change.
        Intent intent = new Intent(app, PrescriptionActivity.class).putExtra("BATTERY_LEVEL", battery);
        screen = Robolectric.buildActivity(PrescriptionActivity.class, intent).setup();
        PadFixture.idle();
        return screen.get();
    }

    /** The WebView of the fragment under tag. */
    private static WebView webView(PrescriptionActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getView().findViewById(R.id.mWebView);
    }

    /** The page the WebView was loaded with; it then reports the page loaded, and 2 s later the snapshot is taken. */
    private static String pageLoaded(WebView webView) {
        // Takes the HTML handed to loadDataWithBaseURL, then fires onPageFinished; the snapshot
        // follows 2 s of looper time, which idleFor supplies.
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return html;
    }

    /** The pad sends a front page, then a back page on the back tab; returns Proceed. */
    private View frontAndBack(PrescriptionActivity activity) {
        View proceed = activity.findViewById(R.id.llSaveProcced);
        // Before any page arrives, Proceed has no click listener, so this click does nothing; a
        // listener appears only once the front page is saved.
        proceed.performClick();
        assertFalse(proceed.hasOnClickListeners());

        fixture.writePage(stroke(1000, 2000, 300, 1500, 2600, 310));
        String html = pageLoaded(webView(activity, "FRONT_FRAGMENT"));
        // The stroke's second point is written into the page as JSON with the pad width 29700;
        // html is the failure message so a mismatch prints the whole page.
        assertTrue(html, html.contains("\"x\":1500,\"y\":2600") && html.contains("var padWidth = 29700;"));
        File dir = app.getDir("imageDir", Context.MODE_PRIVATE);
        assertTrue(new File(dir, "frontPrescription.png").length() > 0);
        assertTrue(proceed.hasOnClickListeners());

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        PadFixture.idle();
        fixture.writePage(stroke(500, 600, 200, 700, 800, 200));
        assertTrue(pageLoaded(webView(activity, "BACK_FRAGMENT")).contains("\"x\":700,\"y\":800"));
        assertTrue(new File(dir, "backPrescription.png").length() > 0);
        return proceed;
    }

    @Test
    public void j6OnePageFrontAndBackAreDrawnSavedAndUploadedForJavaScript() throws Exception {
        PrescriptionActivity activity = open(80);
        View proceed = frontAndBack(activity);
        List<Object> answers = new ArrayList<>();
        // Collects the first argument of each answer the screen sends back.
        app.callBackValue(args -> answers.add(args[0]));
        proceed.performClick();
        waitFor(() -> !answers.isEmpty());
        // The extra wait gives a second, unwanted answer time to arrive, so the count check below
        // would catch it.
        Thread.sleep(300);
        PadFixture.idle();
        assertEquals(1, answers.size());
        assertEquals("frontPrescription.png", server.uploads().get(0).fileName);
        assertEquals("backPrescription.png", server.uploads().get(1).fileName);
        // The answer is a JSON array with one entry per side, each naming its file.
        JsonArray list = JsonParser.parseString((String) answers.get(0)).getAsJsonArray();
        assertEquals(2, list.size());
        assertEquals("backPrescription.png", list.get(1).getAsJsonObject().get("fileName").getAsString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void j6RefusedBackUploadIsNotToastedAsSuccess() throws Exception {
        View proceed = frontAndBack(open(80));
        List<Object> answers = new ArrayList<>();
        app.callBackValue(args -> answers.add(args[0]));
        proceed.performClick();
        // Waits for the front upload to reach the server before arming one failure, so the refusal
        // meets the back upload; its slot in the answer list is then JSON null.
        for (int i = 0; i < 500 && server.uploads().isEmpty(); i++) {
            Thread.sleep(10);
        }
        server.failNextUploads(1);
        waitFor(() -> !answers.isEmpty());
        assertFalse(ShadowToast.showedToast("Prescription submit successfully"));
        assertTrue(JsonParser.parseString((String) answers.get(0)).getAsJsonArray().get(1).isJsonNull());
        // A file with no known extension is sent as PNG.
        assertEquals("image/png", PrescriptionActivity.getMimeType("scan"));
    }

    @Test
    public void j7ThreePagesAreOfferedThePickedPairIsDrawnAndTheRestSynced() throws Exception {
        PrescriptionActivity activity = open(80);
        // Two pages go into the pad's memory and writePage adds a third and presses the button, so
        // all three come in one transfer and the list dialog opens.
        fixture.pad.addPage(Arrays.asList(stroke(100, 100, 300, 200, 200, 300)));
        fixture.pad.addPage(Arrays.asList(stroke(300, 300, 300, 400, 400, 300)));
        fixture.writePage(stroke(500, 500, 300, 600, 600, 300));
        FragmentManager fragments = activity.getSupportFragmentManager();
        waitFor(() -> fragments.findFragmentByTag("PrescriptionListDialogFragment") != null);
        PadFixture.idle();
        View dialog = fragments.findFragmentByTag("PrescriptionListDialogFragment").getView();
        assertEquals("Documents 1 of 3", ((TextView) dialog.findViewById(R.id.txtViewNoOfDoc)).getText().toString());
        ViewPager pager = dialog.findViewById(R.id.vpPresList);
        assertEquals(3, pager.getAdapter().getCount());

        // Page 0, whose stroke ends at 200,200, is picked first, then page 1 after moving right;
        // the first pick is drawn on the front.
        pager.findViewWithTag(0).performClick();
        dialog.findViewById(R.id.imgRightArrow).performClick();
        PadFixture.idle();
        pager.findViewWithTag(1).performClick();
        dialog.findViewById(R.id.selectButton).performClick();
        assertTrue(pageLoaded(webView(activity, "FRONT_FRAGMENT")).contains("\"x\":200,\"y\":200"));
        assertTrue(activity.findViewById(R.id.llSaveProcced).hasOnClickListeners());
        // The back side is not saved yet, so Proceed uploads nothing.
        activity.findViewById(R.id.llSaveProcced).performClick();

        // Proceed starts PadSyncForgroundService for the unpicked page; Robolectric only records
        // started services, so the test builds and runs it itself.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PadSyncForgroundService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(PadSyncForgroundService.class, start).create().startCommand(0, 1);
        waitFor(() -> !server.synced("clinic-7", "201", "101").isEmpty());
        List<JsonObject> synced = server.synced("clinic-7", "201", "101");
        assertEquals(1, synced.size());
        // The one synced record holds the third page's points, and nothing was uploaded because
        // the back side was never saved.
        assertTrue(synced.get(0).get("data").getAsString().contains("\"x\":600,\"y\":600"));
        assertTrue(server.uploads().isEmpty());
    }

    /** Batches that come while the screen is stopped are offered once it is back. */
    @Test
    public void j7BatchesWhileStoppedAreOfferedOnResume() throws Exception {
        PrescriptionActivity activity = open(80);
        screen.pause().stop();
        // The repository is read to know when each batch has been stored while the screen is
        // stopped.
        PadDataRepo repo = app.getDatabaseInstance().padDataRepo();
        for (int batch = 1; batch <= 2; batch++) {
            fixture.pad.addPage(Arrays.asList(stroke(100, 100, 300, 200, 200, 300)));
            fixture.writePage(stroke(500, 500, 300, 600, 600, 300));
            // Each batch adds two pages, so the row count goes 2 then 4; the query runs on a
            // common-pool thread and is joined.
            int rows = 2 * batch;
            waitFor(() -> CompletableFuture.supplyAsync(() -> repo.findPadData(false).size()).join() == rows);
            // About 200 ms more of sleeps and idles let work posted after the rows are written
            // finish before the next batch.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(10);
                PadFixture.idle();
            }
        }
        // Coming back to the front is what shows the list dialog for the held batches.
        screen.start().resume();
        PadFixture.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PrescriptionListDialogFragment"));
    }

    @Test
    public void j8BatteryIconAndPercentFollowThePadAndBelow20TheScreenExits() {
        PrescriptionActivity activity = open(100);
        TextView battery = activity.findViewById(R.id.batteryStatus);
        // Pairs each level with the icon expected; 90 still shows full, and each step down
        // switches icon.
        int[][] levels = {{100, R.drawable.battery_full}, {90, R.drawable.battery_full}, {75, R.drawable.battery_svnty_five},
                {50, R.drawable.battery_half}, {25, R.drawable.battery_twnty_five}, {20, R.drawable.battery_twnty}};
        for (int[] level : levels) {
            fixture.pad.setBattery(level[0], false);
            PadFixture.idle();
            assertEquals(level[0] + "%", battery.getText().toString());
            // Index 2 of the compound drawables is the right-hand icon; the shadow reports which
            // resource built it.
            assertEquals(level[1], shadowOf(battery.getCompoundDrawables()[2]).getCreatedFromResId());
        }
        assertEquals(InkDeviceStatus.CONNECTED, fixture.device.getStatus());
        // At 19 the device is disconnected and an alert shown, but the screen finishes only once
        // its positive button is clicked.
        fixture.pad.setBattery(19, false);
        PadFixture.idle();
        assertEquals("19%", battery.getText().toString());
        assertEquals(InkDeviceStatus.DISCONNECTED, fixture.device.getStatus());
        AlertDialog low = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(activity.isFinishing());
        low.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PadFixture.idle();
        assertTrue(activity.isFinishing());
        // Destroys the screen once the test is done with it.
        screen.pause().stop().destroy();
    }

    @Test
    public void j15BluetoothTurningOffAsksToTurnItOnAndTurningOnReconnectsTheSavedPad() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A saved device is needed so that Bluetooth coming back has a pad to reconnect to.
        new InkDeviceSerializer(app.getApplicationInfo().dataDir).saveInkDevice(fixture.info);
        PrescriptionActivity activity = open(80);
        // Turning off shows the request to turn Bluetooth on, with an Allow button.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        PadFixture.idle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please turn on bluetooth for reconnect to Gomedii Pad", shadowOf(ask).getMessage().toString());
        assertEquals("Allow", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Turning on disconnects the old client, opens the "showDialog" fragment and registers the
        // saved pad's key on the server.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        PadFixture.idle();
        assertEquals(InkDeviceStatus.DISCONNECTED, fixture.device.getStatus());
        assertNotNull(activity.getFragmentManager().findFragmentByTag("showDialog"));
        waitFor(() -> !server.padKeys().isEmpty());
        assertEquals(Arrays.asList(PadFixture.ADDRESS), server.padKeys());
        // The new pad client is refused by the licence check, so the screen keeps the old one.
        assertSame(fixture.device, app.getInkDevice());
    }
}
