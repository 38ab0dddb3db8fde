/*
 * A byte buffer whose two write overrides also feed the same bytes to a checksum supplied by the
 * caller, so the checksum covers what was written through them.
 */
package com.renreria.smartpad.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.Checksum;

/**
 * Buffers written bytes and keeps a running checksum over them.
 */
public class CheckableByteArrayOutputStream extends ByteArrayOutputStream {

    private final Checksum checksum;

    public CheckableByteArrayOutputStream(int size, Checksum checksum) {
        super(size);
        this.checksum = checksum;
    }

    @Override
    public synchronized void write(int b) {
        super.write(b);
        checksum.update(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        super.write(b, off, len);
        checksum.update(b, off, len);
    }

    public long calculateChecksum() {
        // Returns the checksum's current value; the buffer itself is not read.
        return checksum.getValue();
    }
}
