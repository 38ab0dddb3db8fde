package com.dorlaro;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;

import com.dorlaro.stubs.pad.SmartPadStandIn;
import com.renreria.cdl.InkDeviceInfo;
import com.renreria.cdl.InkDeviceScanner;
import com.renreria.cdl.SmartPadDevice;
import com.renreria.cdl.callbacks.ConnectionCallback;
import com.renreria.smartpad.enums.DeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: a SmartPadDevice on the pad stand-in (a level 1 pad, "Pad One"), made directly as
 * InkDeviceFactory would make it once the licence check passed. {@code PadFixture.connected(app)}
 * gives it paired with the app's id and CONNECTED.
 */
public class PadFixture {
    /**
     * The pad's address; dropLink looks the remote device up by this same value, and PAD_CONFIG
     * lists it as padId.
     */
    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /** The application id the app's pad screens connect with. */
    public static final byte[] APP_ID = {0x11, 0x34, 0x56, 0x78, (byte) 0x88, 0x05};

    public final SmartPadStandIn pad;
    public final InkDeviceInfo info;
    public final SmartPadDevice device;

    /** Bluetooth on, the pad waiting for confirmation, found by a scan; the device is not connected. */
    public PadFixture(Context context) {
        this(context, DeviceType.DISCOVERY, 1);
    }

    /** The same with a pad of the given type and firmware level. */
    public PadFixture(Context context, DeviceType type, int level) {
        SmartPadStandIn.enableHostBluetooth(context);
        pad = new SmartPadStandIn(context, type, level, "Pad One", ADDRESS);
        // The scan runs with this one pad advertising, so element 0 is this pad; get(0) throws if
        // the scan reports nothing.
        info = scan(context, pad).get(0);
        device = new SmartPadDevice(context, info);
    }

    /** A fixture whose device is connected. */
    public static PadFixture connected(Context context) {
        PadFixture fixture = new PadFixture(context);
        // The callback does nothing: connect idles the main looper after each step, so the device
        // is already connected when it returns.
        fixture.connect(() -> {
        });
        return fixture;
    }

    /** What InkDeviceScanner reports while the given pads advertise once. */
    public static List<InkDeviceInfo> scan(Context context, SmartPadStandIn... pads) {
        List<InkDeviceInfo> found = new ArrayList<>();
        InkDeviceScanner scanner = new InkDeviceScanner(context);
        // The scanner must be listening before the pads advertise, and it is stopped only after
        // all of them have advertised once; an advertisement outside that window is not reported.
        scanner.scan(found::add);
        for (SmartPadStandIn pad : pads) {
            pad.advertise();
        }
        scanner.stop();
        return found;
    }

    /** Connects with APP_ID; the pad advertises and the user taps its button to confirm. */
    public void connect(ConnectionCallback callback) {
        device.connect(info, APP_ID, callback);
        // Idling after each step delivers that step's callbacks before the next one. The pad
        // advertises only once connect is looking for it, and the button press confirms the
        // pairing.
        idle();
        pad.advertise();
        idle();
        pad.pressButton();
        idle();
    }

    /** The user writes a page and presses the button to save it; a continuous transfer fetches it. */
    @SafeVarargs
    public final void writePage(List<int[]>... strokes) {
        pad.addPage(Arrays.asList(strokes));
        pad.pressButton();
        idle();
    }

    /** A stroke of {x, y, pressure} points given as x1, y1, p1, x2, y2, p2... */
    public static List<int[]> stroke(int... xyp) {
        List<int[]> points = new ArrayList<>();
        // Reads the values in threes; a trailing group shorter than three throws. stroke(1000,
        // 2000, 300, 1500, 2600, 310) gives {1000, 2000, 300} and {1500, 2600, 310}.
        for (int i = 0; i < xyp.length; i += 3) {
            points.add(new int[]{xyp[i], xyp[i + 1], xyp[i + 2]});
        }
        return points;
    }

    /** The Bluetooth link to the pad drops. */
    public static void dropLink(Context context) {
        // The GATT change is reported as GATT_SUCCESS with state DISCONNECTED for the device at
        // ADDRESS only.
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(ADDRESS))
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    public static void idle() {
        // Runs only the main-looper tasks that are due now; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
