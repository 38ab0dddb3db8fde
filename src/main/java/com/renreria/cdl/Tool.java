/*
 * Describes a drawing tool: its path builder, an optional smoothener, and the color, width and
 * blend mode copied onto each finished stroke.
 */
package com.renreria.cdl;

import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.smooth.MultiChannelSmoothener;

interface Tool {
    boolean hasVariableWidth();

    boolean hasSmoothener();

    MultiChannelSmoothener getSmoothener();

    boolean hasVariableAlpha();

    PathBuilder getPathBuilder();

    int getColor();

    BlendMode getBlendMode();

    float getWidth();
}
