/*
 * Describes one discovered device: name, address, creation time and a device type mapped from the
 * scanner's type. It turns itself into a Base64 string through Java serialization and can be
 * rebuilt from that string, so a device found once can be stored and reused later.
 */
package com.renreria.cdl;

import android.util.Base64;

import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.smartpad.scan.SmartPadInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class InkDeviceInfo implements Serializable {
    private String name;
    private String address;
    private InkDeviceType deviceType;
    private long creationTime;

    InkDeviceInfo(SmartPadInfo smartPadInfo) {
        name = smartPadInfo.getName();
        address = smartPadInfo.getAddress();
        // Records the construction time in milliseconds; it is serialized too, so a decoded copy
        // keeps the original time.
        creationTime = System.currentTimeMillis();

        // Maps the scanner's type to the public type; for example COLUMBIA_CREATIVE becomes
        // SKETCHPAD_PRO.
        switch (smartPadInfo.getDeviceType()) {
            case BARBERA:
                deviceType = InkDeviceType.PHU_111;
                break;
            case COLUMBIA_CONSUMER:
                deviceType = InkDeviceType.BAMBOO_SLATE;
                break;
            case COLUMBIA_CREATIVE:
                deviceType = InkDeviceType.SKETCHPAD_PRO;
                break;
            case DISCOVERY:
                deviceType = InkDeviceType.BAMBOO_SPARK;
                break;
            case MONT_BLANC:
                deviceType = InkDeviceType.MB_AUGMENTED_PAPER;
                break;
            case VIPER:
                deviceType = InkDeviceType.INTUOS_PRO;
                break;
            // Any type not listed falls back to BAMBOO_SPARK, the same result as DISCOVERY.
            default:
                deviceType = InkDeviceType.BAMBOO_SPARK;
        }
    }

    public String encode() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(this);
        // Closing flushes the object stream, so the byte array read on the next line holds the
        // complete object.
        objectOutputStream.close();
        // Base64.DEFAULT is the same flag decode uses, so a token made here decodes there.
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    public static InkDeviceInfo decode(String token) throws IllegalArgumentException {
        InkDeviceInfo result;
        // Malformed Base64 fails here, outside the try, so it raises Base64's own
        // IllegalArgumentException rather than the message below.
        byte[] data = Base64.decode(token, Base64.DEFAULT);
        ObjectInputStream objectInputStream = null;
        try {
            try {
                objectInputStream = new ObjectInputStream(new ByteArrayInputStream(data));
                result = (InkDeviceInfo) objectInputStream.readObject();
            } catch (Exception e) {
                throw new IllegalArgumentException("The token passed for decoding is invalid.");
            }
        } finally {
            // The stream is null when its constructor failed, so closing is skipped; close errors
            // are ignored because the result is already decided.
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public InkDeviceType getDeviceType() {
        return deviceType;
    }

    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public String toString() {
        // Gives a readable label such as a name followed by the address in parentheses.
        return name + " (" + address + ")";
    }
}
