/*
 * Builds a description of one advertiser from its device and raw advertisement record. The
 * constructor keeps the device and its address, then parseData walks the record's length-type-data
 * structures. It takes the name from the complete local name field, and the model and pairing
 * state from a manufacturer-specific field that must equal one of the SmartPadScanner arrays
 * exactly. UUID lists are read only to move past them, and unknown types are skipped. A record
 * that matches no array leaves deviceType null.
 */
package com.renreria.smartpad.scan;

import android.bluetooth.BluetoothDevice;

import com.renreria.smartpad.enums.DeviceType;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Class with information about SmartPad
 */
public class SmartPadInfo implements Serializable {
    private String name;
    private String address;
    // BluetoothDevice is Parcelable, not Serializable: a serialized copy carries no device.
    private transient BluetoothDevice device;
    private DeviceType deviceType;
    /**
     * True when the matched array is a user-confirmation variant and false for data-session-ready;
     * stays false when nothing matched.
     */
    private boolean inUserConfirmationState;

    public SmartPadInfo(BluetoothDevice device, byte[] scanRecord) {
        this.device = device;

        if (this.device != null) {
            this.address = device.getAddress();
        }

        parseData(scanRecord);
    }

    /**
     * Field-by-field copy; the device reference is shared, not duplicated.
     */
    public SmartPadInfo(SmartPadInfo src) {
        this.name = src.getName();
        this.address = src.getAddress();
        this.device = src.getDevice();
        this.deviceType = src.getDeviceType();
        this.inUserConfirmationState = src.isInUserConfirmationState();
    }

    @Override
    public String toString() {
        return name + " (" + address + ")";
    }

    /**
     * A null record leaves name, type and state unset; the address is still filled from the
     * device.
     */
    private void parseData(byte[] scanRecord) {
        if (scanRecord == null) {
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);

        // Each structure needs a length byte, a type byte and data, so fewer than three bytes left
        // ends the walk.
        while (buffer.remaining() > 2) {
            byte length = buffer.get();
            // A zero length ends parsing, and the rest of the record is treated as padding.
            if (length == 0) {
                break;
            }
            // Bytes are signed, so a length of 128 or more reads as negative and parsing stops,
            // keeping whatever was parsed so far.
            if (length < 0) {
                return;
            }

            byte type = buffer.get();
            // The length counts the type byte too; for example, a length byte of 5 leaves 4 data
            // bytes after the type.
            length -= 1;
            // A structure running past the end of the record stops parsing instead of reading
            // beyond it.
            if (length > buffer.remaining()) {
                return;
            }

            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    parse16BitUuids(buffer, length);
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    parse128BitUuids(buffer, length);
                    break;

                case 0x09: // Complete local name
                    parseName(buffer, length);
                    break;

                // The type byte 0xFF reads as -1 when signed.
                case -1: // Manufacturer Specific data
                    parseManufacturerSpecificData(buffer, length);
                    break;

                default:
                    // Skips the data of an unhandled type so the next length byte is read from the
                    // right place.
                    int newPosition = buffer.position() + length;
                    if (newPosition > buffer.capacity() || newPosition < 0) {
                        return;
                    }
                    buffer.position(newPosition);
                    break;
            }
        }
    }

    private void parseManufacturerSpecificData(ByteBuffer buffer, byte length) {
        if (length < 1) {
            return;
        }

        // Consumes exactly the field's data, so the buffer lands on the next structure.
        byte[] specificData = new byte[length];
        buffer.get(specificData);

        // Arrays.equals needs the same length and the same bytes, so any extra byte matches
        // nothing; since all twelve arrays differ, at most one branch across both chains assigns.
        if (Arrays.equals(specificData, SmartPadScanner.DISCOVERY_USER_CONFIRMATION_ADV_DATA)) {
            deviceType = DeviceType.DISCOVERY;
            inUserConfirmationState = true;
        } else if (Arrays.equals(specificData, SmartPadScanner.DISCOVERY_DATA_SESSION_READY_ADV_DATA)) {
            deviceType = DeviceType.DISCOVERY;
            inUserConfirmationState = false;
        }

        if (Arrays.equals(specificData, SmartPadScanner.MONT_BLANK_USER_CONFIRMATION_ADV_DATA)) {
            deviceType = DeviceType.MONT_BLANC;
            inUserConfirmationState = true;
        } else if (Arrays.equals(specificData, SmartPadScanner.MONT_BLANK_DATA_SESSION_READY_ADV_DATA)) {
            deviceType = DeviceType.MONT_BLANC;
            inUserConfirmationState = false;
        } else if (Arrays.equals(specificData, SmartPadScanner.COLUMBIA_CONSUMER_USER_CONFIRMATION_ADV_DATA)) {
            deviceType = DeviceType.COLUMBIA_CONSUMER;
            inUserConfirmationState = true;
        } else if (Arrays.equals(specificData, SmartPadScanner.COLUMBIA_CONSUMER_DATA_SESSION_READY_ADV_DATA)) {
            deviceType = DeviceType.COLUMBIA_CONSUMER;
            inUserConfirmationState = false;
        } else if (Arrays.equals(specificData, SmartPadScanner.COLUMBIA_CREATIVE_USER_CONFIRMATION_ADV_DATA)) {
            deviceType = DeviceType.COLUMBIA_CREATIVE;
            inUserConfirmationState = true;
        } else if (Arrays.equals(specificData, SmartPadScanner.COLUMBIA_CREATIVE_DATA_SESSION_READY_ADV_DATA)) {
            deviceType = DeviceType.COLUMBIA_CREATIVE;
            inUserConfirmationState = false;
        } else if (Arrays.equals(specificData, SmartPadScanner.VIPER_USER_CONFIRMATION_ADV_DATA)) {
            deviceType = DeviceType.VIPER;
            inUserConfirmationState = true;
        } else if (Arrays.equals(specificData, SmartPadScanner.VIPER_DATA_SESSION_READY_ADV_DATA)) {
            deviceType = DeviceType.VIPER;
            inUserConfirmationState = false;
        } else if (Arrays.equals(specificData, SmartPadScanner.BARBERA_USER_CONFIRMATION_ADV_DATA)) {
            deviceType = DeviceType.BARBERA;
            inUserConfirmationState = true;
        } else if (Arrays.equals(specificData, SmartPadScanner.BARBERA_DATA_SESSION_READY_ADV_DATA)) {
            deviceType = DeviceType.BARBERA;
            inUserConfirmationState = false;
        }
    }

    private void parseName(ByteBuffer buffer, byte length) {
        byte[] name = new byte[length];
        buffer.get(name);
        try {
            // UTF-8 is supported on every Java platform, so the catch is not expected to run; name
            // stays null when no name field is read.
            this.name = new String(name, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void parse16BitUuids(ByteBuffer buffer, byte length) {
        while (length >= 2) {
            // Values are discarded; each read only advances the buffer by two bytes per UUID.
            int uuid16 = buffer.getShort();
            length -= 2;
            /**
             * you can use uuid as you want.
             */
        }
    }

    private void parse128BitUuids(ByteBuffer buffer, byte length) {
        while (length >= 16) {
            // Little-endian order puts the low half first; both halves are discarded, and 16 bytes
            // are consumed per UUID.
            long leastSigBits = buffer.getLong();
            long mostSigBits = buffer.getLong();
            length -= 16;
            /**
             * you can use uuid as you want.
             */
        }
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public boolean isInUserConfirmationState() {
        return inUserConfirmationState;
    }
}
