package com.renreria.inkcanvas.gestures.detectors;

import android.view.MotionEvent;

/**
 * Base abstract class for detecting the gesture where two fingers on display move together
 *
 */
public abstract class TranslationDetector extends TwoFingerGestureDetector
{
    /**
     * Deltas of the focus point for the current event, kept between calls.
     */
    private float tx = 0;
    private float ty = 0;

    /**
     * Instantiates a new detector for the canvas specified by its dimensions
     *
     * @param canvasWidth  the width of the view on which the gesture occurs
     * @param canvasHeight the height of the view on which the gesture occurs
     */
    public TranslationDetector(float canvasWidth, float canvasHeight)
    {
        super(canvasWidth, canvasHeight);
    }

    /**
     * The method is called whenever new MotionEvent occurs
     *
     * @param motionEvent the MotionEvent object containing the detail
     */
    @Override
    public void onGestureEvent(MotionEvent motionEvent)
    {
        // Movement of the midpoint since the previous event; savePoint updates prevFocusPt after
        // each call.
        tx = calcMidX() - prevFocusPtX;
        ty = calcMidY() - prevFocusPtY;
        onTranslating(tx, ty);
    }

    /**
     * No cleanup needed on end.
     */
    @Override
    public void onGestureEnded()
    {
        //not used
    }

    /**
     * No setup needed on start.
     */
    @Override
    public void onGestureStarted()
    {
        //not used
    }

    /**
     * Always accepts, so every two-finger press starts a translation.
     */
    @Override
    public boolean onGestureStarting()
    {
        return true;
    }

    /**
     * This method is called whenever the translation performed. specifies the delta position
     *
     * @param tx the delta of the x position of the focus point since the previous motion event
     * @param ty the delta of the y position of the focus point since the previous motion event
     */
    public abstract void onTranslating(float tx, float ty);
}
