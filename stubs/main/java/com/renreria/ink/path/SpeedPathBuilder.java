/*
 * Stand-in for the ink engine's SpeedPathBuilder (com.renreria.ink.path), not the real ink engine: the properties
 * follow the speed of the input in units per second, normalized over the normalization range. Only the members the
 * SDK calls.
 */
package com.renreria.ink.path;

import java.nio.FloatBuffer;

public class SpeedPathBuilder extends PathBuilder {

    private float prevX, prevY;
    private long prevTime;

    public FloatBuffer addPoint(PathUtils.Phase phase, float x, float y, long timestamp) {
        float speed = 0f;
        if (phase != PathUtils.Phase.BEGIN && timestamp > prevTime) {
            speed = (float) (Math.hypot(x - prevX, y - prevY) * 1000.0 / (timestamp - prevTime));
        }
        prevX = x;
        prevY = y;
        prevTime = timestamp;
        return buildPathPart(phase, x, y, speed);
    }
}
