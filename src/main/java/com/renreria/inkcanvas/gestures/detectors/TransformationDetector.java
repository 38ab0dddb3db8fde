package com.renreria.inkcanvas.gestures.detectors;

import android.view.MotionEvent;

/**
 * Base abstract class for detecting the two finger gesture that scales, translates and rotates at once
 *
 */
public abstract class TransformationDetector extends TwoFingerGestureDetector
{
    /**
     * Instantiates a new detector for the canvas specified by its dimensions
     *
     * @param canvasWidth  the width of the view on which the gesture occurs
     * @param canvasHeight the height of the view on which the gesture occurs
     */
    public TransformationDetector(float canvasWidth, float canvasHeight)
    {
        super(canvasWidth, canvasHeight);
    }

    /**
     * Reports the change since the previous event: the ratio of the distances between the fingers, the movement of
     * the focus point and the change of the fingers' direction in degrees, about the previous focus point. Scaling and
     * rotating about that point and then translating keeps the canvas under the fingers.
     *
     * @param motionEvent the MotionEvent object containing the detail
     */
    @Override
    public void onGestureEvent(MotionEvent motionEvent)
    {
        // Ratio of the finger distances: 150 px now over 100 px before gives 1.5, a zoom in by
        // half.
        double scaling = calcDistance() / prevDistance;
        float tx = calcMidX() - prevFocusPtX;
        float ty = calcMidY() - prevFocusPtY;
        // Angle of the line from the first to the second finger, now minus before, in degrees.
        double angle = Math.toDegrees(Math.atan2(sY - fY, sX - fX) - Math.atan2(prevSY - prevFY, prevSX - prevFX));
        // atan2 jumps at 180 degrees; the change is taken the short way round.
        if (angle > 180)
        {
            // From -170 to 170 degrees the raw change is 340; taking 360 off gives the true -20.
            angle -= 360;
        } else if (angle < -180)
        {
            angle += 360;
        }
        // The center is the previous focus point, the same point the translation is measured from.
        onTransforming(scaling, tx, ty, (float) angle, prevFocusPtX, prevFocusPtY);
    }

    /**
     * Transforming needs no setup when the two-finger gesture starts.
     */
    @Override
    public void onGestureStarted()
    {
        //not used
    }

    /**
     * Always accepts, so every two-finger press starts a transformation.
     */
    @Override
    public boolean onGestureStarting()
    {
        return true;
    }

    /**
     * This method is called whenever the fingers move during the gesture
     *
     * @param scaling      the scale factor since the previous motion event
     * @param translationX the delta of the x position of the focus point since the previous motion event
     * @param translationY the delta of the y position of the focus point since the previous motion event
     * @param rotation     the rotation in degrees since the previous motion event
     * @param centerX      the x coordinate of the scaling and rotation center
     * @param centerY      the y coordinate of the scaling and rotation center
     */
    public abstract void onTransforming(double scaling, float translationX, float translationY, float rotation, float centerX, float centerY);
}
