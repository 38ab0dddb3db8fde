package com.renreria.cdlcore;

/**
 * The pen tool a stroke was written with. UNKNOWN is a stroke whose tool is not known; it never builds a path.
 */
public enum ToolType {
    /**
     * ToolFactory throws for this value, so it never gets a tool.
     */
    UNKNOWN,
    BALL_PEN,
    GEL_PEN
}
