/*
 * Stand-in for the Bluetooth LE smart pad device, not the real pad. It runs under Robolectric's
 * Bluetooth shadows: it advertises to running scans, accepts the GATT connection and service
 * discovery, answers the commands written by SmartPadClient with what it holds (name, id,
 * battery, clock, firmware versions, mode, known apps, pages), sends the pages it was given as
 * files, streams given strokes in real-time mode and sends button and confirmation events.
 * It speaks the firmware level it is told (1 to 5): from level 2 it also holds parameters, modes
 * and a user confirmation started by the host; from level 3 dates are Unix times, names and
 * versions are plain text and handshake answers carry the app id; from level 4 it reports the
 * versions of all components at once.
 */
package com.dorlaro.stubs.pad;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.SmartPadParameter;
import com.renreria.smartpad.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

public class SmartPadStandIn {

    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK = 20;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final DeviceType type;
    private final int level;
    private final String address;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private String name;
    private boolean userConfirmation = true;
    private int battery = 80;
    private boolean charging;
    private long clockOffset;
    private DeviceMode mode = DeviceMode.READY;
    private long realTimeStart;
    private final String[] versions = {"01000203", "01000300"};
    private final ArrayDeque<byte[]> files = new ArrayDeque<>();
    private final ArrayDeque<Long> fileDates = new ArrayDeque<>();
    private final Set<String> knownApps = new HashSet<>();
    private final EnumMap<SmartPadParameter, Integer> params = new EnumMap<>(SmartPadParameter.class);
    private byte[] checkedApp;
    private boolean confirmed;
    private Runnable confirmationTimeout;
    private final ByteArrayOutputStream nameChunks = new ByteArrayOutputStream();
    private ByteArrayOutputStream firmware;
    private byte[] installedFirmware;
    private boolean damageNextTransfer;
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;

    /** A pad of the given type and firmware level with its name and Bluetooth address. */
    public SmartPadStandIn(Context context, DeviceType type, int level, String name, String address) {
        this.type = type;
        this.level = level;
        this.name = name;
        this.address = address;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        resetParams();
    }

    /** The parameters as they leave the factory; the protocol level and the note size are read-only. */
    private void resetParams() {
        params.put(SmartPadParameter.USER_CONFIRMATION_TIMEOUT, 30);
        params.put(SmartPadParameter.SMARTPAD_FW_PROTOCOL_LEVEL, level);
        params.put(SmartPadParameter.NOTE_WIDTH, 21600);
        params.put(SmartPadParameter.NOTE_HEIGHT, 14800);
        params.put(SmartPadParameter.POINTS_RATE, 133);
    }

