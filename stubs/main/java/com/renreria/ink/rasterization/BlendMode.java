/*
 * Stand-in for the ink engine's BlendMode (com.renreria.ink.rasterization), not the real ink engine. Only the
 * constants the SDK uses.
 */
package com.renreria.ink.rasterization;

public enum BlendMode {
    /** Draws over what is there. */
    BLENDMODE_NORMAL,
    /** Replaces what is there. */
    BLENDMODE_OVERWRITE
}
