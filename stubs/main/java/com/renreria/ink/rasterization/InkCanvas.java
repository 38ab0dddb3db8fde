/*
 * Stand-in for the ink engine's InkCanvas (com.renreria.ink.rasterization), not the real ink engine: no OpenGL; the
 * layers are bitmaps (see Layer) and the view layer keeps the picture instead of showing it on the surface. Only the
 * members the SDK calls.
 */
package com.renreria.ink.rasterization;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;

import com.renreria.ink.rendering.EGLRenderingContext;

public class InkCanvas {

    private Layer target;
    private RectF targetArea;

    private InkCanvas() {
    }

    public static InkCanvas create(SurfaceTexture surface, EGLRenderingContext.EGLConfiguration configuration) {
        return new InkCanvas();
    }

    public Layer createViewLayer(int width, int height) {
        return new Layer(width, height);
    }

    public Layer createLayer(int width, int height) {
        return new Layer(width, height);
    }

    public void clearLayer(Layer layer, int color) {
        layer.fill(color, null);
    }

    public void setTarget(Layer layer) {
        setTarget(layer, null);
    }

    /**
     * Later clears and draws go to the layer, within the area when one is given.
     */
    public void setTarget(Layer layer, RectF area) {
        target = layer;
        targetArea = area == null ? null : new RectF(area);
    }

    public void clearColor() {
        clearColor(Color.TRANSPARENT);
    }

    public void clearColor(int color) {
        target.fill(color, targetArea);
    }

    public void drawLayer(Layer layer, BlendMode blendMode) {
        target.draw(layer, targetArea, blendMode);
    }

    /**
     * The real engine shows the view layer on the surface here; the stand-in keeps it in the view layer's bitmap.
     */
    public void invalidate() {
    }

    public void dispose() {
        target = null;
    }
}
