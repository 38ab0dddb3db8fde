/*
 * Stand-in for the ink engine's PathUtils (com.renreria.ink.path), not the real ink engine: the engine is outside
 * code that no registry serves. Only the members the SDK calls, plus the width lookup the stand-in itself shares.
 */
package com.renreria.ink.path;

import android.view.MotionEvent;

import java.nio.FloatBuffer;

public class PathUtils {

    public enum Phase {
        BEGIN, MOVE, END, UNKNOWN
    }

    /**
     * DOWN begins a path, MOVE continues it, UP ends it; any other action has no phase.
     */
    public static Phase getPhaseFromMotionEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return Phase.BEGIN;
            case MotionEvent.ACTION_MOVE:
                return Phase.MOVE;
            case MotionEvent.ACTION_UP:
                return Phase.END;
            default:
                return Phase.UNKNOWN;
        }
    }

    /**
     * Width of point {@code index}: the fixed width, or with a NaN width the point's own width channel (the third).
     */
    public static float widthAt(FloatBuffer points, int stride, float width, int index) {
        if (Float.isNaN(width)) {
            return stride > 2 ? points.get(index * stride + 2) : 0f;
        }
        return width;
    }
}
