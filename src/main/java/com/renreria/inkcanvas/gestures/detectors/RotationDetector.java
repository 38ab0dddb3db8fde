package com.renreria.inkcanvas.gestures.detectors;

import android.view.MotionEvent;

/**
 * Base abstract class for detecting the rotation gesture
 *
 */
public abstract class RotationDetector extends TwoFingerGestureDetector
{
    /**
     * stores the angle
     */
    protected double angle = 0;

    /**
     * Instantiates a new detector for the canvas specified by its dimensions
     *
     * @param canvasWidth  the width of the view on which the gesture occurs
     * @param canvasHeight the height of the view on which the gesture occurs
     */
    public RotationDetector(float canvasWidth, float canvasHeight)
    {
        super(canvasWidth, canvasHeight);
    }

    /**
     * Called whenever a rotation is performed.
     * @param motionEvent the MotionEvent object containing the details
     */
    @Override
    public void onGestureEvent(MotionEvent motionEvent)
    {
        // Change in the finger-to-finger direction since the previous event, in radians; positive
        // in atan2's sense with y growing downward.
        angle = Math.atan2(fY-sY, fX-sX )-Math.atan2(prevFY-prevSY, prevFX-prevSX);

        // The centre passed on is the current focus, the midpoint of the fingers now.
        onRotating((float) Math.toDegrees(angle), calcMidX(), calcMidY());
    }

    /**
     * Rotation needs no setup when the two-finger gesture starts.
     */
    @Override
    public void onGestureStarted()
    {
        //not used
    }

    /**
     * Always accepts, so every detected two-finger press starts a rotation.
     */
    @Override
    public boolean onGestureStarting()
    {
        return true;
    }

    /**
     * This method is called on two finger rotation, specifies the rotation angle and rotation center
     *
     * @param angleDelta the rotation angle
     * @param centerX    the x coordinate of the rotation center
     * @param centerY    the y coordinate of the rotation center
     */
    public abstract void onRotating(float angleDelta, float centerX, float centerY);
}
