package com.renreria.inkcanvas.gestures.detectors;

import android.view.MotionEvent;

/**
 * Helpers shared by the gesture detectors.
 */
public class GestureDetectorUtils
{
    /**
     * Checks if the pointer is present in the event
     *
     * @param motionEvent the MotionEvent object containing the detail
     * @param pointerId   the id of the pointer
     * @return true if the event holds the pointer
     */
    public static boolean checkPointer(MotionEvent motionEvent, int pointerId)
    {
        // findPointerIndex gives -1 for an id not in the event, so any index from zero up means
        // present.
        return motionEvent.findPointerIndex(pointerId) >= 0;
    }
}
