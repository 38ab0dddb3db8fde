/*
 * Stand-in for the ink engine's PathChunk (com.renreria.ink.path), not the real ink engine: a copy of the points of
 * a path (x, y and then the configured properties per point). Only the members the SDK calls.
 */
package com.renreria.ink.path;

import android.graphics.Matrix;

import java.nio.FloatBuffer;
import java.util.EnumSet;

public class PathChunk implements Cloneable {

    /**
     * Which per-point properties follow x and y, in the order of PathBuilder.PropertyName.
     */
    public static class PathFormat {
        private final EnumSet<PathBuilder.PropertyName> properties;

        PathFormat(EnumSet<PathBuilder.PropertyName> properties) {
            this.properties = EnumSet.copyOf(properties);
        }

        public boolean hasProperty(PathBuilder.PropertyName propertyName) {
            return properties.contains(propertyName);
        }
    }

    private FloatBuffer points;
    private int size;
    private int stride = 2;
    private PathFormat format = new PathFormat(EnumSet.noneOf(PathBuilder.PropertyName.class));

    void set(float[] source, int size, int stride, PathFormat format) {
        float[] copy = new float[size];
        System.arraycopy(source, 0, copy, 0, size);
        this.points = FloatBuffer.wrap(copy);
        this.size = size;
        this.stride = stride;
        this.format = format;
    }

    /**
     * The chunk's points, or null when nothing was set into it yet.
     */
    public FloatBuffer points() {
        return points;
    }

    public int totalPointsSize() {
        return size;
    }

    public int stride() {
        return stride;
    }

    public PathFormat pathFormat() {
        return format;
    }

    /**
     * A copy of {@code source} with every point mapped by {@code matrix}; with {@code scaleWidth} the width channel is
     * scaled by the matrix's scale too.
     */
    public static PathChunk create(PathChunk source, Matrix matrix, boolean scaleWidth) {
        PathChunk result = source.clone();
        if (result.points == null) {
            return result;
        }
        float[] values = new float[9];
        matrix.getValues(values);
        float scale = (float) Math.sqrt(Math.abs(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_Y] - values[Matrix.MSKEW_X] * values[Matrix.MSKEW_Y]));
        float[] pt = new float[2];
        for (int i = 0; i + 1 < result.size; i += result.stride) {
            pt[0] = result.points.get(i);
            pt[1] = result.points.get(i + 1);
            matrix.mapPoints(pt);
            result.points.put(i, pt[0]);
            result.points.put(i + 1, pt[1]);
            if (scaleWidth && result.format.hasProperty(PathBuilder.PropertyName.Width)) {
                result.points.put(i + 2, result.points.get(i + 2) * scale);
            }
        }
        return result;
    }

    @Override
    public PathChunk clone() {
        PathChunk copy = new PathChunk();
        copy.stride = stride;
        copy.format = format;
        if (points != null) {
            copy.set(points.array(), size, stride, format);
        }
        return copy;
    }
}
