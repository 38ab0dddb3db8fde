/*
 * Drives each firmware level's client against a SmartPadStandIn pad under Robolectric and asserts
 * the exact ordered list of callback calls the client makes. open builds the pad and client for
 * one level and wires recording callbacks, and ask clears the shared log, runs requests one at a
 * time with the pad answering between them, and returns what was logged. Each test must call open
 * before ask, because ask uses the pad and client fields that open sets. The log, rec, connect and
 * calls helpers come from PadTestBase, so every expected string has the form method name plus
 * bracketed arguments.
 */
package com.renreria.smartpad;

import static com.dorlaro.PadFixture.idle;
import static com.dorlaro.PadFixture.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorlaro.stubs.pad.SmartPadStandIn;
import com.renreria.smartpad.callbacks.GetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.HandshakeCallback;
import com.renreria.smartpad.callbacks.SetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.SmartPadSyncCallback;
import com.renreria.smartpad.clients.BarberaClient;
import com.renreria.smartpad.clients.ColumbiaConsumerClient;
import com.renreria.smartpad.clients.ColumbiaCreativeClient;
import com.renreria.smartpad.clients.ViperClient;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs S2-S4 and S7 on pads of firmware levels 2 and 4, and what differs between levels 2 to 5. */
@RunWith(RobolectricTestRunner.class)
public class SmartPadLevelsTest extends PadTestBase {

    /**
     * The exact log entry produced when a client calls onError with the not-supported error; level
     * 2 gives it for getSupportedParams and getESN, and every level gives it for getESN.
     */
    private static final String NOT_SUPPORTED = "onError[ERROR_COMMAND_NOT_SUPPORTED_BY_THE_DEVICE]";
    private SmartPadStandIn pad;
    private SmartPadClient client;

    /** Connects the client of the level (2 consumer, 3 viper, 4 creative, 5 barbera) to its pad; every callback is logged. */
    private void open(int level) {
        Application app = RuntimeEnvironment.getApplication();
        SmartPadStandIn.enableHostBluetooth(app);
        // The last digit of the address is the level, so level 4 connects to "AA:BB:CC:DD:EE:04"
        // and each level gets its own address.
        String address = "AA:BB:CC:DD:EE:0" + level;
        byte[] appId = {1, 2, 3, 4, 5, 6};
        // The array is indexed by level - 2, so level 2 picks COLUMBIA_CONSUMER and level 5 picks
        // BARBERA; a level outside 2 to 5 throws ArrayIndexOutOfBoundsException. The same level is
        // also passed to the pad as its firmware level.
        pad = new SmartPadStandIn(app, new DeviceType[]{DeviceType.COLUMBIA_CONSUMER, DeviceType.VIPER,
                DeviceType.COLUMBIA_CREATIVE, DeviceType.BARBERA}[level - 2], level, "Ward Pad", address);
        // Any level other than 2, 3 or 4 falls through to BarberaClient, so the device type above
        // and the client must be kept in step by hand.
        client = level == 2 ? new ColumbiaConsumerClient(app, appId) : level == 3 ? new ViperClient(app, appId)
                : level == 4 ? new ColumbiaCreativeClient(app, appId) : new BarberaClient(app, appId);
        // Clearing before connect makes the connect entries the first ones in the log, which s2
        // compares directly without calling ask.
        log.clear();
        connect(client, pad, address);
        // The callbacks are set after connect, and each rec proxy appends its method name and
        // arguments to log.
        client.setHandshakeCallback(rec(HandshakeCallback.class));
        client.setGetDeviceInfoCallback(rec(GetSmartPadInfoCallback.class));
        client.setSetDeviceInfoCallback(rec(SetSmartPadInfoCallback.class));
        client.setSyncCallback(rec(SmartPadSyncCallback.class));
    }

    /** Sends each request in turn and lets the pad answer; returns the callbacks' calls, pen data left out. */
    private List<String> ask(Runnable... requests) {
        // Clearing first means the returned list holds only the answers to these requests.
        log.clear();
        for (Runnable request : requests) {
            request.run();
            // Letting the pad answer before the next request keeps the log in request order, which
            // every ordered assertEquals relies on.
            idle();
        }
        // Pen points are left out here and counted separately through calls("onPathPoint"); the
        // result is a new list, so s4 can remove from it without touching log.
        return log.stream().filter(s -> !s.startsWith("onPath")).collect(Collectors.toList());
    }

