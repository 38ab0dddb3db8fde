/*
 * Connects the app to a simulated pad, subscribes the app to pad events and alerts, and records
 * every local broadcast for three actions. A battery change, a file transfer of one page, and a
 * reset pad that drops the connection and advertises again must each produce their broadcasts in
 * the expected order.
 */
package com.dorlaro;

import static com.dorlaro.PadFixture.idle;
import static com.dorlaro.PadFixture.stroke;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorlaro.stubs.pad.SmartPadStandIn;
import com.renreria.cdl.callbacks.FileTransferCallback;
import com.renreria.cdl.deviceservices.DeviceServiceType;
import com.renreria.cdl.deviceservices.FileTransferDeviceService;
import com.renreria.cdlcore.InkDocument;
import com.renreria.smartpad.enums.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MainApplication's subscriptions turn the pad's events and alerts into the screens' broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PadBroadcastsTest {

    @Test
    public void batteryTransferAndLostPairingBecomeBroadcasts() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        PadFixture fixture = PadFixture.connected(app);
        // The subscriptions below act on app.inkDevice, so the fixture's device must be assigned
        // before subscribing.
        app.inkDevice = fixture.device;
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast is recorded as one string holding its action and any battery or
                // loader extra, so a single list check covers both order and content.
                heard.add(intent.getAction() + (intent.hasExtra("BATTERY_LEVEL") ? " " + intent.getIntExtra("BATTERY_LEVEL", -1) : "")
                        + (intent.hasExtra("closeLoader") ? " close=" + intent.getBooleanExtra("closeLoader", false) : ""));
            }
        };
        IntentFilter filter = new IntentFilter("BATTERY_LEVEL");
        filter.addAction("Loader");
        filter.addAction("Rescan");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Subscribing twice still yields one battery broadcast below, so repeated subscriptions
        // must not duplicate delivery.
        app.subscribeForEvents(app);
        app.subscribeForEvents(app);
        app.subscribeForAlerts(app);

        fixture.pad.setBattery(42, false);
        idle();
        assertEquals(Arrays.asList("BATTERY_LEVEL 42"), heard);
        // The event also updates the level stored on the app, besides sending the broadcast.
        assertEquals(42, app.batteryLevel);

        ((FileTransferDeviceService) fixture.device.getDeviceService(DeviceServiceType.FILE_TRANSFER_DEVICE_SERVICE)).enable(true, new FileTransferCallback() {
            @Override
            public void onFileTransferStarted(int numberOfFiles) {
            }

            @Override
            public boolean onFileTransferred(InkDocument inkDocument, int fileIndex, int totalFiles) {
                return true;
            }

            @Override
            public void onFileTransferComplete() {
            }

            @Override
            public void onFileTransferFailed() {
            }
        }, null);
        idle();
        fixture.writePage(stroke(100, 100, 500, 200, 200, 600));
        // The loader broadcasts close=false when the transfer starts and close=true when it
        // finishes, both after the earlier battery entry.
        assertEquals(Arrays.asList("BATTERY_LEVEL 42", "Loader close=false", "Loader close=true"), heard);

        heard.clear();
        // the pad was reset: it no longer knows the app
        SmartPadStandIn reset = new SmartPadStandIn(app, DeviceType.DISCOVERY, 1, "Pad One", PadFixture.ADDRESS);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(PadFixture.ADDRESS))
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        reset.advertise();
        idle();
        assertEquals(Arrays.asList("Rescan"), heard);
    }
}
