/*
 * Stand-in for the ink engine's Layer (com.renreria.ink.rasterization), not the real ink engine: a layer is an
 * android.graphics Bitmap instead of an OpenGL texture; layers are filled and blended pixel by pixel.
 */
package com.renreria.ink.rasterization;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Arrays;

public class Layer {

    final Bitmap bitmap;
    final Canvas canvas;

    Layer(int width, int height) {
        bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    /**
     * The pixels of the area (the whole layer when null) that lie on this layer.
     */
    private Rect pixelsOf(RectF area) {
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (area != null && !rect.intersect((int) Math.floor(area.left), (int) Math.floor(area.top),
                (int) Math.ceil(area.right), (int) Math.ceil(area.bottom))) {
            rect.setEmpty();
        }
        return rect;
    }

    /**
     * Fills the area (the whole layer when null) with the color, replacing what was there.
     */
    void fill(int color, RectF area) {
        Rect rect = pixelsOf(area);
        if (!rect.isEmpty()) {
            int[] pixels = new int[rect.width() * rect.height()];
            Arrays.fill(pixels, color);
            bitmap.setPixels(pixels, 0, rect.width(), rect.left, rect.top, rect.width(), rect.height());
        }
    }

    /**
     * Draws the other layer's pixels into the area (the whole layer when null): OVERWRITE replaces the pixels,
     * NORMAL lays the source over them by its alpha.
     */
    void draw(Layer source, RectF area, BlendMode blendMode) {
        Rect rect = pixelsOf(area);
        if (!rect.intersect(0, 0, source.bitmap.getWidth(), source.bitmap.getHeight())) {
            return;
        }
        int w = rect.width(), h = rect.height();
        int[] src = new int[w * h];
        source.bitmap.getPixels(src, 0, w, rect.left, rect.top, w, h);
        if (blendMode == BlendMode.BLENDMODE_NORMAL) {
            int[] dst = new int[w * h];
            bitmap.getPixels(dst, 0, w, rect.left, rect.top, w, h);
            for (int i = 0; i < src.length; i++) {
                src[i] = over(src[i], dst[i]);
            }
        }
        bitmap.setPixels(src, 0, w, rect.left, rect.top, w, h);
    }

    private static int over(int src, int dst) {
        int sa = Color.alpha(src), da = Color.alpha(dst) * (255 - sa) / 255, a = sa + da;
        if (sa == 255 || a == 0) {
            return sa == 255 ? src : dst;
        }
        return Color.argb(a, (Color.red(src) * sa + Color.red(dst) * da) / a,
                (Color.green(src) * sa + Color.green(dst) * da) / a, (Color.blue(src) * sa + Color.blue(dst) * da) / a);
    }
}
