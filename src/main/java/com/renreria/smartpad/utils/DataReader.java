package com.renreria.smartpad.utils;

/**
 * Reads little-endian values from a byte array, moving forward after each read.
 */
public class DataReader {

    private final byte[] data;
    /**
     * Starts at 0 and only moves forward: 2 bytes per readUShort and 4 per readUInt. There is no
     * way to rewind.
     */
    private int position;

    public DataReader(byte[] data) {
        this.data = data;
    }

    public int readUShort() {
        int value = ByteUtils.bytesToUShortLE(data, position);
        position += 2;
        return value;
    }

    public int readUInt() {
        int value = ByteUtils.bytesToUINT32LE(data, position);
        position += 4;
        return value;
    }
}
