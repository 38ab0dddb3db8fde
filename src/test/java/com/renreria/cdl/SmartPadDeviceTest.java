/*
 * Exercises SmartPadDevice and its device services on a SmartPadStandIn pad made through
 * PadFixture: scanning, connecting with a button confirmation, properties, file transfer, live
 * mode, and events and alerts. rec() builds recording proxies for the callback interfaces, and
 * each call is appended to log as name[args], so most tests assert the exact ordered list of
 * callbacks. Any InkDocument passed as a first argument is also kept in documents for checks on
 * the strokes. PadFixture's idle() and the main looper's idleFor drive the timing, and dropLink
 * cuts the link through PadFixture; devices come only from the fixture, because createClient
 * called directly is refused without a licence.
 */
package com.renreria.cdl;

import static com.dorlaro.PadFixture.idle;
import static com.dorlaro.PadFixture.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorlaro.PadFixture;
import com.dorlaro.stubs.pad.SmartPadStandIn;
import com.renreria.bootstrap.lib.InvalidLicenseException;
import com.renreria.cdl.callbacks.AlertsCallback;
import com.renreria.cdl.callbacks.ConnectionCallback;
import com.renreria.cdl.callbacks.EventCallback;
import com.renreria.cdl.callbacks.FileTransferCallback;
import com.renreria.cdl.callbacks.LiveModeCallback;
import com.renreria.cdl.callbacks.SetPropertyCallback;
import com.renreria.cdl.deviceservices.DeviceServiceType;
import com.renreria.cdl.deviceservices.EventDeviceService;
import com.renreria.cdl.deviceservices.FileTransferDeviceService;
import com.renreria.cdl.deviceservices.LiveModeDeviceService;
import com.renreria.cdl.enums.InkDeviceProperty;
import com.renreria.cdl.enums.InkDeviceStatus;
import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.cdl.exceptions.DeviceIsBusyException;
import com.renreria.cdl.exceptions.InvalidOperationException;
import com.renreria.cdl.exceptions.InvalidValueTypeException;
import com.renreria.cdlcore.InkDocument;
import com.renreria.cdlcore.InkGroup;
import com.renreria.cdlcore.InkNode;
import com.renreria.cdlcore.InkStroke;
import com.renreria.cdlcore.RawPoint;
import com.renreria.smartpad.enums.DeviceType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

