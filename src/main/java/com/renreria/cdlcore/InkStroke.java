/*
 * Holds one stroke's points as a heap float array, together with size (total floats) and stride
 * (floats per point), plus style values: width, color, tool, pen, blend mode and the drawn
 * interval startT..endT. The outline path, the overall bounds and the per-segment bounds are
 * derived from the current points by calculateBezierPath and calculateBounds, so those must run
 * again after the points, size, stride or width change. The Path, bounds and segment buffer are
 * transient; after deserialization the constructor does not run, so bounds stays null until
 * calculateBounds creates it.
 */
package com.renreria.cdlcore;

import android.graphics.Path;
import android.graphics.RectF;

import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.ink.manipulation.Intersectable;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathChunk;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.utils.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Basic unit of an {@link InkDocument} implementation.
 */
public class InkStroke extends InkNode implements Intersectable {
    private transient Path bezierPath;
    /**
     * Each point takes stride consecutive floats, so size / stride is the point count; for
     * example, size 12 with stride 3 is four points.
     */
    private float[] pts;
    private int size;
    private int stride;
    private transient FloatBuffer segmentsBounds;
    private float width;
    private transient RectF bounds;
    private int color;
    private ToolType toolType;
    private PenId penId;
    private BlendMode blendMode;
    /**
     * The defaults 0 and 1 cover the whole path; both values go to the boundary builder together
     * with the points.
     */
    private float startT, endT;
    private RawPoint[] rawPoints;

    public InkStroke() {
        startT = 0;
        endT = 1;
        bounds = new RectF();
        toolType = ToolType.UNKNOWN;
        blendMode = BlendMode.BLENDMODE_NORMAL;
    }

    /**
     * Set the stroke points, internally it is saved as a Java native float array.
     *
     * @param pathChunk A PathChunk instance. From this object we will obtain the points buffer, the buffer size and the stride.
     */
    public void setPath(PathChunk pathChunk) {
        // The chunk's buffer is copied into a new array, so later changes to the chunk do not
        // reach the stroke; rewind makes the copy start at index 0 whatever the buffer's position
        // was.
        stride = pathChunk.stride();
        size = pathChunk.totalPointsSize();
        pts = new float[size];
        ((Buffer) pathChunk.points()).rewind();
        pathChunk.points().get(pts);
    }

    public PenId getPenId() {
        return penId;
    }

    public void setPenId(PenId penId) {
        this.penId = penId;
    }

    public ToolType getToolType() {
        return toolType;
    }

    public void setToolType(ToolType toolType) {
        this.toolType = toolType;
    }

    public BlendMode getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(BlendMode value) {
        this.blendMode = value;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public FloatBuffer getPoints() {
        // Wraps the live array without copying it, so writes through the returned buffer change
        // the stroke; each call returns a new buffer.
        FloatBuffer result = FloatBuffer.wrap(pts);
        ((Buffer) result).rewind();
        return result;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public int getStride() {
        return stride;
    }

    @Override
    public FloatBuffer getSegmentsBounds() {
        // Null until calculateBounds runs; after that it holds four floats per segment: left, top,
        // width, height.
        return segmentsBounds;
    }

    @Override
    public RectF getBounds() {
        // An all-zero rect until calculateBounds runs; the same object is returned and is later
        // refilled in place.
        return bounds;
    }

    @Override
    public float getWidth() {
        return width;
    }

    public void setWidth(float value) {
        width = value;
    }

    @Override
    public float getStartValue() {
        return startT;
    }

    @Override
    public float getEndValue() {
        return endT;
    }

    public void setInterval(float startValue, float endValue) {
        startT = startValue;
        endT = endValue;
    }

    public RawPoint[] getRawPoints() {
        return rawPoints;
    }

    public void setRawPoints(RawPoint[] rawPoints) {
        this.rawPoints = rawPoints;
    }

    public Path getBezierPath() {
        return bezierPath;
    }

    public void setBezierPath(Path path) {
        this.bezierPath = path;
    }

    public void setPoints(FloatBuffer newPoints) {
        // The array length comes from the buffer's capacity, and size and stride are not changed
        // here, so callers set them separately.
        pts = new float[newPoints.capacity()];
        ((Buffer) newPoints).rewind();
        newPoints.get(pts);
    }

    public void setStride(int stride) {
        this.stride = stride;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Passes the points, size, stride, width and interval to the builder and stores the resulting
     * outline as a Path.
     */
    public void calculateBezierPath(BoundaryBuilder boundaryBuilder) {
        boundaryBuilder.addPath(getPoints(), size, stride, width, startT, endT);
        bezierPath = boundaryBuilder.getBoundary(true).createPath();
    }

    public void calculateBounds() {
        final RectF segmentBounds = new RectF();
        if (bounds == null) {
            bounds = new RectF();
        }
        // Cleared first so bounds covers only the segments measured in this call.
        Utils.invalidateRectF(bounds);
        // Four floats per segment, sized with the same segment count the loop uses.
        FloatBuffer segBounds = Utils.createNativeFloatBuffer(PathBuilder.calculateSegmentsCount(size, stride) * 4);
        ((Buffer) segBounds).position(0);
        for (int i = 0; i < PathBuilder.calculateSegmentsCount(size, stride); i++) {
            // Writes segment i's box into the reused segmentBounds; it is copied out at once, so
            // reusing it across iterations is harmless.
            PathBuilder.calculateSegmentBounds(getPoints(), getStride(), getWidth(), i, 0f, segmentBounds);
            segBounds.put(segmentBounds.left);
            segBounds.put(segmentBounds.top);
            segBounds.put(segmentBounds.width());
            segBounds.put(segmentBounds.height());
            // The overall bounds grow to enclose every segment box.
            Utils.uniteWith(bounds, segmentBounds);
        }
        // Stored only after the loop finishes.
        segmentsBounds = segBounds;
    }

    /*
     * Replaces the points with @param size floats copied from the buffer,
     * starting at @param offset.
     */
    public void copyPoints(FloatBuffer buffer, int offset, int size) {
        // size becomes the copied float count; for example, offset 6 and size 9 take source floats
        // 6 to 14, and stride is left unchanged.
        this.size = size;
        int lengthInFloats = size;

        // Byte length is floats * 32 / 8, that is 4 bytes per float.
        FloatBuffer tmpBuff = ByteBuffer.allocateDirect((lengthInFloats * Float.SIZE) / Byte.SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        Utils.copyFloatBuffer(buffer, tmpBuff, offset, 0, size);

        this.pts = new float[lengthInFloats];
        ((Buffer) tmpBuff).rewind(); // Go to the beginning
        tmpBuff.get(this.pts);
    }

}
