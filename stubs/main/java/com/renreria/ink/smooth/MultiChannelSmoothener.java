/*
 * Stand-in for the ink engine's MultiChannelSmoothener (com.renreria.ink.smooth), not the real ink engine: a moving
 * average over the last points on each enabled channel (x and y are enabled from the start). Only the members the SDK
 * calls.
 */
package com.renreria.ink.smooth;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;

public class MultiChannelSmoothener {

    private static final int WINDOW = 4;

    public static class SmoothingResult {
        private final FloatBuffer smoothedPoints;
        private final int size;

        SmoothingResult(float[] points) {
            this.smoothedPoints = FloatBuffer.wrap(points);
            this.size = points.length;
        }

        public FloatBuffer getSmoothedPoints() {
            return smoothedPoints;
        }

        public int getSize() {
            return size;
        }
    }

    private final int channelCount;
    private final boolean[] enabled;
    private final ArrayDeque<float[]> history = new ArrayDeque<>();

    public MultiChannelSmoothener(int channelCount) {
        this.channelCount = channelCount;
        this.enabled = new boolean[channelCount];
        for (int i = 0; i < Math.min(2, channelCount); i++) {
            enabled[i] = true;
        }
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void enableChannel(int channelIndex) {
        enabled[channelIndex] = true;
    }

    public void disableChannel(int channelIndex) {
        enabled[channelIndex] = false;
    }

    public void reset() {
        history.clear();
    }

    /**
     * Each point becomes the average of itself and the points before it (up to the window) on the enabled channels.
     * With {@code finish} the path ends: the last input point is added as it is, so the smoothed path ends where the
     * input did, and the history is left as it was, so a finished tail can be smoothed again and again.
     */
    public SmoothingResult smooth(FloatBuffer points, int size, boolean finish) {
        ArrayDeque<float[]> window = finish ? new ArrayDeque<>(history) : history;
        int count = size / channelCount;
        float[] out = new float[(count + (finish && count > 0 ? 1 : 0)) * channelCount];
        for (int p = 0; p < count; p++) {
            float[] point = new float[channelCount];
            for (int c = 0; c < channelCount; c++) {
                point[c] = points.get(p * channelCount + c);
            }
            window.addLast(point);
            if (window.size() > WINDOW) {
                window.removeFirst();
            }
            for (int c = 0; c < channelCount; c++) {
                float value = point[c];
                if (enabled[c]) {
                    value = 0f;
                    for (float[] previous : window) {
                        value += previous[c];
                    }
                    value /= window.size();
                }
                out[p * channelCount + c] = value;
            }
        }
        if (finish && count > 0) {
            System.arraycopy(window.getLast(), 0, out, count * channelCount, channelCount);
        }
        return new SmoothingResult(out);
    }
}
