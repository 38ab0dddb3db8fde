/*
 * Wraps a pen identifier of at most eight bytes. The eight-byte constructor always makes eight;
 * the array constructor accepts any shorter array and keeps it without copying, so later writes to
 * that array show through, as they do through getBytes.
 */
package com.renreria.cdlcore;

import java.io.Serializable;

public class PenId implements Serializable {
    private static final int DEFAULT_SIZE = 8;

    private byte[] bytes;

    public PenId(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
        this.bytes = new byte[]{b0, b1, b2, b3,
                b4, b5, b6, b7};
    }

    public PenId(byte[] bytes) {
        if(bytes.length > DEFAULT_SIZE)
            throw new IndexOutOfBoundsException("PenId should be " + DEFAULT_SIZE + " bytes.");
        this.bytes = bytes;
    }

    public int length() {
        return this.bytes.length;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Checks against the actual length, which may be less than eight.
     */
    public byte getByteAtPosition(int pos) {
        if(pos < 0 || pos >= this.length())
            throw new IndexOutOfBoundsException("PenId length has "
            + this.length() + " bytes. Requested byte at position " + pos + ".");
        return bytes[pos];
    }
}
