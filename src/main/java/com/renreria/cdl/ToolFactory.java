package com.renreria.cdl;

import com.renreria.cdlcore.ToolType;
import com.renreria.smartpad.enums.DeviceType;

/**
 * Creates the tool that builds the strokes of a tool type, for the pressure range of the device that sends the
 * points.
 */
class ToolFactory {
    private static final float MIN_PRESSURE = 0f;
    private static final float MAX_PRESSURE = 1023f;

    /**
     * Every pad type here reports its pressure in the same range.
     */
    static Tool createTool(ToolType toolType, DeviceType deviceType) {
        switch (toolType) {
            case BALL_PEN:
                return new BallPenTool(MIN_PRESSURE, MAX_PRESSURE);
            case GEL_PEN:
                return new GelPenTool(MIN_PRESSURE, MAX_PRESSURE);
            // UNKNOWN, and any type added later without a case, lands here and throws, so no tool
            // is ever made for a stroke of unknown tool.
            default:
                throw new IllegalArgumentException("No tool for " + toolType);
        }
    }
}
