/*
 * Stand-in for the ink engine's Utils (com.renreria.ink.utils), not the real ink engine. Only the members the SDK
 * calls.
 */
package com.renreria.ink.utils;

import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Utils {

    /**
     * Copies {@code size} floats from {@code source} at {@code sourceOffset} into {@code target} at
     * {@code targetOffset}; neither buffer's position changes.
     */
    public static void copyFloatBuffer(FloatBuffer source, FloatBuffer target, int sourceOffset, int targetOffset, int size) {
        for (int i = 0; i < size; i++) {
            target.put(targetOffset + i, source.get(sourceOffset + i));
        }
    }

    public static FloatBuffer createNativeFloatBuffer(int size) {
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Marks the rectangle as holding nothing: the next uniteWith sets it to the other rectangle.
     */
    public static void invalidateRectF(RectF rect) {
        rect.set(Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }

    public static void uniteWith(RectF rect, RectF other) {
        if (Float.isNaN(rect.left)) {
            rect.set(other);
        } else {
            rect.set(Math.min(rect.left, other.left), Math.min(rect.top, other.top),
                    Math.max(rect.right, other.right), Math.max(rect.bottom, other.bottom));
        }
    }

    public static double calcDistance(float x1, float y1, float x2, float y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }
}
