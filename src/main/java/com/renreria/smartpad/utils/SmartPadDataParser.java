package com.renreria.smartpad.utils;

import com.renreria.smartpad.callbacks.SmartPadEventsCallback;
import com.renreria.smartpad.callbacks.SmartPadRealTimeCallback;
import com.renreria.smartpad.callbacks.SmartPadSyncCallback;
import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.enums.PathPointPhase;
import com.renreria.smartpad.enums.PenType;

import java.util.Arrays;

/**
 * Decodes pen data: transferred pages into path descriptors and points, real-time packets into
 * points with their phase, and event packets into events. Layouts are described in Protocol.
 */
public class SmartPadDataParser {

    /**
     * Path header layout: tag at 0, pen type at 1, flags at 2 (bit 0 is reported), 8-byte pen id
     * at 3, little-endian point count at 11.
     */
    private static final int PATH_HEADER_SIZE = 13;
    private static final int PEN_ID_SIZE = 8;

    private boolean hoverEnabled;
    private boolean penDown;

    /**
     * Forgets the pen state, so the next real-time point with pressure starts a new stroke.
     */
    public void reset() {
        penDown = false;
    }

    public void enableHover(boolean enable) {
        hoverEnabled = enable;
    }

    /**
     * Reports every path of a page as a descriptor followed by its points: the first point is
     * BEGIN, the last END, the others MOVE. The path pointer is the offset of the path in the page.
     *
     * @return false for an empty page
     * @throws IllegalArgumentException when the page is not a sequence of whole paths of at least two points
     */
    public boolean parseRecordedData(SmartPadSyncCallback callback, byte[] data, long timestamp) {
        if (data == null || data.length == 0) {
            return false;
        }
        int offset = 0;
        while (offset < data.length) {
            // The length check comes before the count is read, so reading offset + 11 stays inside
            // the array.
            if (data[offset] != Protocol.TAG_PATH || data.length - offset < PATH_HEADER_SIZE) {
                throw new IllegalArgumentException("Invalid path header at " + offset);
            }
            int count = ByteUtils.bytesToUShortLE(data, offset + 11);
            int end = offset + PATH_HEADER_SIZE + count * Protocol.POINT_SIZE;
            // Fewer than two points are rejected so BEGIN and END always fall on different points.
            if (count < 2 || end > data.length) {
                throw new IllegalArgumentException("Invalid path of " + count + " points at " + offset);
            }
            // A null callback still walks and validates the whole page, so a bad page throws
            // either way.
            if (callback != null) {
                callback.onPathDescriptor(offset, PenType.getValue(data[offset + 1]),
                        Arrays.copyOfRange(data, offset + 3, offset + 3 + PEN_ID_SIZE), (data[offset + 2] & 1) != 0);
                for (int i = 0; i < count; i++) {
                    int p = offset + PATH_HEADER_SIZE + i * Protocol.POINT_SIZE;
                    PathPointPhase phase = i == 0 ? PathPointPhase.BEGIN : i == count - 1 ? PathPointPhase.END : PathPointPhase.MOVE;
                    callback.onPathPoint(ByteUtils.bytesToUShortLE(data, p), ByteUtils.bytesToUShortLE(data, p + 2),
                            ByteUtils.bytesToUShortLE(data, p + 4), phase, offset);
                }
            }
            offset = end;
        }
        return true;
    }

    /**
     * Reports the points of a real-time packet. A point with pressure after the pen was up is
     * BEGIN, the next ones MOVE, and the first point without pressure ends the stroke (END);
     * further points without pressure are hover. The packet layout is the same on every firmware
     * level here.
     *
     * @throws IllegalArgumentException when the packet is not a real-time points packet
     */
    public void parseRealTimeData(SmartPadRealTimeCallback callback, byte[] data, int length, int fwLevel, long startTimestamp) {
        // The length byte counts everything after the tag and itself. A 4-byte time offset sits at
        // 2 and points start at 6, so a 6-byte packet carries no points.
        if (length < 6 || data[0] != Protocol.TAG_REAL_TIME_POINTS || ResponseParser.getResponseLength(data) != length - 2
                || (length - 6) % Protocol.POINT_SIZE != 0) {
            throw new IllegalArgumentException("Invalid real-time packet");
        }
        // The mask reads the offset unsigned: 0xFFFFFFFF adds 4294967295 ms instead of subtracting
        // 1.
        long timestamp = startTimestamp + (ByteUtils.bytesToUINT32LE(data, 2) & 0xFFFFFFFFL);
        for (int p = 6; p < length; p += Protocol.POINT_SIZE) {
            int x = ByteUtils.bytesToUShortLE(data, p);
            int y = ByteUtils.bytesToUShortLE(data, p + 2);
            int pressure = ByteUtils.bytesToUShortLE(data, p + 4);
            PathPointPhase phase = null;
            // penDown changes before the callback check, so strokes stay tracked across packets
            // even when no callback is given.
            if (pressure > 0) {
                phase = penDown ? PathPointPhase.MOVE : PathPointPhase.BEGIN;
                penDown = true;
            } else if (penDown) {
                phase = PathPointPhase.END;
                penDown = false;
            }
            if (callback == null) {
                continue;
            }
            // A null phase means the pen was already up; such points go out only as hover, and
            // only while hover is enabled.
            if (phase != null) {
                callback.onPathPoint(x, y, pressure, phase, timestamp);
            } else if (hoverEnabled) {
                callback.onHover(x, y);
            }
        }
    }

    /**
     * Reports an event packet; packets of unknown events are ignored.
     */
    public void parseEventData(SmartPadEventsCallback callback, byte[] data) {
        // Only a 4-byte battery frame with length byte 2 is read: level at 2, and a flag that is
        // true only when byte 3 is 1.
        if (callback != null && data.length == 4 && data[0] == Protocol.TAG_BATTERY_STATE && data[1] == 2) {
            callback.onBatteryStateChanged(ByteUtils.bytesToUINT8(data, 2), data[3] == 1);
        }
    }
}