/** Jobs S1-S6 through SmartPadDevice on the pad stand-in, made behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class SmartPadDeviceTest {

    /**
     * Entries look like "onFileTransferred[#, 1, 2]": object references are replaced by "#" so the
     * text is the same on every run.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Documents in the order the callbacks received them, for example one per transferred page.
     */
    private final List<InkDocument> documents = new ArrayList<>();
    private Application app;

    /** A callback of the given interface that logs each call as name[args] and answers true. */
    @SuppressWarnings("unchecked")
    <T> T rec(Class<T> type) {
        // A dynamic proxy over the single interface; every call goes through the handler below.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object methods are answered here and not logged: equals by identity, hashCode 0,
                // toString "rec", so the proxies can be compared and stored in collections.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "rec";
            }
            if (args != null && args[0] instanceof InkDocument) {
                documents.add((InkDocument) args[0]);
            }
            // deepToString renders enums by name and other com.* objects as name@hash, which the
            // pattern replaces with "#".
            log.add(method.getName() + (args == null ? "" : Arrays.deepToString(args).replaceAll("com\\.\\S*@\\w+", "#")));
            // Boolean methods answer true; void and object-returning methods get null.
            return method.getReturnType() == boolean.class ? true : null;
        });
    }

    /**
     * One "x,y,pressure" string per raw point, in stroke order.
     */
    static List<String> rawPoints(InkStroke stroke) {
        return Arrays.stream(stroke.getRawPoints()).map(p -> p.x + "," + p.y + "," + p.pressure).collect(Collectors.toList());
    }

    /**
     * Walks the document's nodes in iterator order and keeps the strokes only, skipping groups and
     * any other node.
     */
    static List<List<String>> strokes(InkDocument document) {
        List<List<String>> strokes = new ArrayList<>();
        for (Iterator<InkNode> it = document.iterator(); it.hasNext(); ) {
            InkNode node = it.next();
            if (node instanceof InkStroke) {
                strokes.add(rawPoints((InkStroke) node));
            }
        }
        return strokes;
    }

    /**
     * Subscribes the event and alert recorders before any connect, so events from the connection
     * itself are logged.
     */
    PadFixture subscribed(PadFixture fixture) {
        ((EventDeviceService) fixture.device.getDeviceService(DeviceServiceType.EVENT_DEVICE_SERVICE)).subscribe(rec(EventCallback.class));
        fixture.device.subscribe(rec(AlertsCallback.class));
        return fixture;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void createClientRefusesWithoutLicence() {
        PadFixture fixture = new PadFixture(app);
        // A fixture that is not connected, and createClient called directly, which refuses without
        // a licence.
        assertThrows(InvalidLicenseException.class, () -> InkDeviceFactory.createClient(app, fixture.info));
    }

    @Test
    public void s1ScannerReportsPadsWaitingForConfirmationAndInfoRoundTrips() throws Exception {
        SmartPadStandIn.enableHostBluetooth(app);
        SmartPadStandIn waiting = new SmartPadStandIn(app, DeviceType.DISCOVERY, 1, "Pad One", "AA:BB:CC:DD:EE:01");
        SmartPadStandIn paired = new SmartPadStandIn(app, DeviceType.COLUMBIA_CREATIVE, 4, "Pad Two", "AA:BB:CC:DD:EE:02");
        // A pad that is not in confirmation mode is left out of the scan result.
        paired.setUserConfirmationState(false);
        List<InkDeviceInfo> found = PadFixture.scan(app, paired, waiting);
        assertEquals(1, found.size());
        // Encoding and decoding an info keeps its name, address, type and creation time; a
        // DISCOVERY pad reports as BAMBOO_SPARK.
        InkDeviceInfo info = InkDeviceInfo.decode(found.get(0).encode());
        assertEquals("Pad One (AA:BB:CC:DD:EE:01)", info.toString());
        assertEquals(InkDeviceType.BAMBOO_SPARK, info.getDeviceType());
        assertEquals(found.get(0).getCreationTime(), info.getCreationTime());
        // A string that is not an encoded device info is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> InkDeviceInfo.decode("bm90IGEgZGV2aWNl"));
    }

    @Test
    public void s2ConnectAsksToConfirmOnThePadAndReportsTheTimeout() {
        // Connects and advertises without pressing the button, then lets 31 seconds pass.
        PadFixture fixture = subscribed(new PadFixture(app));
        fixture.device.connect(fixture.info, PadFixture.APP_ID, rec(ConnectionCallback.class));
        idle();
        fixture.pad.advertise();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The tap is asked for, given up on as not completed, and a timeout event follows, leaving
        // the device disconnected.
        assertEquals(Arrays.asList("onUserActionExpected[TAP_BUTTON_TO_CONFIRM_CONNECTION]",
                "onUserActionCompleted[TAP_BUTTON_TO_CONFIRM_CONNECTION, false]", "onEvent[CONNECTION_CONFIRMATION_TIMEOUT, null]"), log);
        assertEquals(InkDeviceStatus.DISCONNECTED, fixture.device.getStatus());
        log.clear();
        // The fixture's connect goes through with the tap, so the same request completes and ends
        // in CONNECTED.
        fixture.connect(rec(ConnectionCallback.class));
        assertEquals(Arrays.asList("onUserActionExpected[TAP_BUTTON_TO_CONFIRM_CONNECTION]",
                "onUserActionCompleted[TAP_BUTTON_TO_CONFIRM_CONNECTION, true]", "onEvent[STATUS_CHANGED, CONNECTED]", "onConnected"), log);
    }

    /** Level 2 and 4 pads say whether they are in confirmation mode; the serial number they lack is left out. */
    @Test
    public void s2s3LevelTwoAndFourPadsHoldTapRestoreAndGiveAllProperties() throws Exception {
        // Level 2 and 4 pads use the consumer and creative device types.
        for (int level : new int[]{2, 4}) {
            PadFixture fixture = subscribed(new PadFixture(app, level == 2 ? DeviceType.COLUMBIA_CONSUMER : DeviceType.COLUMBIA_CREATIVE, level));
            // Out of confirmation mode, the device asks the user to hold the button instead of
            // tapping it.
            fixture.pad.setUserConfirmationState(false);
            log.clear();
            fixture.device.connect(fixture.info, PadFixture.APP_ID, rec(ConnectionCallback.class));
            idle();
            fixture.pad.advertise();
            idle();
            // the user holds the button: the pad enters confirmation mode; the device asks again a second later
            fixture.pad.setUserConfirmationState(true);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            fixture.pad.pressButton();
            idle();
            List<TreeMap<InkDeviceProperty, Object>> results = new ArrayList<>();
            fixture.device.getProperties(Arrays.asList(InkDeviceProperty.values()), results::add);
            idle();
            TreeMap<InkDeviceProperty, Object> values = results.get(0);
            // Note width 21600, note height 14800 and battery 80 come back for either level.
            assertEquals(Arrays.asList(21600, 14800, 80), Arrays.asList(values.get(InkDeviceProperty.NOTE_WIDTH),
                    values.get(InkDeviceProperty.NOTE_HEIGHT), values.get(InkDeviceProperty.BATTERY_LEVEL)));
            assertFalse(values.containsKey(InkDeviceProperty.ELECTRONIC_SERIAL_NUMBER));
            // the link drops while the pad is in confirmation mode again: it knows the app and waits for a tap
            fixture.pad.setUserConfirmationState(true);
            dropLink();
            fixture.pad.advertise();
            idle();
            fixture.pad.pressButton();
            idle();
            assertEquals(Arrays.asList("onUserActionExpected[HOLD_BUTTON_TO_ENTER_USER_CONFIRMATION_MODE]",
                    "onUserActionCompleted[HOLD_BUTTON_TO_ENTER_USER_CONFIRMATION_MODE, true]", "onUserActionExpected[TAP_BUTTON_TO_CONFIRM_CONNECTION]",
                    "onUserActionCompleted[TAP_BUTTON_TO_CONFIRM_CONNECTION, true]", "onEvent[STATUS_CHANGED, CONNECTED]", "onConnected",
                    "onEvent[STATUS_CHANGED, RECONNECTING]", "onAlert[CONNECTION_LOST]", "onUserActionExpected[TAP_BUTTON_TO_RESTORE_CONNECTION]",
                    "onUserActionCompleted[TAP_BUTTON_TO_RESTORE_CONNECTION, true]", "onEvent[STATUS_CHANGED, CONNECTED]", "onConnected"), log);
            // Disposed so the next level's fixture starts with no device from this one still live.
            fixture.device.dispose();
        }
    }

    @Test
    public void s3PropertiesOneAfterAnotherAndSetErrors() throws Exception {
        PadFixture fixture = PadFixture.connected(app);
        SmartPadDevice device = fixture.device;
        List<TreeMap<InkDeviceProperty, Object>> results = new ArrayList<>();
        device.getProperties(Arrays.asList(InkDeviceProperty.values()), results::add);
        // Only one property request may be in flight: a second one before idle() throws
        // DeviceIsBusyException.
        assertThrows(DeviceIsBusyException.class, () -> device.getProperties(Arrays.asList(InkDeviceProperty.values()), results::add));
        idle();
        TreeMap<InkDeviceProperty, Object> values = results.get(0);
        assertEquals(Arrays.asList(21600, 14800, 80), Arrays.asList(values.get(InkDeviceProperty.NOTE_WIDTH),
                values.get(InkDeviceProperty.NOTE_HEIGHT), values.get(InkDeviceProperty.BATTERY_LEVEL)));
        assertEquals("Pad One", values.get(InkDeviceProperty.DEVICE_NAME));
        assertEquals(false, values.get(InkDeviceProperty.IS_CHARGING));
        // CONNECTION_INTERVAL is not among the returned values.
        assertFalse(values.containsKey(InkDeviceProperty.CONNECTION_INTERVAL));

        // NOTE_WIDTH is read-only, which is reported later through onError, not thrown.
        device.setProperty(InkDeviceProperty.NOTE_WIDTH, 100, rec(SetPropertyCallback.class));
        // A wrong value type and a null value both throw at once and log nothing, so the log holds
        // only the two asynchronous results.
        assertThrows(InvalidValueTypeException.class, () -> device.setProperty(InkDeviceProperty.DEVICE_NAME, 7, rec(SetPropertyCallback.class)));
        assertThrows(NullPointerException.class, () -> device.setProperty(InkDeviceProperty.DEVICE_NAME, null, rec(SetPropertyCallback.class)));
        device.setProperty(InkDeviceProperty.DEVICE_NAME, "Ward Seven", rec(SetPropertyCallback.class));
        idle();
        assertEquals(Arrays.asList("onError[READ_ONLY_PROPERTY]", "onPropertySet[DEVICE_NAME]"), log);
        // The new name reaches the pad.
        assertEquals("Ward Seven", fixture.pad.getName());
    }

    /** Requests made while the link is down end with an error, and the device is free again. */
    @Test
    public void s3RequestsWhileTheLinkIsDownEndWithAnError() throws Exception {
        PadFixture fixture = PadFixture.connected(app);
        dropLink();
        List<TreeMap<InkDeviceProperty, Object>> results = new ArrayList<>();
        // With the link down, only NOTE_WIDTH comes back, at 21600; DEVICE_NAME is absent from the
        // result.
        fixture.device.getProperties(Arrays.asList(InkDeviceProperty.DEVICE_NAME, InkDeviceProperty.NOTE_WIDTH), results::add);
        idle();
        assertEquals(Arrays.asList(21600), new ArrayList<>(results.get(0).values()));
        fixture.device.setProperty(InkDeviceProperty.DEVICE_NAME, "Ward Seven", rec(SetPropertyCallback.class));
        idle();
        // A set request while the link is down ends in CONNECTION_FAILED.
        assertEquals(Arrays.asList("onError[CONNECTION_FAILED]"), log);
    }

    @Test
    public void s4FileTransferGivesDocumentsOfTheRawPointsAndKeepsReceiving() throws Exception {
        PadFixture fixture = subscribed(new PadFixture(app));
        // Two pages stored before connecting; the second stroke of page 1 ends on pressure 0,
        // which is kept as given.
        fixture.pad.addPage(Arrays.asList(stroke(10, 20, 300, 11, 22, 310, 12, 24, 320), stroke(50, 60, 200, 55, 66, 0)));
        fixture.pad.addPage(Arrays.asList(stroke(7, 8, 9, 10, 11, 12)));
        fixture.connect(() -> {
        });
        log.clear();
        FileTransferDeviceService service = (FileTransferDeviceService) fixture.device.getDeviceService(DeviceServiceType.FILE_TRANSFER_DEVICE_SERVICE);
        // Enabled with true, so the service goes on receiving after the first transfer; while it
        // is enabled, property requests are refused as busy.
        service.enable(true, rec(FileTransferCallback.class), null);
        assertThrows(DeviceIsBusyException.class, () -> fixture.device.getProperties(Arrays.asList(InkDeviceProperty.values()), v -> {
        }));
        idle();
        // A page written after the first transfer comes in as a button press followed by a second
        // transfer of one file.
        fixture.writePage(stroke(1, 2, 3, 4, 5, 6, 7, 8, 9));
        // Each transfer: SYNCING, the started count, one onFileTransferred per file with its index
        // and the total, back to CONNECTED, then complete.
        assertEquals(Arrays.asList("onEvent[STATUS_CHANGED, SYNCING]", "onFileTransferStarted[2]", "onFileTransferred[#, 1, 2]",
                "onFileTransferred[#, 2, 2]", "onEvent[STATUS_CHANGED, CONNECTED]", "onFileTransferComplete",
                "onEvent[BUTTON_PRESSED_EVENT, null]", "onEvent[STATUS_CHANGED, SYNCING]", "onFileTransferStarted[1]",
                "onFileTransferred[#, 1, 1]", "onEvent[STATUS_CHANGED, CONNECTED]", "onFileTransferComplete"), log);
        assertEquals(Arrays.asList(Arrays.asList("10,20,300", "11,22,310", "12,24,320"), Arrays.asList("50,60,200", "55,66,0")),
                strokes(documents.get(0)));
        assertEquals(Arrays.asList(Arrays.asList("7,8,9", "10,11,12")), strokes(documents.get(1)));
        assertEquals(Arrays.asList(Arrays.asList("1,2,3", "4,5,6", "7,8,9")), strokes(documents.get(2)));
        // Transferred pages are removed from the pad.
        assertEquals(0, fixture.pad.getFilesCount());
        log.clear();
        service.disable(() -> log.add("disabled"));
        idle();
        assertEquals(Arrays.asList("disabled"), log);
        // Disabling a service that is already disabled throws InvalidOperationException.
        assertThrows(InvalidOperationException.class, () -> service.disable(null));
        // a press after the transfer ended is only an event: the pad stays ready, disable is not reported again
        fixture.pad.pressButton();
        idle();
        assertEquals(Arrays.asList("disabled", "onEvent[BUTTON_PRESSED_EVENT, null]"), log);
    }

    /** A transferred document tells its observers of changes; stored and read back, its strokes work out their bounds. */
    @Test
    public void s4TransferredDocumentReportsChangesAndItsStoredStrokesTheirBounds() throws Exception {
        PadFixture fixture = PadFixture.connected(app);
        fixture.pad.addPage(Arrays.asList(stroke(10, 20, 300, 11, 22, 310, 12, 24, 320)));
        ((FileTransferDeviceService) fixture.device.getDeviceService(DeviceServiceType.FILE_TRANSFER_DEVICE_SERVICE)).enable(false, rec(FileTransferCallback.class), null);
        idle();
        InkDocument document = documents.get(0);
        document.addObserver((o, change) -> log.add("changed"));
        // Adding a group to the root is enough to notify the document's observers.
        document.getRoot().addChild(new InkGroup());
        assertTrue(log.contains("changed"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round trip through Java serialization; the stroke count survives.
        new ObjectOutputStream(bytes).writeObject(document);
        InkDocument stored = (InkDocument) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(1, stored.getStrokesCount());
        for (Iterator<InkNode> it = stored.iterator(); it.hasNext(); ) {
            InkNode node = it.next();
            if (node instanceof InkStroke) {
                ((InkStroke) node).calculateBounds();
                assertTrue(((InkStroke) node).getBounds().width() > 0);
            }
        }
    }

    @Test
    public void s5LiveModeStreamsStrokes() throws Exception {
        PadFixture fixture = PadFixture.connected(app);
        LiveModeDeviceService live = (LiveModeDeviceService) fixture.device.getDeviceService(DeviceServiceType.LIVE_MODE_DEVICE_SERVICE);
        List<InkStroke> ended = new ArrayList<>();
        LiveModeCallback logged = rec(LiveModeCallback.class);
        // Forwards every call to the logging recorder, and keeps the stroke passed second to
        // onStrokeEnd.
        live.enable((LiveModeCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{LiveModeCallback.class}, (p, m, a) -> {
            if (m.getName().equals("onStrokeEnd")) {
                ended.add((InkStroke) a[1]);
            }
            return m.invoke(logged, a);
        }), null);
        idle();
        // Live mode puts the device in CAPTURING_REALTIME_INK and refuses enabling file transfer
        // at the same time.
        assertEquals(InkDeviceStatus.CAPTURING_REALTIME_INK, fixture.device.getStatus());
        assertThrows(InvalidOperationException.class, () -> ((FileTransferDeviceService) fixture.device
                .getDeviceService(DeviceServiceType.FILE_TRANSFER_DEVICE_SERVICE)).enable(false, rec(FileTransferCallback.class), null));
        assertTrue(fixture.pad.streamStroke(stroke(100, 100, 500, 110, 105, 600, 120, 110, 700)));
        idle();
        // Three points give one start, two moves and one end; the arguments are cut off so only
        // the names are compared.
        assertEquals(Arrays.asList("onStrokeStart", "onStrokeMove", "onStrokeMove", "onStrokeEnd"),
                log.stream().map(s -> s.replaceAll("\\[.*", "")).collect(Collectors.toList()));
        // The ended stroke gains a fourth point at the last position with pressure 0, here 120,
        // 110, 0.
        assertEquals(Arrays.asList("100,100,500", "110,105,600", "120,110,700", "120,110,0"), rawPoints(ended.get(0)));
        live.disable(null);
        idle();
        // Disabling live mode brings the status back to CONNECTED.
        assertEquals(InkDeviceStatus.CONNECTED, fixture.device.getStatus());
    }

    @Test
    public void s6EventsAndAlerts() {
        PadFixture fixture = subscribed(PadFixture.connected(app));
        // A level of 15 while charging gives two events, the level first.
        fixture.pad.setBattery(15, true);
        idle();
        dropLink();
        // A known pad advertising again reconnects without a tap: RECONNECTING, CONNECTION_LOST,
        // then CONNECTED.
        fixture.pad.advertise();
        idle();
        assertEquals(Arrays.asList("onEvent[BATTERY_LEVEL_EVENT, 15]", "onEvent[IS_CHARGING_EVENT, true]",
                "onEvent[STATUS_CHANGED, RECONNECTING]", "onAlert[CONNECTION_LOST]", "onEvent[STATUS_CHANGED, CONNECTED]"), log);
        log.clear();
        // the pad was reset: it no longer knows the app
        SmartPadStandIn reset = new SmartPadStandIn(app, DeviceType.DISCOVERY, 1, "Pad One", PadFixture.ADDRESS);
        dropLink();
        reset.advertise();
        idle();
        // A pad at the same address that no longer knows the app adds PAIRING_LOST and never
        // reaches CONNECTED.
        assertEquals(Arrays.asList("onEvent[STATUS_CHANGED, RECONNECTING]", "onAlert[CONNECTION_LOST]", "onAlert[PAIRING_LOST]"), log);
    }

    /** A lost link ends a property request under way; connecting again after a lost pairing asks for the tap again. */
    @Test
    public void s3s6LostLinkEndsPropertyRequestsAndConnectAgainAfterLostPairingAsksToConfirm() throws Exception {
        PadFixture fixture = subscribed(PadFixture.connected(app));
        List<TreeMap<InkDeviceProperty, Object>> results = new ArrayList<>();
        // The request is still pending when the link drops; it ends with a CONNECTION_LOST error
        // and never delivers a result.
        fixture.device.getProperties(Arrays.asList(InkDeviceProperty.values()), results::add);
        dropLink();
        fixture.pad.advertise();
        idle();
        // A set request with the link dropped right after it leaves the name unchanged, as the
        // later read of "Pad One" shows.
        fixture.device.setProperty(InkDeviceProperty.DEVICE_NAME, "Ward Seven", rec(SetPropertyCallback.class));
        dropLink();
        fixture.pad.advertise();
        idle();
        fixture.device.getProperties(Arrays.asList(InkDeviceProperty.DEVICE_NAME), results::add);
        idle();
        // One result only, from the single DEVICE_NAME request made after reconnecting.
        assertEquals(1, results.size());
        assertEquals("Pad One", results.get(0).get(InkDeviceProperty.DEVICE_NAME));
        assertTrue(log.contains("onError[CONNECTION_LOST]"));
        log.clear();
        // the pad was reset: the pairing is lost, and connecting again pairs anew
        SmartPadStandIn reset = new SmartPadStandIn(app, DeviceType.DISCOVERY, 1, "Pad One", PadFixture.ADDRESS);
        dropLink();
        reset.advertise();
        idle();
        assertTrue(log.contains("onAlert[PAIRING_LOST]"));
        log.clear();
        // Connecting again after the pairing loss asks for the tap, as a first connect does.
        fixture.device.connect(fixture.info, PadFixture.APP_ID, rec(ConnectionCallback.class));
        idle();
        reset.advertise();
        idle();
        reset.pressButton();
        idle();
        assertEquals(Arrays.asList("onUserActionExpected[TAP_BUTTON_TO_CONFIRM_CONNECTION]", "onUserActionCompleted[TAP_BUTTON_TO_CONFIRM_CONNECTION, true]",
                "onEvent[STATUS_CHANGED, CONNECTED]", "onConnected"), log);
    }

    void dropLink() {
        PadFixture.dropLink(app);
    }
}