    /** Bluetooth on, BLE supported and location on for the host phone, as a scan needs them. */
    public static void enableHostBluetooth(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /**
     * Whether the pad advertises that it waits for a user confirmation (pairing) or a data session;
     * from level 2 the user holds the button to enter confirmation mode and its handshake answers say so.
     */
    public void setUserConfirmationState(boolean waiting) {
        userConfirmation = waiting;
    }

    /** Sends one advertisement to every running scan; returns how many scans heard it. */
    public int advertise() {
        String prefix = type == DeviceType.DISCOVERY ? "UG-DIS" : type == DeviceType.MONT_BLANC ? "MB-DIS"
                : type == DeviceType.COLUMBIA_CONSUMER ? "UG-CLR" : type == DeviceType.COLUMBIA_CREATIVE ? "UG-CAT"
                : type == DeviceType.VIPER ? "WA-VIP" : "WA-BBR";
        String suffix = prefix.startsWith("WA") ? ".SI" : ".sa";
        byte[] adv = (userConfirmation ? prefix : prefix + suffix).getBytes(StandardCharsets.US_ASCII);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        record.write(adv.length + 1);
        record.write(0xFF);
        record.write(adv, 0, adv.length);
        // Signal strength is fixed at -50 dBm, unlike a real pad, whose reading varies with
        // distance and surroundings.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -50, SystemClock.elapsedRealtimeNanos());
        Set<ScanCallback> scans = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        for (ScanCallback scan : scans) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return scans.size();
    }

    /** Stores a written page: strokes of {x, y, pressure} points, drawn with a ball pen. */
    public void addPage(List<List<int[]>> strokes) {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        for (List<int[]> stroke : strokes) {
            // flags bit 0: the first path of the page opens its layer
            int flags = page.size() == 0 ? 1 : 0;
            page.write(Protocol.TAG_PATH);
            page.write(0);
            page.write(flags);
            page.write(Arrays.copyOf(address.replace(":", "").getBytes(StandardCharsets.US_ASCII), 8), 0, 8);
            page.write(ByteUtils.shortToLE(stroke.size()), 0, 2);
            for (int[] point : stroke) {
                writePoint(page, point[0], point[1], point[2]);
            }
        }
        files.add(page.toByteArray());
        fileDates.add(now());
    }

    /** In real-time mode, streams the points of a stroke as they are drawn, then the pen lift. */
    public boolean streamStroke(List<int[]> points) {
        if (mode != DeviceMode.REALTIME) {
            return false;
        }
        int[] last = points.get(points.size() - 1);
        for (int i = 0; i <= points.size(); i += 2) {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(Protocol.TAG_REAL_TIME_POINTS);
            packet.write(0);
            packet.write(ByteUtils.int32ToLE((int) (SystemClock.uptimeMillis() - realTimeStart)), 0, 4);
            for (int j = i; j < Math.min(i + 2, points.size() + 1); j++) {
                int[] p = j < points.size() ? points.get(j) : new int[]{last[0], last[1], 0};
                writePoint(packet, p[0], p[1], p[2]);
            }
            byte[] bytes = packet.toByteArray();
            bytes[1] = (byte) (bytes.length - 2);
            send(Protocol.CHARACTERISTIC_REAL_TIME_DATA_TRANSFER_NOTIFY, bytes);
        }
        return true;
    }

    /** In real-time mode the user turns to a new layer (page) on the pad. */
    public void newLayer() {
        send(Protocol.CHARACTERISTIC_EVENTS_NOTIFY, new byte[]{Protocol.TAG_NEW_LAYER, 0});
    }

    /** The user presses the pad's button: it confirms a pending pairing, else it is a button event. */
    public void pressButton() {
        if (confirmationTimeout != null) {
            main.removeCallbacks(confirmationTimeout);
            confirmationTimeout = null;
            confirmed = true;
            if (level > 1) {
                // from level 2 the confirmation itself authorizes the app and ends confirmation mode
                knownApps.add(Arrays.toString(checkedApp));
                userConfirmation = false;
            }
            send(Protocol.CHARACTERISTIC_COMMAND_NOTIFY, confirmationEnd(true));
        } else {
            send(mode == DeviceMode.REALTIME ? Protocol.CHARACTERISTIC_REAL_TIME_DATA_TRANSFER_NOTIFY
                    : Protocol.CHARACTERISTIC_COMMAND_NOTIFY, Protocol.RESPONSE_BUTTON_PRESSED);
        }
    }

    /** Battery changes; a connected host gets a battery event. */
    public void setBattery(int level, boolean charging) {
        this.battery = level;
        this.charging = charging;
        if (host != null) {
            send(Protocol.CHARACTERISTIC_EVENTS_NOTIFY, new byte[]{Protocol.TAG_BATTERY_STATE, 2, (byte) level, (byte) (charging ? 1 : 0)});
        }
    }

    /** The next file transfer suffers a transmission error: one data byte arrives changed. */
    public void damageNextTransfer() {
        damageNextTransfer = true;
    }

    public String getName() {
        return name;
    }

    public int getFilesCount() {
        return files.size();
    }

    public long getDateTime() {
        return now();
    }

    /** The image installed by the last completed firmware update. */
    public byte[] getInstalledFirmware() {
        return installedFirmware;
    }

    // ~ GATT side ******************************************************************************

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        host = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                host.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                host.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                host.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                host.onCharacteristicWrite(g, c, status);
                receive(c.getUuid(), c.getValue().clone());
            }
        });
        shadowOf(gatt).addDiscoverableService(service(Protocol.SERVICE_COMMAND, Protocol.CHARACTERISTIC_COMMAND_WRITE,
                Protocol.CHARACTERISTIC_COMMAND_NOTIFY, Protocol.CHARACTERISTIC_EVENTS_NOTIFY,
                Protocol.CHARACTERISTIC_REAL_TIME_DATA_TRANSFER_NOTIFY, Protocol.CHARACTERISTIC_REAL_TIME_DATA_TRANSFER_INDICATE));
        shadowOf(gatt).addDiscoverableService(service(Protocol.SERVICE_RECORDING_MODE_DATA_TRANSFER, Protocol.CHARACTERISTIC_RECORDING_MODE_WRITE,
                Protocol.CHARACTERISTIC_RECORDING_MODE_NOTIFY, Protocol.CHARACTERISTIC_RECORDING_MODE_INDICATE));
        // Every connection the host opens is accepted and reported connected. A real BLE link can
        // fail or time out instead.
        main.post(() -> host.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** The first characteristic is written by the host; the others notify, the last one indicates. */
    private static BluetoothGattService service(UUID uuid, UUID write, UUID... notify) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (int i = 0; i < notify.length; i++) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(notify[i], i == notify.length - 1
                    ? BluetoothGattCharacteristic.PROPERTY_INDICATE : BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        return service;
    }

    /** A notification or indication from the pad, delivered after what is already queued. */
    private void send(UUID characteristic, byte[] value) {
        // Frames reach the host on the main looper, so a test has to run that looper to see them.
        // Android calls the callbacks of a real GATT connection on a binder thread unless a
        // handler was given.
        main.post(() -> {
            BluetoothGattCharacteristic c = findCharacteristic(characteristic);
            c.setValue(value);
            host.onCharacteristicChanged(gatt, c);
        });
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            if (service.getCharacteristic(uuid) != null) {
                return service.getCharacteristic(uuid);
            }
        }
        throw new IllegalStateException("No characteristic " + uuid);
    }

    private void reply(byte... value) {
        send(Protocol.CHARACTERISTIC_COMMAND_NOTIFY, value);
    }

    private void nack(int code) {
        reply(Protocol.TAG_ACKNOWLEDGE, (byte) 1, (byte) code);
    }

    private void ack() {
        reply(Protocol.RESPONSE_ACKNOWLEDGED);
    }

    // ~ Commands *******************************************************************************

    private void receive(UUID characteristic, byte[] c) {
        if (characteristic.equals(Protocol.CHARACTERISTIC_RECORDING_MODE_WRITE)) {
            if (firmware != null) {
                firmware.write(c, 0, c.length);
            }
            return;
        }
        switch (c[0] & 0xFF) {
            case 0xE6: // check app id; in confirmation mode a known app gets 0 (level 2: 6), an unknown one 1,
                // else an unknown app gets 2 (level 2: 7)
                checkedApp = Arrays.copyOfRange(c, 2, 8);
                confirmed = false;
                if (level < 2) {
                    reply(known() ? Protocol.RESPONSE_ACKNOWLEDGED : Protocol.RESPONSE_NOT_ACKNOWLEDGED);
                } else if (known() && !userConfirmation) {
                    reply(level < 3 ? Protocol.RESPONSE_ACKNOWLEDGED : appFrame(0x50));
                } else {
                    int code = known() ? 0 : userConfirmation ? 1 : 2;
                    if (level < 3) {
                        nack(new int[]{6, 1, 7}[code]);
                    } else {
                        reply(appFrame(0x51, code));
                    }
                }
                break;
            case 0xE7: // authorize (from level 2): the user confirms on the pad
                checkedApp = Arrays.copyOfRange(c, 2, 8);
                awaitConfirmation();
                break;
            case 0xE8: // connection confirmation: 0 not needed, 1 needed, 2 success
                if (c[2] == 0) {
                    reply(known() ? Protocol.RESPONSE_ACKNOWLEDGED : Protocol.RESPONSE_NOT_ACKNOWLEDGED);
                } else if (c[2] == 1) {
                    awaitConfirmation();
                } else if (confirmed && checkedApp != null) {
                    knownApps.add(Arrays.toString(checkedApp));
                    ack();
                } else {
                    nack(1);
                }
                break;
            case 0xDB: // get name: 0 ends it with 0x0A, 1 (level 3) with a frame under 18 bytes
                replyInFrames(0xBC, (c[2] == 0 ? name + "\n" : name).getBytes(StandardCharsets.UTF_8), c[2] == 1);
                break;
            case 0xBB: // set name chunk: each is acknowledged and 0x0A ends the name; from level 3 a chunk
                // under 18 bytes ends it and only the end is acknowledged
                nameChunks.write(c, 2, c.length - 2);
                boolean last = level < 3 ? c[c.length - 1] == 0x0A : c.length - 2 < 18;
                if (last) {
                    byte[] all = nameChunks.toByteArray();
                    name = new String(all, 0, all.length - (level < 3 ? 1 : 0), StandardCharsets.UTF_8);
                    nameChunks.reset();
                }
                if (last || level < 3) {
                    ack();
                }
                break;
            case 0xBE: // id: the address bytes, padded with the level and type
                byte[] id = new byte[10];
                id[0] = (byte) 0xBF;
                id[1] = 8;
                String[] parts = address.split(":");
                for (int i = 0; i < 6; i++) {
                    id[2 + i] = (byte) Integer.parseInt(parts[i], 16);
                }
                id[8] = (byte) level;
                id[9] = (byte) type.ordinal();
                reply(id);
                break;
            case 0xB9: // battery
                reply(Protocol.TAG_BATTERY_STATE, (byte) 2, (byte) battery, (byte) (charging ? 1 : 0));
                break;
            case 0xB6: // set date
                clockOffset = (level < 3 ? ByteUtils.getMilliseconds(c, 2) : ByteUtils.uxTimestamp48ToDateInMilis(c, 2)) - System.currentTimeMillis();
                ack();
                break;
            case 0xD6: // get date
                byte[] date = new byte[8];
                date[0] = (byte) 0xBD;
                date[1] = 6;
                System.arraycopy(date(now()), 0, date, 2, 6);
                reply(date);
                break;
            case 0xB7: // firmware version of the type asked, or of every type when none is: type byte and
                // eight digits, one hex digit per byte before level 3, then as text
                ByteArrayOutputStream version = new ByteArrayOutputStream();
                version.write(0xB8);
                version.write(0);
                for (int t = 0; t < versions.length; t++) {
                    if (c[1] == 0 || c[2] == t) {
                        version.write(t);
                        for (char digit : versions[t].toCharArray()) {
                            version.write(level < 3 ? Character.digit(digit, 16) : digit);
                        }
                    }
                }
                byte[] v = version.toByteArray();
                v[1] = (byte) (v.length - 2);
                reply(v);
                break;
            case 0xB1: // switch mode: 0 real time, 1 file transfer, 2 ready
                mode = c[2] == 0 ? DeviceMode.REALTIME : c[2] == 1 ? DeviceMode.FILETRANSFER : DeviceMode.READY;
                realTimeStart = SystemClock.uptimeMillis();
                ack();
                break;
            case 0xB2: // get mode
                reply((byte) 0xE9, (byte) 1, (byte) (mode == DeviceMode.REALTIME ? 0 : mode == DeviceMode.FILETRANSFER ? 1 : 2));
                break;
            case 0xEA: // get param: id, then 1 for an unknown one
                SmartPadParameter asked = SmartPadParameter.getValue(ByteUtils.bytesToUShortLE(c, 2));
                if (!params.containsKey(asked)) {
                    nack(1);
                    break;
                }
                byte[] param = Arrays.copyOf(new byte[]{(byte) 0xEB, 6, c[2], c[3]}, 8);
                System.arraycopy(ByteUtils.int32ToLE(params.get(asked)), 0, param, 4, 4);
                reply(param);
                break;
            case 0xEC: // set param: 1 unknown, 3 read-only
                SmartPadParameter set = SmartPadParameter.getValue(ByteUtils.bytesToUShortLE(c, 2));
                if (!params.containsKey(set)) {
                    nack(1);
                } else if (set == SmartPadParameter.SMARTPAD_FW_PROTOCOL_LEVEL || set == SmartPadParameter.NOTE_WIDTH
                        || set == SmartPadParameter.NOTE_HEIGHT) {
                    nack(3);
                } else {
                    params.put(set, ByteUtils.bytesToUINT32LE(c, 4));
                    ack();
                }
                break;
            case 0xE2: // supported params: id and value of each, in frames; one under 18 bytes ends them
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (Map.Entry<SmartPadParameter, Integer> entry : params.entrySet()) {
                    all.write(ByteUtils.shortToLE(entry.getKey().getValue()), 0, 2);
                    all.write(ByteUtils.int32ToLE(entry.getValue()), 0, 4);
                }
                replyInFrames(0xE3, all.toByteArray(), true);
                break;
            case 0xE0: // reset to defaults
                resetParams();
                ack();
                break;
            case 0xE1: // force disconnect: 1 keeps the pad's state, 0 sends it idle
                ack();
                if (c[2] == 0) {
                    mode = DeviceMode.READY;
                }
                main.post(() -> host.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
                break;
            case 0xC1: // files count
                reply((byte) 0xC2, (byte) 2, (byte) files.size(), (byte) (files.size() >> 8));
                break;
            case 0xCC: // oldest file info
                if (files.isEmpty()) {
                    nack(1);
                    break;
                }
                byte[] info = new byte[12];
                info[0] = (byte) 0xCF;
                info[1] = 10;
                System.arraycopy(ByteUtils.int32ToLE(files.peek().length), 0, info, 2, 4);
                System.arraycopy(date(fileDates.peek()), 0, info, 6, 6);
                reply(info);
                break;
            case 0xC3: // upload the oldest file
                if (files.isEmpty()) {
                    nack(1);
                    break;
                }
                uploadOldest();
                break;
            case 0xCA: // transfer complete: 1 deletes the oldest file
                if (c[2] == 1 && !files.isEmpty()) {
                    files.poll();
                    fileDates.poll();
                }
                ack();
                break;
            case 0xCB: // format memory
                files.clear();
                fileDates.clear();
                ack();
                break;
            case 0xD0: // firmware update requested
                ack();
                break;
            case 0xD1: // firmware upload starts
                firmware = new ByteArrayOutputStream();
                ack();
                break;
            case 0xD2: // firmware upload ends with the image CRC
                CRC32 crc = new CRC32();
                byte[] image = firmware == null ? new byte[0] : firmware.toByteArray();
                crc.update(image);
                firmware = null;
                if (ByteUtils.bytesToUINT32BE(c, 2) == (int) crc.getValue()) {
                    installedFirmware = image;
                    ack();
                } else {
                    nack(1);
                }
                break;
            default:
                nack(1);
        }
    }

    private void uploadOldest() {
        byte[] file = files.peek();
        CRC32 crc = new CRC32();
        crc.update(file);
        reply(Protocol.RESPONSE_FILE_UPLOAD_STARTED);
        for (int i = 0; i < file.length; i += CHUNK) {
            byte[] chunk = Arrays.copyOfRange(file, i, Math.min(i + CHUNK, file.length));
            if (damageNextTransfer) {
                chunk[0] ^= 0x5A;
                damageNextTransfer = false;
            }
            send(Protocol.CHARACTERISTIC_RECORDING_MODE_NOTIFY, chunk);
        }
        if (level > 1) {
            // from level 2 the end frame carries the CRC, little-endian
            byte[] end = Arrays.copyOf(Protocol.RESPONSE_FILE_UPLOAD_ENDED, 7);
            System.arraycopy(ByteUtils.int32ToLE((int) crc.getValue()), 0, end, 3, 4);
            reply(end);
            return;
        }
        reply(Protocol.RESPONSE_FILE_UPLOAD_ENDED_DISCOVERY);
        byte[] end = Arrays.copyOf(Protocol.RESPONSE_FILE_UPLOAD_CRC_VALUE_RECEIVED, 6);
        for (int i = 0; i < 4; i++) {
            end[2 + i] = (byte) (crc.getValue() >> (24 - 8 * i));
        }
        reply(end);
    }

    /** Sends data in frames of at most 18 bytes; with close, a frame under 18 bytes (empty if need be) ends it. */
    private void replyInFrames(int tag, byte[] data, boolean close) {
        int i = 0;
        do {
            byte[] frame = new byte[2 + Math.min(18, data.length - i)];
            frame[0] = (byte) tag;
            frame[1] = (byte) (frame.length - 2);
            System.arraycopy(data, i, frame, 2, frame.length - 2);
            reply(frame);
            i += 18;
        } while (i < data.length || close && i == data.length);
    }

    private boolean known() {
        return knownApps.contains(Arrays.toString(checkedApp));
    }

    /** Starts a user confirmation: the button ends it, else it times out. */
    private void awaitConfirmation() {
        confirmationTimeout = () -> {
            confirmationTimeout = null;
            reply(confirmationEnd(false));
        };
        main.postDelayed(confirmationTimeout, params.get(SmartPadParameter.USER_CONFIRMATION_TIMEOUT) * 1000L);
    }

    /** The frame that ends a user confirmation; from level 3 it carries the app id. */
    private byte[] confirmationEnd(boolean ok) {
        if (level < 3) {
            return ok ? Protocol.RESPONSE_CONNECTION_CONFIRMATION_OK : Protocol.RESPONSE_CONNECTION_CONFIRMATION_TIMEOUT;
        }
        return appFrame(ok ? 0x53 : 0x54);
    }

    /** A level-3 handshake answer: tag, length, the app id and an optional error code. */
    private byte[] appFrame(int tag, int... code) {
        byte[] frame = new byte[8 + code.length];
        frame[0] = (byte) tag;
        frame[1] = (byte) (frame.length - 2);
        System.arraycopy(checkedApp, 0, frame, 2, 6);
        for (int i = 0; i < code.length; i++) {
            frame[8 + i] = (byte) code[i];
        }
        return frame;
    }

    /** Dates: six calendar bytes, from level 3 a 48-bit Unix time. */
    private byte[] date(long millis) {
        return level < 3 ? ByteUtils.getDate(millis) : ByteUtils.gateDateUxTimestamp48(millis);
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static void writePoint(ByteArrayOutputStream out, int x, int y, int pressure) {
        out.write(ByteUtils.shortToLE(x), 0, 2);
        out.write(ByteUtils.shortToLE(y), 0, 2);
        out.write(ByteUtils.shortToLE(pressure), 0, 2);
    }
}
