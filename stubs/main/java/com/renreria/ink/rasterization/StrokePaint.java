/*
 * Stand-in for the ink engine's StrokePaint (com.renreria.ink.rasterization), not the real ink engine. Only the
 * members the SDK calls.
 */
package com.renreria.ink.rasterization;

public class StrokePaint {

    private SolidColorBrush strokeBrush;
    private int color;
    private float width;

    public void setStrokeBrush(SolidColorBrush strokeBrush) {
        this.strokeBrush = strokeBrush;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    /**
     * NaN takes each point's width from the path.
     */
    public void setWidth(float width) {
        this.width = width;
    }

    public void copy(StrokePaint other) {
        strokeBrush = other.strokeBrush;
        color = other.color;
        width = other.width;
    }

    public boolean shouldDrawWithVariableWidth() {
        return Float.isNaN(width);
    }

    /**
     * The stand-in's only brush is a solid color, so the alpha never comes from the path.
     */
    public boolean shouldDrawWithVariableAlpha() {
        return false;
    }
}
