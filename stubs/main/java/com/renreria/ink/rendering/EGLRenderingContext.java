/*
 * Stand-in for the ink engine's EGLRenderingContext (com.renreria.ink.rendering), not the real ink engine: the
 * stand-in renders into bitmaps, so there is no EGL context and the configuration holds nothing.
 */
package com.renreria.ink.rendering;

public class EGLRenderingContext {

    public static class EGLConfiguration {
    }
}
