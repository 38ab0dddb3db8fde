/*
 * Stand-in for the ink engine's Intersectable (com.renreria.ink.manipulation), not the real ink engine: what the
 * Intersector reads of a stroke. Only the members the SDK implements.
 */
package com.renreria.ink.manipulation;

import android.graphics.RectF;

import java.nio.FloatBuffer;

public interface Intersectable {
    FloatBuffer getPoints();

    int getSize();

    int getStride();

    FloatBuffer getSegmentsBounds();

    RectF getBounds();

    /**
     * NaN when each point carries its own width.
     */
    float getWidth();

    float getStartValue();

    float getEndValue();
}
