package com.renreria.cdl.callbacks;

import com.renreria.cdlcore.InkStroke;
import com.renreria.ink.path.PathChunk;

/**
 * Receives ink as it is drawn; each stroke is reported as a start, zero or more moves and an end.
 */
public interface LiveModeCallback {

    /**
     * Fired when a stroke starts
     *
     * @param chunk     PathChunk holding stroke points.
     */
    void onStrokeStart(PathChunk chunk);

    void onStrokeMove(PathChunk chunk);

    void onStrokeEnd(PathChunk chunk, InkStroke stroke);

    void onHover(int x, int y);

    void onNewLayerCreated();
}
