/*
 * Exercises DiscoveryClient and SmartPadScanner against a SmartPadStandIn object created at
 * firmware level 1, using callbacks built by rec that log each call as name[args]. Each test
 * connects with the inherited helper, which logs onConnecting and onConnected, so the test's own
 * entries start at log index 2. After each request the test calls idle() to let the queued work
 * run, then compares slices of the log with the expected calls.
 */
package com.renreria.smartpad;

import static com.dorlaro.PadFixture.idle;
import static com.dorlaro.PadFixture.stroke;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dorlaro.stubs.pad.SmartPadStandIn;
import com.renreria.smartpad.callbacks.FirmwareUpdateCallback;
import com.renreria.smartpad.callbacks.GetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.HandshakeCallback;
import com.renreria.smartpad.callbacks.SetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.SmartPadEventsCallback;
import com.renreria.smartpad.callbacks.SmartPadRealTimeCallback;
import com.renreria.smartpad.callbacks.SmartPadSyncCallback;
import com.renreria.smartpad.clients.DiscoveryClient;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.scan.ScanCallback;
import com.renreria.smartpad.scan.SmartPadInfo;
import com.renreria.smartpad.scan.SmartPadScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs S1-S5 and S7 through SmartPadClient on the pad stand-in, firmware level 1. */
@RunWith(RobolectricTestRunner.class)
public class SmartPadClientTest extends PadTestBase {

    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private Application app;
    private SmartPadStandIn pad;
    private DiscoveryClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Host Bluetooth is enabled before the pad and the client are created.
        SmartPadStandIn.enableHostBluetooth(app);
        pad = new SmartPadStandIn(app, DeviceType.DISCOVERY, 1, "Pad One", ADDRESS);
        client = new DiscoveryClient(app, new byte[]{1, 2, 3, 4, 5, 6});
    }

    void connect() {
        connect(client, pad, ADDRESS);
    }

    @Test
    public void s1ScanReportsPadWithTypeAndConfirmationState() throws Exception {
        List<SmartPadInfo> found = new ArrayList<>();
        SmartPadScanner scanner = new SmartPadScanner(app, false, new ScanCallback() {
            public void onScanStarted() {
            }

            public void onDeviceFound(SmartPadInfo info) {
                found.add(info);
            }

            public void onScanError(com.renreria.smartpad.enums.SmartPadError error) {
            }
        });
        assertTrue(scanner.startDeviceScan());
        // The test expects 1 here while the scan runs, and 0 once a scan is disposed.
        assertEquals(1, pad.advertise());
        pad.setUserConfirmationState(false);
        pad.advertise();
        // toString gives "name (address)". The first advertisement reports confirmation state
        // true, the second false after setUserConfirmationState(false).
        assertEquals("Pad One (AA:BB:CC:DD:EE:01)", found.get(0).toString());
        assertEquals(DeviceType.DISCOVERY, found.get(0).getDeviceType());
        assertEquals(Arrays.asList(true, false), Arrays.asList(found.get(0).isInUserConfirmationState(), found.get(1).isInUserConfirmationState()));
        // Writing to an ObjectOutputStream throws if SmartPadInfo cannot be serialized, so this
        // line checks that it can.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(found.get(0));
    }

    @Test
    public void s1DisposeStopsAnAutoRestartingScan() {
        SmartPadScanner scanner = new SmartPadScanner(app, true, rec(ScanCallback.class));
        assertTrue(scanner.startDeviceScan());
        scanner.dispose();
        // The scan was started with auto-restart on, yet after dispose the advertisement reaches
        // no listener.
        assertEquals(0, pad.advertise());
    }

    @Test
    public void s2ConnectAndHandshake() {
        connect();
        assertEquals(Arrays.asList("onConnecting", "onConnected"), log);
        client.setHandshakeCallback(rec(HandshakeCallback.class));
        client.checkAuthorization();
        idle();
        // The pad does not yet recognize the client, so checkAuthorization reports an error.
        assertEquals("onError[ERROR_CENTRAL_IS_NOT_RECOGNIZED]", log.get(2));
        client.authorize();
        idle();
        // With no button press, 31 s on the main looper clock yields a user confirmation timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("onError[ERROR_USER_CONFIRMATION_TIMEOUT]", log.get(3));
        client.authorize();
        idle();
        // The second authorize is confirmed by a button press, after which checkAuthorization
        // succeeds.
        pad.pressButton();
        idle();
        client.checkAuthorization();
        idle();
        assertEquals(Arrays.asList("onUserConfirmationSuccess", "onAuthorizationSuccess"), log.subList(4, 6));
    }

    @Test
    public void s2ConnectAgainAfterStop() {
        connect();
        client.stop();
        idle();
        // After stop, connect is run again with auto-connect on. The helper sets a new recording
        // callback that logs into the same list, so both connections appear in order.
        client.setAutoConnect(true);
        connect();
        assertEquals(Arrays.asList("onConnecting", "onConnected", "onConnecting", "onConnected"), log);
    }

    @Test
    public void s3DeviceInfoLevel1() {
        connect();
        client.setGetDeviceInfoCallback(rec(GetSmartPadInfoCallback.class));
        client.setSetDeviceInfoCallback(rec(SetSmartPadInfoCallback.class));
        long before = System.currentTimeMillis();
        for (Runnable request : new Runnable[]{client::getDeviceName, client::getDeviceID, client::getBatteryState,
                () -> client.getFirmwareVersion(FirmwareType.MCU), client::getDateTime}) {
            // Each request is followed by its own idle, so the answers are logged in request
            // order, at indexes 2 to 6.
            request.run();
            idle();
        }
        assertEquals(Arrays.asList("onDeviceNameReceived[Pad One]", "onDeviceIdReceived[AABBCCDDEE010100]",
                "onBatteryStatusReceived[80, false]", "onFirmwareVersionReceived[MCU, 01000300]"), log.subList(2, 6));
        // The date-time entry is reduced to its digits and must be within 2 s of the time taken
        // before the requests.
        assertTrue(Math.abs(Long.parseLong(log.get(6).replaceAll("\\D", "")) - before) < 2000);
        try {
            client.setDeviceName("Ward Seven Pad Left 2");
        } catch (java.io.UnsupportedEncodingException e) {
            // setDeviceName declares UnsupportedEncodingException, which is rethrown as an
            // assertion failure.
            throw new AssertionError(e);
        }
        idle();
        client.setDateTime(1_700_000_000_000L);
        idle();
        client.getDeviceName();
        idle();
        assertEquals(Arrays.asList("onDeviceNameSet", "onDateTimeSet", "onDeviceNameReceived[Ward Seven Pad Left 2]"), log.subList(7, 10));
        // The pad's clock may move on after setDateTime, so a 2 s tolerance is allowed.
        assertTrue(Math.abs(pad.getDateTime() - 1_700_000_000_000L) < 2000);
    }

    @Test
    public void s4SyncDeliversPagesAndDeletesThem() {
        pad.addPage(Arrays.asList(stroke(10, 20, 300, 11, 22, 310, 12, 24, 320), stroke(50, 60, 200, 55, 66, 0)));
        pad.addPage(Arrays.asList(stroke(7, 8, 9, 10, 11, 12)));
        // The next transfer is damaged, which produces onCRCFailed. Even so, all three strokes of
        // the two pages are described, and both files are transferred and deleted.
        pad.damageNextTransfer();
        connect();
        client.setSyncCallback(rec(SmartPadSyncCallback.class));
        client.switchStateToFileTransfer();
        idle();
        client.sync(true);
        idle();
        assertEquals(Arrays.asList("onSyncStarted[2]", "onCRCFailed"), log.subList(2, 4));
        assertEquals(3, calls("onPathDescriptor").size());
        assertTrue(calls("onPathDescriptor").get(0).startsWith("onPathDescriptor[0, BALL_PEN, [65, 65, 66, 66, 67, 67, 68, 68], true]"));
        // Points carry the stroke's x, y and third value with BEGIN, MOVE or END. A two-point
        // stroke has only BEGIN and END.
        assertEquals(Arrays.asList("onPathPoint[10, 20, 300, BEGIN, 0]", "onPathPoint[11, 22, 310, MOVE, 0]",
                "onPathPoint[12, 24, 320, END, 0]", "onPathPoint[50, 60, 200, BEGIN, 31]", "onPathPoint[55, 66, 0, END, 31]",
                "onPathPoint[7, 8, 9, BEGIN, 0]", "onPathPoint[10, 11, 12, END, 0]"), calls("onPathPoint"));
        assertEquals(2, calls("onFileTransferred").size());
        assertEquals(2, calls("onFileDeleted").size());
        assertEquals("onSyncComplete", log.get(log.size() - 1));
        assertEquals(0, pad.getFilesCount());
    }

    @Test
    public void s4SyncAgainWhileSyncingIsRefusedAndTheRunningSyncCompletes() {
        pad.addPage(Arrays.asList(stroke(1, 1, 1, 2, 2, 2)));
        connect();
        client.setSyncCallback(rec(SmartPadSyncCallback.class));
        client.switchStateToFileTransfer();
        idle();
        assertTrue(client.sync(false));
        // A second sync before idle is refused at once: it returns false and logs the busy error
        // before the first sync has logged onSyncStarted.
        assertFalse(client.sync(false));
        idle();
        assertEquals(Arrays.asList("onError[ERROR_DEVICE_IS_BUSY]", "onSyncStarted[1]"), log.subList(2, 4));
        assertEquals("onSyncComplete", log.get(log.size() - 1));
        assertEquals(0, pad.getFilesCount());
    }

    @Test
    public void s5RealTimePointsAndEvents() {
        connect();
        client.setRealTimeCallback(rec(SmartPadRealTimeCallback.class));
        client.setSmartPadEventsCallback(rec(SmartPadEventsCallback.class));
        client.switchStateToRealTime();
        idle();
        assertTrue(pad.streamStroke(stroke(100, 100, 500, 110, 105, 600, 120, 110, 700)));
        pad.pressButton();
        pad.setBattery(15, true);
        idle();
        assertEquals(Arrays.asList("BEGIN", "MOVE", "MOVE", "END"),
                calls("onPathPoint").stream().map(s -> s.split(", ")[3]).collect(Collectors.toList()));
        // The END point reports 0 in its third field, though the streamed value was 700.
        assertTrue(calls("onPathPoint").get(3).startsWith("onPathPoint[120, 110, 0, END"));
        // The button and battery events follow the four points, at indexes 6 and 7.
        assertEquals(Arrays.asList("onButtonPressedEventReceived", "onBatteryStateChanged[15, true]"), log.subList(6, 8));
    }

    @Test
    public void s5NewLayerIsReportedThroughTheRealTimeHandler() {
        connect();
        HandlerThread thread = new HandlerThread("real time");
        thread.start();
        // The real-time thread's looper is paused, so the callback can run only when that looper
        // is idled.
        shadowOf(thread.getLooper()).pause();
        client.setRealTimeCallback(rec(SmartPadRealTimeCallback.class), new Handler(thread.getLooper()));
        pad.newLayer();
        idle();
        // Idling the main looper alone delivers nothing; the new-layer call waits on the real-time
        // handler.
        assertEquals(2, log.size());
        shadowOf(thread.getLooper()).idle();
        assertEquals("onNewLayerCreated", log.get(2));
        thread.quitSafely();
    }

    @Test
    public void s7UpkeepDeleteAllFilesAndFirmwareUpdate() {
        pad.addPage(Arrays.asList(stroke(1, 1, 1, 2, 2, 2)));
        pad.addPage(Arrays.asList(stroke(3, 3, 3, 4, 4, 4)));
        connect();
        client.setSetDeviceInfoCallback(rec(SetSmartPadInfoCallback.class));
        client.deleteAllFiles();
        idle();
        // onAllFilesDeleted is logged at index 2, so the firmware progress starts at index 3.
        assertEquals("onAllFilesDeleted", log.get(2));
        assertEquals(0, pad.getFilesCount());
        byte[] blob = new byte[45];
        for (int i = 0; i < blob.length; i++) {
            // 45 bytes of distinct values, so the installed copy can be compared byte for byte.
            blob[i] = (byte) (i * 7);
        }
        client.updateFirmware(blob, rec(FirmwareUpdateCallback.class));
        idle();
        // The expected 44 and 88 equal 20 and 40 of the 45 bytes as whole percents rounded down;
        // 45 of 45 gives 100.
        assertEquals(Arrays.asList("onProgress[REQUESTING_FIRMWARE_UPDATE, 0]", "onProgress[STARTING_UPLOAD, 0]",
                "onProgress[UPLOADING_FIRMWARE, 0]", "onProgress[UPLOADING_FIRMWARE, 44]", "onProgress[UPLOADING_FIRMWARE, 88]",
                "onProgress[UPLOADING_FIRMWARE, 100]", "onProgress[FINISHING_UPLOAD, 0]", "onUpdateCompleted"), log.subList(3, log.size()));
        assertArrayEquals(blob, pad.getInstalledFirmware());
    }
}
