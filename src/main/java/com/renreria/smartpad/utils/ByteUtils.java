/*
 * Static helpers that read and write unsigned little- and big-endian integers at an offset. They
 * also convert between epoch milliseconds and the protocol's two date layouts, in UTC. The integer
 * and date readers do not check bounds, so callers must pass an offset with enough bytes behind
 * it.
 */
package com.renreria.smartpad.utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Byte order conversions and the two date layouts of the protocol: six bytes year-2000, month,
 * day, hour, minute, second (UTC), and a 48-bit little-endian Unix time in seconds.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    public static boolean arrayStartsWith(byte[] prefix, byte[] array) {
        if (array == null || array.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (array[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    public static int bytesToUINT8(byte[] bytes, int offset) {
        return bytes[offset] & 0xFF;
    }

    public static int bytesToUShortLE(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8;
    }

    public static int bytesToUINT32LE(byte[] bytes, int offset) {
        // Combines two 16-bit halves, low half first. The result is an int, so a value with the
        // top bit set comes out negative. Example: 00 10 00 00 gives 4096.
        return bytesToUShortLE(bytes, offset) | bytesToUShortLE(bytes, offset + 2) << 16;
    }

    public static int bytesToUINT32BE(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16
                | (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF);
    }

    public static byte[] shortToLE(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static byte[] int32ToLE(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static byte[] getDate(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        // The year is stored as an offset from 2000 and the 0-based Calendar month is raised by
        // one, so each field fits in one byte.
        return new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    public static long getMilliseconds(byte[] bytes, int offset) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the milliseconds field, which set() does not touch, so equal date bytes
        // give equal results.
        c.clear();
        c.set(2000 + bytesToUINT8(bytes, offset), bytesToUINT8(bytes, offset + 1) - 1, bytes[offset + 2],
                bytes[offset + 3], bytes[offset + 4], bytes[offset + 5]);
        return c.getTimeInMillis();
    }

    public static byte[] gateDateUxTimestamp48(long millis) {
        long seconds = millis / 1000;
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            // Little-endian, lowest byte first; sub-second time is dropped and only the low 48
            // bits are kept. Example: 258000 ms is 258 s and gives 02 01 00 00 00 00.
            bytes[i] = (byte) (seconds >> (8 * i));
        }
        return bytes;
    }

    public static long uxTimestamp48ToDateInMilis(byte[] bytes, int offset) {
        long seconds = 0;
        for (int i = 5; i >= 0; i--) {
            // Reads from the highest byte down, the inverse of gateDateUxTimestamp48 apart from
            // the dropped milliseconds.
            seconds = seconds << 8 | (bytes[offset + i] & 0xFF);
        }
        return seconds * 1000;
    }
}
