/*
 * Stand-in for the ink engine's Intersector (com.renreria.ink.manipulation), not the real ink engine: it finds which
 * points of a stroke a target path (with its width) covers, and which segments it cuts between two uncovered points,
 * and returns the stroke as intervals inside and outside the target. Only the members the SDK calls.
 */
package com.renreria.ink.manipulation;

import android.graphics.RectF;

import com.renreria.ink.path.PathUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Intersector<T extends Intersectable> {

    /**
     * Part of a stroke: fromIndex and toIndex are the float indices of its first and last point; fromValue and toValue
     * the part of the first and last segment it keeps.
     */
    public static class Interval {
        public boolean inside;
        public int fromIndex;
        public int toIndex;
        public float fromValue;
        public float toValue;
    }

    public static class IntervalIterator {
        private final Iterator<Interval> iterator;

        IntervalIterator(Iterator<Interval> iterator) {
            this.iterator = iterator;
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public Interval next() {
            return iterator.next();
        }
    }

    public static class IntersectionResult {
        private final List<Interval> intervals;

        IntersectionResult(List<Interval> intervals) {
            this.intervals = intervals;
        }

        public int getCount() {
            return intervals.size();
        }

        public IntervalIterator getIterator() {
            return new IntervalIterator(intervals.iterator());
        }
    }

    private float[] targetX = new float[0], targetY = new float[0];
    private float targetRadius;
    private final RectF targetBounds = new RectF();

    public void setTargetAsStroke(FloatBuffer points, int position, int size, int stride, float width) {
        int count = size / stride;
        targetX = new float[count];
        targetY = new float[count];
        targetRadius = 0f;
        for (int i = 0; i < count; i++) {
            targetX[i] = points.get(position + i * stride);
            targetY[i] = points.get(position + i * stride + 1);
            targetRadius = Math.max(targetRadius, PathUtils.widthAt(points, stride, width, position / stride + i) / 2);
        }
        targetBounds.setEmpty();
        for (int i = 0; i < count; i++) {
            RectF around = new RectF(targetX[i] - targetRadius, targetY[i] - targetRadius, targetX[i] + targetRadius, targetY[i] + targetRadius);
            if (i == 0) {
                targetBounds.set(around);
            } else {
                targetBounds.union(around);
            }
        }
    }

    public IntersectionResult intersectWithTarget(T stroke) {
        FloatBuffer points = stroke.getPoints();
        int stride = stroke.getStride();
        int count = stroke.getSize() / stride;
        List<Interval> intervals = new ArrayList<>();
        if (count == 0) {
            return new IntersectionResult(intervals);
        }
        boolean[] inside = new boolean[count];
        boolean[] cut = new boolean[count];
        if (targetX.length > 0 && RectF.intersects(stroke.getBounds(), targetBounds)) {
            for (int i = 0; i < count; i++) {
                float reach = targetRadius + PathUtils.widthAt(points, stride, stroke.getWidth(), i) / 2;
                inside[i] = distanceToTarget(points.get(i * stride), points.get(i * stride + 1)) <= reach;
            }
            for (int i = 0; i + 1 < count; i++) {
                float reach = targetRadius + Math.max(PathUtils.widthAt(points, stride, stroke.getWidth(), i),
                        PathUtils.widthAt(points, stride, stroke.getWidth(), i + 1)) / 2;
                cut[i] = !inside[i] && !inside[i + 1] && segmentToTarget(points.get(i * stride), points.get(i * stride + 1),
                        points.get((i + 1) * stride), points.get((i + 1) * stride + 1)) <= reach;
            }
        }
        int start = 0;
        for (int i = 0; i < count; i++) {
            boolean last = i == count - 1;
            if (last || inside[i] != inside[i + 1] || cut[i]) {
                intervals.add(interval(stroke, inside[i], start, i, count, stride));
                if (!last && cut[i]) {
                    intervals.add(interval(stroke, true, i, i + 1, count, stride));
                }
                start = i + 1;
            }
        }
        return new IntersectionResult(intervals);
    }

    private static Interval interval(Intersectable stroke, boolean inside, int from, int to, int count, int stride) {
        Interval interval = new Interval();
        interval.inside = inside;
        interval.fromIndex = from * stride;
        interval.toIndex = to * stride;
        interval.fromValue = from == 0 ? stroke.getStartValue() : 0f;
        interval.toValue = to == count - 1 ? stroke.getEndValue() : 1f;
        return interval;
    }

    private float distanceToTarget(float x, float y) {
        double best = Double.MAX_VALUE;
        for (int j = 0; j < targetX.length; j++) {
            int k = Math.min(j + 1, targetX.length - 1);
            best = Math.min(best, pointToSegment(x, y, targetX[j], targetY[j], targetX[k], targetY[k]));
        }
        return (float) best;
    }

    private float segmentToTarget(float ax, float ay, float bx, float by) {
        double best = Double.MAX_VALUE;
        for (int j = 0; j + 1 < targetX.length; j++) {
            float cx = targetX[j], cy = targetY[j], dx = targetX[j + 1], dy = targetY[j + 1];
            if (side(ax, ay, bx, by, cx, cy) * side(ax, ay, bx, by, dx, dy) < 0 && side(cx, cy, dx, dy, ax, ay) * side(cx, cy, dx, dy, bx, by) < 0) {
                return 0f;
            }
            best = Math.min(best, Math.min(pointToSegment(cx, cy, ax, ay, bx, by), pointToSegment(dx, dy, ax, ay, bx, by)));
        }
        // A single-point target, or the ends of the target against the segment.
        return (float) Math.min(best, Math.min(pointToSegment(targetX[0], targetY[0], ax, ay, bx, by),
                pointToSegment(targetX[targetX.length - 1], targetY[targetY.length - 1], ax, ay, bx, by)));
    }

    private static float side(float ax, float ay, float bx, float by, float px, float py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    private static double pointToSegment(float px, float py, float ax, float ay, float bx, float by) {
        float dx = bx - ax, dy = by - ay;
        float lengthSquared = dx * dx + dy * dy;
        float t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / lengthSquared));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }
}
