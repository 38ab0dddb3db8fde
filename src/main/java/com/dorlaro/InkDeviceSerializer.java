package com.dorlaro;

import com.renreria.cdl.InkDeviceInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the paired pad in a file under the app's data folder, as InkDeviceInfo's encoded form.
 */
public class InkDeviceSerializer {

    private final File file;

    public InkDeviceSerializer(String dataDir) {
        // One fixed file name, so a new save replaces the previously paired pad.
        file = new File(dataDir, "paired_ink_device");
    }

    public void saveInkDevice(InkDeviceInfo inkDeviceInfo) {
        // FileOutputStream truncates the file. A failed save is only printed, so the caller cannot
        // tell it failed.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(inkDeviceInfo.encode().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The saved pad, or null when none is saved or the file cannot be read back. */
    public InkDeviceInfo readInkDevice() {
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The whole file is read into one buffer sized from its length.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return InkDeviceInfo.decode(new String(data, StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    public void forgetInkDevice() {
        // The delete result is ignored. If it fails, readInkDevice still returns the old pad.
        file.delete();
    }
}
