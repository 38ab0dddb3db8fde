package com.renreria.inkcanvas.gestures.detectors;

import android.view.MotionEvent;
import android.view.View;

/**
 * A detector of one kind of gesture in the touch input.
 */
public interface GestureDetector
{
    /**
     * @param view        the view on which the motion occurs
     * @param motionEvent the MotionEvent object containing the detail
     * @return true if the event was taken by the gesture
     */
    boolean detectTouchInput(View view, MotionEvent motionEvent);

    /**
     * Asked before the gesture starts; the gesture starts only when this returns true.
     */
    boolean onGestureStarting();

    /**
     * Called only after onGestureStarting returned true.
     */
    void onGestureStarted();

    /**
     * Called for each motion event of a running gesture.
     */
    void onGestureEvent(MotionEvent motionEvent);

    /**
     * Called once the gesture is over; undoes what onGestureStarted set up.
     */
    void onGestureEnded();
}
