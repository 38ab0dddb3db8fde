/*
 * Stand-in for the ink engine's StrokeRenderer (com.renreria.ink.rasterization), not the real ink engine: the stroke
 * being drawn is filled as its outline (BoundaryBuilder) into a bitmap layer of its own, which is then blended into
 * other layers. Only the members the SDK calls.
 */
package com.renreria.ink.rasterization;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathChunk;
import com.renreria.ink.utils.Utils;

public class StrokeRenderer {

    private final BoundaryBuilder boundaryBuilder = new BoundaryBuilder();
    private final RectF updatedArea = new RectF();
    private final Layer strokeLayer;
    private StrokePaint strokePaint;
    private boolean strokeEnded = true;

    public StrokeRenderer(InkCanvas inkCanvas, StrokePaint strokePaint, int width, int height) {
        this.strokePaint = strokePaint;
        this.strokeLayer = inkCanvas.createLayer(width, height);
        Utils.invalidateRectF(updatedArea);
    }

    public void setStrokePaint(StrokePaint strokePaint) {
        this.strokePaint = strokePaint;
    }

    /**
     * The chunk holds the stroke's path so far, which replaces what the stroke layer held; the first chunk after an
     * ended stroke starts a new updated area.
     */
    public void drawPath(PathChunk pathChunk, boolean endStroke) {
        if (strokeEnded) {
            Utils.invalidateRectF(updatedArea);
        }
        strokeEnded = endStroke;
        strokeLayer.fill(Color.TRANSPARENT, null);
        fillPath(pathChunk);
    }

    /**
     * Preliminary points are drawn over the stroke until the next drawPath replaces them.
     */
    public void drawPrelimPoints(PathChunk pathChunk) {
        fillPath(pathChunk);
    }

    private void fillPath(PathChunk chunk) {
        if (chunk.points() == null || chunk.totalPointsSize() < chunk.stride()) {
            return;
        }
        float width = strokePaint.getWidth();
        boundaryBuilder.addPath(chunk.points(), chunk.totalPointsSize(), chunk.stride(), width, 0f, 1f);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(strokePaint.getColor());
        strokeLayer.canvas.drawPath(boundaryBuilder.getBoundary(true).createPath(), paint);

        RectF segmentBounds = new RectF();
        for (int i = 0; i < PathBuilder.calculateSegmentsCount(chunk.totalPointsSize(), chunk.stride()); i++) {
            PathBuilder.calculateSegmentBounds(chunk.points(), chunk.stride(), width, i, 1f, segmentBounds);
            Utils.uniteWith(updatedArea, segmentBounds);
        }
    }

    /**
     * The area the current stroke has drawn on so far.
     */
    public RectF getStrokeUpdatedArea() {
        return Float.isNaN(updatedArea.left) ? new RectF() : new RectF(updatedArea);
    }

    public void blendStrokeUpdatedArea(Layer layer, BlendMode blendMode) {
        layer.draw(strokeLayer, getStrokeUpdatedArea(), blendMode);
    }

    public void blendStroke(Layer layer, BlendMode blendMode) {
        layer.draw(strokeLayer, null, blendMode);
    }

    public void reset() {
        strokeLayer.fill(Color.TRANSPARENT, null);
        Utils.invalidateRectF(updatedArea);
        strokeEnded = true;
    }

    public void dispose() {
        strokeLayer.bitmap.recycle();
    }
}
