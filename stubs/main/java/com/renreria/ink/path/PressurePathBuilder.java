/*
 * Stand-in for the ink engine's PressurePathBuilder (com.renreria.ink.path), not the real ink engine: the properties
 * follow the pressure, normalized over the normalization range. Only the members the SDK calls.
 */
package com.renreria.ink.path;

import java.nio.FloatBuffer;

public class PressurePathBuilder extends PathBuilder {

    public FloatBuffer addPoint(PathUtils.Phase phase, float x, float y, float pressure) {
        return buildPathPart(phase, x, y, pressure);
    }
}
