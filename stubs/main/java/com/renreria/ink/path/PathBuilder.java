/*
 * Stand-in for the ink engine's PathBuilder (com.renreria.ink.path), not the real ink engine: it builds a path of
 * points (x, y, then width and alpha when configured) from input points, dropping points that moved less than the
 * movement threshold, with widths and alphas taken from the normalized input (pressure or speed) as configured.
 * Only the members the SDK calls.
 */
package com.renreria.ink.path;

import android.graphics.RectF;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;

public abstract class PathBuilder {

    public enum PropertyName {
        Width, Alpha
    }

    public enum PropertyFunction {
        Power
    }

    private static class PropertyConfig {
        float minValue, maxValue, initialValue, finalValue, parameter;
        PropertyFunction function;
        boolean flip;
    }

    private final EnumMap<PropertyName, PropertyConfig> properties = new EnumMap<>(PropertyName.class);
    private float normalizationMin = 0f;
    private float normalizationMax = 1f;
    private float movementThreshold;

    private float[] path = new float[64];
    private int pathSize;
    private float[] part = new float[0];
    private float[] preliminary = new float[0];
    private float[] pending;
    private boolean hasLastPoint;
    private float lastX, lastY;

    public void setNormalizationConfig(float minValue, float maxValue) {
        normalizationMin = minValue;
        normalizationMax = maxValue;
    }

    public void setMovementThreshold(float movementThreshold) {
        this.movementThreshold = movementThreshold;
    }

    /**
     * The property goes from minValue to maxValue as the normalized input goes from 0 to 1, through the function
     * (Power: input ^ parameter), reversed with flip; a non-NaN initialValue / finalValue is used for the first / last
     * point of a path.
     */
    public void setPropertyConfig(PropertyName propertyName, float minValue, float maxValue, float initialValue, float finalValue,
                                  PropertyFunction function, float parameter, boolean flip) {
        PropertyConfig config = new PropertyConfig();
        config.minValue = minValue;
        config.maxValue = maxValue;
        config.initialValue = initialValue;
        config.finalValue = finalValue;
        config.function = function;
        config.parameter = parameter;
        config.flip = flip;
        properties.put(propertyName, config);
    }

    public void disablePropertyConfig(PropertyName propertyName) {
        properties.remove(propertyName);
    }

    public boolean hasProperty(PropertyName propertyName) {
        return properties.containsKey(propertyName);
    }

    public int getStride() {
        return 2 + properties.size();
    }

    /**
     * Makes the path part for one input point: the point itself, or nothing when it moved less than the movement
     * threshold since the last point taken (a BEGIN is always taken and starts a new path).
     */
    protected FloatBuffer buildPathPart(PathUtils.Phase phase, float x, float y, float input) {
        if (phase == PathUtils.Phase.BEGIN) {
            pathSize = 0;
            hasLastPoint = false;
        }
        pending = null;
        if (hasLastPoint && Math.hypot(x - lastX, y - lastY) < movementThreshold) {
            part = new float[0];
            if (phase != PathUtils.Phase.END) {
                pending = new float[]{x, y, input};
            }
        } else {
            part = makePoint(phase, x, y, input);
            hasLastPoint = true;
            lastX = x;
            lastY = y;
        }
        return FloatBuffer.wrap(part);
    }

    private float[] makePoint(PathUtils.Phase phase, float x, float y, float input) {
        float[] point = new float[getStride()];
        point[0] = x;
        point[1] = y;
        float range = normalizationMax - normalizationMin;
        float normalized = range == 0 ? 0f : Math.max(0f, Math.min(1f, (input - normalizationMin) / range));
        int channel = 2;
        for (PropertyConfig config : properties.values()) {
            float value = config.flip ? 1f - normalized : normalized;
            value = config.minValue + (config.maxValue - config.minValue) * (float) Math.pow(value, config.parameter);
            if (phase == PathUtils.Phase.BEGIN && !Float.isNaN(config.initialValue)) {
                value = config.initialValue;
            } else if (phase == PathUtils.Phase.END && !Float.isNaN(config.finalValue)) {
                value = config.finalValue;
            }
            point[channel++] = value;
        }
        return point;
    }

    public int getPathPartSize() {
        return part.length;
    }

    public void addPathPart(FloatBuffer points, int size) {
        if (pathSize + size > path.length) {
            path = Arrays.copyOf(path, Math.max(path.length * 2, pathSize + size));
        }
        for (int i = 0; i < size; i++) {
            path[pathSize++] = points.get(i);
        }
    }

    /**
     * The preliminary path is the latest input point that was not taken into the path yet, if any.
     */
    public FloatBuffer createPreliminaryPath() {
        preliminary = pending == null ? new float[0] : makePoint(PathUtils.Phase.MOVE, pending[0], pending[1], pending[2]);
        return FloatBuffer.wrap(preliminary);
    }

    public int getPreliminaryPathSize() {
        return preliminary.length;
    }

    public void finishPreliminaryPath(FloatBuffer points, int size) {
        preliminary = new float[size];
        for (int i = 0; i < size; i++) {
            preliminary[i] = points.get(i);
        }
    }

    public FloatBuffer getPathBuffer() {
        return FloatBuffer.wrap(Arrays.copyOf(path, pathSize));
    }

    public int getPathSize() {
        return pathSize;
    }

    private PathChunk.PathFormat format() {
        return new PathChunk.PathFormat(properties.isEmpty() ? EnumSet.noneOf(PropertyName.class) : EnumSet.copyOf(properties.keySet()));
    }

    /**
     * Fills the chunk with the whole path built so far.
     */
    public void getCurrentPathChunk(PathChunk chunk) {
        chunk.set(path, pathSize, getStride(), format());
    }

    public void getPreliminaryPathChunk(PathChunk chunk) {
        chunk.set(preliminary, preliminary.length, getStride(), format());
    }

    /**
     * Segment i joins point i and point i + 1; a single point is one segment of its own.
     */
    public static int calculateSegmentsCount(int size, int stride) {
        int count = size / stride;
        return count > 1 ? count - 1 : count;
    }

    /**
     * Bounds of segment {@code index} with half its width (and {@code inflation}) around both ends.
     */
    public static void calculateSegmentBounds(FloatBuffer points, int stride, float width, int index, float inflation, RectF bounds) {
        int next = Math.min(index + 1, points.limit() / stride - 1);
        float r0 = PathUtils.widthAt(points, stride, width, index) / 2 + inflation;
        float r1 = PathUtils.widthAt(points, stride, width, next) / 2 + inflation;
        float x0 = points.get(index * stride), y0 = points.get(index * stride + 1);
        float x1 = points.get(next * stride), y1 = points.get(next * stride + 1);
        bounds.set(Math.min(x0 - r0, x1 - r1), Math.min(y0 - r0, y1 - r1), Math.max(x0 + r0, x1 + r1), Math.max(y0 + r0, y1 + r1));
    }
}