    @Test
    public void s2ConnectAndHandshakeLevel2() {
        open(2);
        assertEquals(Arrays.asList("onConnecting", "onConnected"), log);
        assertEquals(Arrays.asList("onError[ERROR_CENTRAL_IS_NOT_RECOGNIZED]"), ask(client::checkAuthorization));
        ask(client::authorize);
        // No button is pressed, so moving the main looper 31 seconds passes the confirmation
        // timeout, one second beyond the 30 the pad reports after a reset in s7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // idleFor does not clear the log, so the timeout error is the only entry since ask cleared
        // it.
        assertEquals(Arrays.asList("onError[ERROR_USER_CONFIRMATION_TIMEOUT]"), log);
        // Pressing the pad button completes the pending authorize, after which checkAuthorization
        // succeeds.
        assertEquals(Arrays.asList("onUserConfirmationSuccess", "onAuthorizationSuccess"),
                ask(client::authorize, pad::pressButton, client::checkAuthorization));
    }

    @Test
    public void s3DeviceInfoAndParamsLevel4() {
        open(4);
        SmartPadParameter timeout = SmartPadParameter.USER_CONFIRMATION_TIMEOUT;
        // The timeout set to 45 reads back as 45 and also shows under key 6 of the supported
        // params, NOTE_WIDTH is refused as read-only, POINT_SIZE is refused as an invalid id, and
        // getESN is not supported at level 4.
        assertEquals(Arrays.asList("onNoteSizeReceived[21600, 14800]", "onParamSet", "onParamValueReceived[USER_CONFIRMATION_TIMEOUT, 45]",
                        "onError[ERROR_READONLY_PARAMETER]", "onError[ERROR_INVALID_PARAMETER_ID]",
                        "onSupportedParamsReceived[{6=45, 9=4, 14=21600, 15=14800, 16=133}]", "onModeSwitched[FILETRANSFER]",
                        "onDeviceModeReceived[FILETRANSFER]", NOT_SUPPORTED, "onDeviceNameSet", "onDeviceNameReceived[Ward Seven Pad Left 2]"),
                ask(client::getNoteSize, () -> client.setParam(timeout, 45), () -> client.getParam(timeout),
                        () -> client.setParam(SmartPadParameter.NOTE_WIDTH, 1), () -> client.getParam(SmartPadParameter.POINT_SIZE),
                        client::getSupportedParams, client::switchStateToFileTransfer, client::getDeviceState, client::getESN,
                        () -> setName("Ward Seven Pad Left 2"), client::getDeviceName));
        // The new name is checked on the pad side as well as through the client's answer.
        assertEquals("Ward Seven Pad Left 2", pad.getName());
    }

