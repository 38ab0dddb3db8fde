/*
 * Stand-in for the ink engine's BoundaryBuilder (com.renreria.ink.boundary), not the real ink engine: the outline of
 * a path is a circle of half the width around every point joined by a quadrilateral along every segment, all wound
 * the same way so that they fill as one shape. Only the members the SDK calls.
 */
package com.renreria.ink.boundary;

import android.graphics.Path;

import com.renreria.ink.path.PathUtils;

import java.nio.FloatBuffer;

public class BoundaryBuilder {

    public static class Boundary {
        private final Path path;

        Boundary(Path path) {
            this.path = path;
        }

        public Path createPath() {
            return new Path(path);
        }
    }

    private Path outline = new Path();

    /**
     * The outline is made of straight edges and circles, so there are no curves to flatten.
     */
    public void setFlatteningTolerance(float tolerance) {
    }

    /**
     * Adds the outline of the path; {@code startValue} and {@code endValue} cut the first and the last segment to
     * that part of their length (0 and 1 keep the whole path).
     */
    public void addPath(FloatBuffer points, int size, int stride, float width, float startValue, float endValue) {
        int count = size / stride;
        float[] x = new float[count], y = new float[count], r = new float[count];
        for (int i = 0; i < count; i++) {
            x[i] = points.get(i * stride);
            y[i] = points.get(i * stride + 1);
            r[i] = PathUtils.widthAt(points, stride, width, i) / 2;
        }
        if (count > 1) {
            x[0] += (x[1] - x[0]) * startValue;
            y[0] += (y[1] - y[0]) * startValue;
            x[count - 1] = x[count - 2] + (x[count - 1] - x[count - 2]) * endValue;
            y[count - 1] = y[count - 2] + (y[count - 1] - y[count - 2]) * endValue;
        }
        outline.setFillType(Path.FillType.WINDING);
        for (int i = 0; i < count; i++) {
            outline.addCircle(x[i], y[i], r[i], Path.Direction.CCW);
            if (i + 1 < count) {
                double length = Math.hypot(x[i + 1] - x[i], y[i + 1] - y[i]);
                if (length > 0) {
                    float nx = (float) (-(y[i + 1] - y[i]) / length), ny = (float) ((x[i + 1] - x[i]) / length);
                    outline.moveTo(x[i] + nx * r[i], y[i] + ny * r[i]);
                    outline.lineTo(x[i + 1] + nx * r[i + 1], y[i + 1] + ny * r[i + 1]);
                    outline.lineTo(x[i + 1] - nx * r[i + 1], y[i + 1] - ny * r[i + 1]);
                    outline.lineTo(x[i] - nx * r[i], y[i] - ny * r[i]);
                    outline.close();
                }
            }
        }
    }

    /**
     * The outline of every path added; with {@code reset} the next paths start a new outline.
     */
    public Boundary getBoundary(boolean reset) {
        Boundary boundary = new Boundary(new Path(outline));
        if (reset) {
            outline = new Path();
        }
        return boundary;
    }
}
