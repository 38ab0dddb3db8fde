package com.dorlaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.dorlaro.stubs.pad.SmartPadStandIn;
import com.dorlaro.stubs.server.ClinicServer;
import com.facebook.react.bridge.Callback;
import com.renreria.cdl.InkDeviceInfo;
import com.renreria.smartpad.enums.DeviceType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J2 connectionToGomediiPad, J3 the licence gate, J4 pad set-up behind it, J5 reconnect to a saved pad. */
@RunWith(RobolectricTestRunner.class)
public class PadSetupTest {

    /**
     * Carries the same token "t-1" that setUp caches; the connection test swaps it for "t-2" so a
     * changed stored value can be seen, and its one padId reads back as a one-element set.
     */
    private static final String PAD_CONFIG = "{\"token\":\"t-1\",\"facilityId\":\"201\",\"docId\":\"101\",\"padId\":[\"AA:BB:CC:DD:EE:01\"]}";
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;
    @Rule
    public final SyncTest.Clinic clinic = new SyncTest.Clinic();
    private ClinicServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = clinic.server;
        // InstructionActivity asks again as soon as the licence is refused: a slow answer keeps
        // the requests to a few while the main looper runs.
        server.pauseLicenceAnswers(500);
        // Both values live in the shared Cache singleton, so each test resets them rather than
        // inheriting them from an earlier one.
        Cache.getInstance().setTokenValue("t-1");
        Cache.getInstance().setAlreadyPaired(false);
    }

    /** Idles the main looper until the server has answered the given number of licence requests. */
    private void awaitLicenceRequests(int count) throws InterruptedException {
        // Polls for up to 250 rounds of an idle plus a 20 ms sleep, about 5 s, and stops as soon
        // as the count is reached; idling lets callbacks posted by the answer run.
        for (int i = 0; i < 250 && server.licenceRequests() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last sleep and idle let work posted after the counted answer finish before callers
        // assert; the assertTrue then fails the test if the server never saw that many requests.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.licenceRequests() >= count);
    }

    private InstructionActivity instruction() {
        // setup() runs create, start and resume; the first licence request follows from this,
        // which is why callers await one request right after.
        return Robolectric.buildActivity(InstructionActivity.class).setup().get();
    }

    @Test
    public void connectionToGomediiPadStoresTheConfigAndOpensThePadScreens() {
        MainActivity activity = PrescriptionReaderFixture.mainActivity();
        PresReaderCallBack module = PrescriptionReaderFixture.module(activity);
        List<Object> answers = new ArrayList<>();
        Callback callback = answers::add;

        // Truncated JSON must neither start a screen nor store a token, so the stored JWT stays
        // "".
        module.connectionToGomediiPad("{\"token\":", callback);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", PersistenceManager.getJwtToken(activity));

        module.connectionToGomediiPad(PAD_CONFIG.replace("t-1", "t-2"), callback);
        assertEquals("t-2", PersistenceManager.getJwtToken(activity));
        assertEquals("201", PersistenceManager.getFacility(activity));
        assertEquals("101", PersistenceManager.getDocID(activity));
        assertEquals(Collections.singleton("AA:BB:CC:DD:EE:01"), PersistenceManager.getpadId(activity));
        assertEquals("t-2", Cache.getInstance().getTokenValue());
        // The bridge callback is only kept on the application, never called, so answers stays
        // empty.
        assertSame(callback, ((MainApplication) app).getCallback());
        assertEquals(InstructionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void theLicenceGateStaysShutWithAndWithoutAStoredLicence() throws Exception {
        InstructionActivity activity = instruction();
        awaitLicenceRequests(1);
        // A null adapter shows that the pager was never filled because the licence was refused.
        assertNull(((CustomViewPager) activity.findViewById(R.id.viewPager)).getAdapter());

        // Even with a licence stored locally, a fresh screen asks the server again and stays shut.
        Utility.setLiscence(app, "stored-licence");
        int before = server.licenceRequests();
        activity = instruction();
        awaitLicenceRequests(before + 1);
        assertNull(((CustomViewPager) activity.findViewById(R.id.viewPager)).getAdapter());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanFindsThePadAndPickingItRegistersSavesAndMeetsTheLicenceCheck() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        SmartPadStandIn.enableHostBluetooth(app);
        SmartPadStandIn pad = new SmartPadStandIn(app, DeviceType.DISCOVERY, 1, "Pad One", PadFixture.ADDRESS);
        InstructionActivity activity = instruction();
        awaitLicenceRequests(1);
        // Fills the pager by hand, since the refused licence left it empty.
        activity.setInstruction();
        CustomViewPager pager = activity.findViewById(R.id.viewPager);
        shadowOf(Looper.getMainLooper()).idle();
        ((Button) pager.getChildAt(0).findViewById(R.id.btnInstruction)).performClick();
        pad.advertise();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog list = (AlertDialog) ((DeviceListFragment) activity.getFragmentManager().findFragmentByTag("showDialog")).getDialog();
        assertEquals("Pad One (" + PadFixture.ADDRESS + ")", list.getListView().getAdapter().getItem(0));
        int before = server.licenceRequests();
        // Picking the pad registers its key on the server and sends another licence request, so
        // that request is awaited before the checks.
        shadowOf(list).clickOnItem(0);
        awaitLicenceRequests(before + 1);
        assertEquals(Collections.singletonList(PadFixture.ADDRESS), server.padKeys());
        InkDeviceInfo saved = new InkDeviceSerializer(activity.getApplicationInfo().dataDir).readInkDevice();
        assertEquals(PadFixture.ADDRESS, saved.getAddress());
        // The device info is saved to disk, but the refused licence leaves the application without
        // a device client.
        assertNull(((MainApplication) app).getInkDevice());
    }

    @Test
    public void thePromptsAskForPermissionsBluetoothAndLocation() throws Exception {
        InstructionActivity activity = instruction();
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // No permissions are granted in the shadow yet, so even a granted result makes the screen
        // request them again.
        activity.onRequestPermissionsResult(4, PERMISSIONS, granted);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(PERMISSIONS);
        // With permissions granted and Bluetooth off, the same result leads to the Bluetooth
        // request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.onRequestPermissionsResult(4, PERMISSIONS, granted);
        assertDialogSays("NorthwindApp wants to turn on Bluetooth");

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // With Bluetooth on but both location providers off, the location prompt is shown instead.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.onRequestPermissionsResult(4, PERMISSIONS, granted);
        assertEquals("Please enable location", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void assertDialogSays(String text) {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(text, message.getText().toString());
    }

    @Test
    public void aSavedPadReconnectsBehindTheLicenceAndWithoutOneThePagerShows() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The fixture turns Bluetooth on and scans the pad; its device is not connected.
        PadFixture fixture = new PadFixture(app);
        InstructionActivity activity = instruction();
        awaitLicenceRequests(1);

        // With no saved device file, the check shows the instruction pager.
        activity.checkForPairedDevice();
        assertNotNull(((CustomViewPager) activity.findViewById(R.id.viewPager)).getAdapter());

        // Once the scanned info is saved, the same check takes the reconnect route: a
        // PairedDeviceDialog, the info on the application, the key on the server and one more
        // licence request.
        new InkDeviceSerializer(activity.getApplicationInfo().dataDir).saveInkDevice(fixture.info);
        int before = server.licenceRequests();
        activity.checkForPairedDevice();
        awaitLicenceRequests(before + 1);
        assertTrue(activity.getFragmentManager().findFragmentByTag("showDialog") instanceof PairedDeviceDialog);
        assertEquals(fixture.info.getAddress(), ((MainApplication) app).inkDeviceInfo.getAddress());
        assertFalse(server.padKeys().isEmpty());
    }
}
