package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.PathPointPhase;

/**
 * Pen data in real-time mode.
 */
public interface SmartPadRealTimeCallback extends SmartPadCallback {
    /**
     * A pen point; timestamp is the time of the point in ms.
     */
    void onPathPoint(int x, int y, int pressure, PathPointPhase phase, long timestamp);

    /**
     * The pen is near the pad but up; reported only while hover is enabled.
     */
    void onHover(int x, int y);

    /**
     * Carries no data, unlike onPathPoint and onHover, which report coordinates.
     */
    void onNewLayerCreated();
}
