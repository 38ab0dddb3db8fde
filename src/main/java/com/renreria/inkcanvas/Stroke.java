package com.renreria.inkcanvas;

import com.renreria.cdlcore.InkStroke;

import java.nio.FloatBuffer;

/**
 * A stroke drawn in an InkView: the points, width, color and blend mode of an ink stroke, with the bounds and
 * outline the view draws and the eraser intersects.
 */
public class Stroke extends InkStroke {

    /**
     * Makes room for {@code size} floats of points, so they can be written through getPoints().
     */
    public Stroke(int size) {
        // FloatBuffer.allocate fills every float with zero, so unwritten points read as zero; a
        // negative size throws.
        copyPoints(FloatBuffer.allocate(size), 0, size);
    }
}