    /**
     * setDeviceName declares UnsupportedEncodingException, so it is wrapped here to be usable in a
     * Runnable lambda, and any encoding failure fails the test.
     */
    private void setName(String name) {
        try {
            client.setDeviceName(name);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** The level-2 and level-4 sync chains: the oldest page with its size and date, deleted; then the other one. */
    @Test
    public void s4SyncOldestFileThenDeleteOldest() {
        // Each pass calls open, so both levels start from a fresh pad and client.
        for (int level : new int[]{2, 4}) {
            open(level);
            pad.addPage(Arrays.asList(stroke(10, 20, 300, 11, 22, 310, 12, 24, 0)));
            pad.addPage(Arrays.asList(stroke(7, 8, 9, 10, 11, 0)));
            List<String> got = ask(client::switchStateToFileTransfer, () -> client.sync(false));
            // Only three points arrive, all from the first page, so sync(false) transfers just the
            // oldest page.
            assertEquals(3, calls("onPathPoint").size());
            // Index 2 is onFileTransferred, after onModeSwitched and onSyncStarted; it is removed
            // and checked apart because its last field is a clock time.
            String transferred = got.remove(2);
            assertTrue(transferred, transferred.startsWith("onFileTransferred[0, 2, 31, "));
            // The regex strips everything up to the last space and the closing bracket, leaving
            // the trailing number, which must lie within 3 seconds of now, the time addPage stored
            // the page.
            assertTrue(Math.abs(Long.parseLong(transferred.replaceAll(".* |]", "")) - System.currentTimeMillis()) < 3000);
            // onSyncStarted[2] reports both pages, yet the transferred page is then deleted,
            // leaving one file.
            assertEquals(Arrays.asList("onModeSwitched[FILETRANSFER]", "onSyncStarted[2]", "onFileDeleted", "onSyncComplete"), got);
            assertEquals(1, pad.getFilesCount());
            assertEquals(Arrays.asList("onFileDeleted"), ask(client::deleteOldestFile));
            assertEquals(0, pad.getFilesCount());
        }
    }

    @Test
    public void s7UpkeepResetDeleteFilesAndForceDisconnectLevel2() {
        open(2);
        pad.addPage(Arrays.asList(stroke(1, 1, 1, 2, 2, 2)));
        SmartPadParameter timeout = SmartPadParameter.USER_CONFIRMATION_TIMEOUT;
        // Setting 60 and then resetting reads back 30, so reset restores the default;
        // deleteAllFiles removes the page and forceDisconnect(true) drops the link.
        assertEquals(Arrays.asList("onParamSet", "onResetToDefaultsCompleted", "onParamValueReceived[USER_CONFIRMATION_TIMEOUT, 30]",
                        "onAllFilesDeleted", "onDisconnected"),
                ask(() -> client.setParam(timeout, 60), client::resetToDefaults, () -> client.getParam(timeout),
                        client::deleteAllFiles, () -> client.forceDisconnect(true)));
        assertEquals(0, pad.getFilesCount());
        // After the forced disconnect, advertising alone makes the client connect again.
        assertEquals(Arrays.asList("onConnecting", "onConnected"), ask(pad::advertise));
    }

    /**
     * Per level: the firmware version (hex digits per byte at level 2, text at 3, every component
     * in one answer from 4), the date layout (calendar bytes at 2, Unix time from 3), the
     * supported params (from level 3), the ESN (no level) and the handshake answer to an unknown app.
     */
    @Test
    public void levelSpecificFormatsAndCommands() {
        // Answers are collected per level, so level L's list sits at index L - 2.
        List<List<String>> got = new ArrayList<>();
        for (int level = 2; level <= 5; level++) {
            open(level);
            got.add(ask(() -> client.getFirmwareVersion(FirmwareType.MCU), () -> client.getFirmwareVersion(FirmwareType.BLE),
                    () -> client.setDateTime(1_700_000_000_000L), client::getDateTime, client::getSupportedParams, client::getESN,
                    client::checkAuthorization));
            // The pad's clock must end within 2 seconds of the time that was set.
            assertTrue(Math.abs(pad.getDateTime() - 1_700_000_000_000L) < 2000);
        }
        // These four answers are the same at every level.
        List<String> common = Arrays.asList("onFirmwareVersionReceived[MCU, 01000300]", "onFirmwareVersionReceived[BLE, 01000203]",
                "onDateTimeSet", "onDateTimeReceived[1700000000000]");
        for (int level = 2; level <= 5; level++) {
            List<String> expected = new ArrayList<>(common);
            // Level 2 has no supported-params command and reports an unknown app differently; from
            // level 3, key 9 of the supported params equals the level and key 6 holds the default
            // 30.
            expected.addAll(level == 2 ? Arrays.asList(NOT_SUPPORTED, NOT_SUPPORTED, "onError[ERROR_CENTRAL_IS_NOT_RECOGNIZED]")
                    : Arrays.asList("onSupportedParamsReceived[{6=30, 9=" + level + ", 14=21600, 15=14800, 16=133}]", NOT_SUPPORTED,
                    "onError[ERROR_DEVICE_NOT_RECOGNIZED_AND_IN_USER_CONFIRMATION]"));
            assertEquals(expected, got.get(level - 2));
        }
    }
}
