package com.renreria.inkcanvas.gestures.detectors;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base abstract class for detecting gestures performed by two fingers
 *
 */
public abstract class TwoFingerGestureDetector implements GestureDetector
{
    /**
     * the first pointer down x position
     */
    protected float initFX;
    /**
     * the first pointer down y position
     */
    protected float initFY;
    /**
     * the second pointer down x position
     */
    protected float initSX;
    /**
     * the second pointer down y position
     */
    protected float initSY;
    /**
     * initial focus point x position
     */
    protected float initialFocusPtX;
    /**
     * initial focus point y position
     */
    protected float initialFocusPtY;
    /**
     * previous focus point x position
     */
    protected float prevFocusPtX;
    /**
     * previous focus point y position
     */
    protected float prevFocusPtY;
    /**
     * start focus point x position
     */
    protected float startFocusPtX;
    /**
     * start focus point y position
     */
    protected float startFocusPtY;

    /**
     * The first pointer x position
     */
    protected float fX;
    /**
     * The first pointer y position
     */
    protected float fY;
    /**
     * The second pointer x position
     */
    protected float sX;
    /**
     * The second pointer y position
     */
    protected float sY;
    /**
     * The width of the canvas
     */
    protected float canvasWidth;
    /**
     * The height of the canvas
     */
    protected float canvasHeight;

    /**
     * The start x position of the first pointer
     */
    protected float startFX;
    /**
     * The start y position of the first pointer
     */
    protected float startFY;
    /**
     * The start x position of the second pointer
     */
    protected float startSX;
    /**
     * The start y position of the second pointer
     */
    protected float startSY;

    /**
     * previous x position of the first pointer
     */
    protected float prevFX;
    /**
     * previous y position of the first pointer
     */
    protected float prevFY;
    /**
     * previous x position of the second pointer
     */
    protected float prevSX;
    /**
     * previous y position of the second pointer
     */
    protected float prevSY;

    /**
     * indicates whatever the gesture is in progress
     */
    protected boolean bInProgress;
    /**
     * indicates whatever the gesture is being started
     */
    protected boolean bIsStarting;
    /**
     * id of the first pressed pointer
     */
    protected int fPointerId;
    /**
     * id of the second pressed pointer
     */
    protected int sPointerId;
    /**
     * distance between the fingers
     */
    protected double distance;
    /**
     * start distance between fingers
     */
    protected double startDistance;
    /**
     * previous distance between fingers
     */
    protected double prevDistance;
    /**
     * initial distance between fingers
     */
    protected double initialDistance;
    /**
     * minimum scale factor
     */
    protected double minScaleFactor;
    /**
     * maximum scale factor
     */
    protected double maxScaleFactor;

    /**
     * Approximated distance between fingers when the pointer up event occurs
     */
    protected double ptrUpDistance;
    /**
     * Approximated x position of the focus point when the pointer up event occurs
     */
    protected float ptrUpMidX;
    /**
     * Approximated y position of the focus point when the pointer up event occurs
     */
    protected float ptrUpMidY;

    /**
     * Created and reset in the constructor but not read in this class.
     */
    private Matrix matrix;

    /**
     * Instantiates a new detector for the canvas specified by its dimensions
     *
     * @param canvasWidth  the width of the view on which the gesture occurs
     * @param canvasHeight the height of the view on which the gesture occurs
     */
    public TwoFingerGestureDetector(float canvasWidth, float canvasHeight)
    {
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        // -1 marks no pointer assigned; the event handlers test for >= 0.
        this.fPointerId = MotionEvent.INVALID_POINTER_ID;
        this.sPointerId = MotionEvent.INVALID_POINTER_ID;
        this.bInProgress = false;
        this.bIsStarting = false;

        this.matrix = new Matrix();
        matrix.reset();
    }

    /**
     * Returns x position of the leftmost finger
     *
     * @return left position
     */
    public float getLeft()
    {
        return Math.min(fX, sX);
    }

    /**
     * Returns y position of the topmost finger
     *
     * @return top position
     */
    public float getTop()
    {
        return Math.min(fY, sY);
    }

    /**
     * Returns x position of the rightmost finger
     *
     * @return right position
     */
    public float getRight()
    {
        return Math.max(fX, sX);
    }

    /**
     * Returns y position of the bottommost finger
     *
     * @return bottom position
     */
    public float getBottom()
    {
        return Math.max(fY, sY);
    }

    /**
     * Helper method returning lesser of the two arguments
     * @param a
     * @param b
     * @return The argument of minimum value
     */
    public float getLeft(float a, float b)
    {
        return Math.min(a, b);
    }

    /**
     * Helper method returning lesser of the two arguments
     * @param a
     * @param b
     * @return The argument of minimum value
     */
    public float getTop(float a, float b)
    {
        return Math.min(a, b);
    }

    /**
     * Helper method returning greater of the two arguments
     * @param a
     * @param b
     * @return The argument of maximum value
     */
    public float getRight(float a, float b)
    {
        return Math.max(a, b);
    }

    /**
     * Helper method returning greater of the two arguments
     * @param a
     * @param b
     * @return The argument of maximum value
     */
    public float getBottom(float a, float b)
    {
        return Math.max(a, b);
    }

    /**
     * Returns start x focus point position
     *
     * @return start x focus point position
     */
    public float getStartFocusPtX()
    {
        // Midpoint of the start positions; min plus half the span equals (a+b)/2.
        return getLeft(startFX, startSX) +
                (getRight(startFX, startSX) - getLeft(startFX, startSX)) / 2;
    }

    /**
     * Returns start y focus point position
     *
     * @return start y focus point position
     */
    public float getStartFocusPtY()
    {
        return getTop(startFY, startSY) +
                (getBottom(startFY, startSY) - getTop(startFY, startSY)) / 2;
    }

    /**
     * Returns x focus point position, computed from the start positions of the fingers
     *
     * @return x focus point position
     */
    public float getFocusPtX()
    {
        // Same as getStartFocusPtX: uses start positions, not current ones.
        return getLeft(startFX, startSX) +
                (getRight(startFX, startSX) - getLeft(startFX, startSX)) / 2;
    }

    /**
     * Returns y focus point position, computed from the start positions of the fingers
     *
     * @return y focus point position
     */
    public float getFocusPtY()
    {
        return getTop(startFY, startSY) +
                (getBottom(startFY, startSY) - getTop(startFY, startSY)) / 2;
    }

    /**
     * Checks if the gesture is in progress
     *
     * @return true if the gesture is in progress, otherwise returns false
     */
    public boolean isInProgress()
    {
        return bInProgress;
    }

    /**
     * Marks the gesture as being in progress
     */
    protected void onPerforming()
    {
        bInProgress = true;
    }

    /**
     * Snapshot taken after each delivered event, so subclasses compare current values with the
     * previous event.
     */
    private void savePoint()
    {
        prevFocusPtX = calcMidX();
        prevFocusPtY = calcMidY();
        prevDistance = calcDistance();

        prevFX = fX;
        prevFY = fY;
        prevSX = sX;
        prevSY = sY;
    }

    /**
     * Tries to start the gesture if it isn't running
     */
    public void tryStartGesture()
    {

        // A running gesture keeps its start values; a second call does nothing.
        if (!bInProgress)
        {
            if (onGestureStarting())
            {
                // Start values are captured only when onGestureStarting accepts.
                startDistance = calcDistance();

                startFocusPtX = calcMidX();
                startFocusPtY = calcMidY();

                // prev equals current here, so the first move gives deltas from the start.
                savePoint();

                startFX = fX;
                startFY = fY;
                startSX = sX;
                startSY = sY;

            // Called before bInProgress is set, so the callback sees the gesture as not yet
            // running.
            onGestureStarted();
            bInProgress = true;
            }
        }
    }

    /**
     * The method is handling the touch input and processes the data for the two finger gesture
     *
     * @param view        the view on which the motion accrues
     * @param motionEvent the MotionEvent object containing the detail
     * @return if the two finger gesture is detected
     */
    @Override
    public boolean detectTouchInput(View view, MotionEvent motionEvent)
    {

        // Stylus events are never handled; only finger input forms the gesture.
        if(motionEvent.getToolType(motionEvent.getActionIndex()) == MotionEvent.TOOL_TYPE_STYLUS)
        {
            return false;
        }

        int action = motionEvent.getAction();
        int pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
        float x = motionEvent.getX(motionEvent.getActionIndex());
        float y = motionEvent.getY(motionEvent.getActionIndex());

        switch (action & MotionEvent.ACTION_MASK)
        {
            // A new touch sequence; clears the second pointer from any earlier sequence.
            case MotionEvent.ACTION_DOWN:
                fX = x;
                fY = y;
                fPointerId = pointerId;
                sPointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:

                // A second finger counts only when the first is still present.
                if (fPointerId >= 0 && GestureDetectorUtils.checkPointer(motionEvent, fPointerId))
                {
                    // A third finger cancels the gesture and the event is consumed.
                    if (sPointerId >= 0) // already found both pointers
                    {
                        bInProgress = false;
                        onGestureEnded();
                        return true;
                    }

                    sPointerId = pointerId;

                    // Fails if either pointer is missing from the event; the gesture is then
                    // cancelled.
                    if(!update(motionEvent))
                    {
                        bInProgress = false;
                        onGestureEnded();
                        return true;
                    }

                    // Initial values are refreshed on every valid second-finger down, even if a
                    // gesture was already running.
                    initialDistance = calcDistance();
                    initialFocusPtX = calcMidX();
                    initialFocusPtY = calcMidY();

                    initFX = fX;
                    initFY = fY;
                    initSX = sX;
                    initSY = sY;

                    tryStartGesture();

                    // True only if a subclass accepted the start in onGestureStarting.
                    return bInProgress;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Both pointers must be assigned and present, otherwise update would read index
                // -1.
                if (fPointerId >= 0 && sPointerId >= 0 && GestureDetectorUtils.checkPointer(motionEvent, fPointerId) && GestureDetectorUtils.checkPointer(motionEvent, sPointerId))
                {
                    update(motionEvent);

                    if (bInProgress)
                    {
                        onGestureEvent(motionEvent);

                        // Saved after the callback so the subclass compares new against previous
                        // positions.
                        savePoint();
                    }

                    // A move with both fingers but no running gesture is not consumed.
                    return bInProgress;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either tracked finger ends the gesture; the finger left becomes the first,
                // and a restart needs a new second-finger down.
                if (fPointerId == pointerId || sPointerId == pointerId)
                {
                    if (fPointerId == pointerId)
                    {
                        fPointerId = sPointerId;
                        sPointerId = MotionEvent.INVALID_POINTER_ID;
                    } else
                    {
                        sPointerId = MotionEvent.INVALID_POINTER_ID;
                    }

                    bInProgress = false;
                    onGestureEnded();
                    return true;
                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Clears both ids so stale pointers are never matched in the next sequence.
                fPointerId = MotionEvent.INVALID_POINTER_ID;
                sPointerId = MotionEvent.INVALID_POINTER_ID;

                if (bInProgress)
                {
                    bInProgress = false;
                    onGestureEnded();
                    return true;
                }

                break;
        }
        return false;
    }

    /**
     * Refreshes both finger positions by id; returns false and leaves them unchanged if either is
     * missing.
     */
    private boolean update(MotionEvent motionEvent)
    {
        if (fPointerId >= 0 && sPointerId >= 0 && GestureDetectorUtils.checkPointer(motionEvent, fPointerId) && GestureDetectorUtils.checkPointer(motionEvent, sPointerId))
        {
            int idx1 = motionEvent.findPointerIndex(fPointerId);
            int idx2 = motionEvent.findPointerIndex(sPointerId);

            fX = motionEvent.getX(idx1);
            fY = motionEvent.getY(idx1);
            sX = motionEvent.getX(idx2);
            sY = motionEvent.getY(idx2);

            return true;
        }

        return false;
    }

    /**
     * Calculates distance between fingers
     *
     * @return distance between fingers
     */
    protected double calcDistance()
    {
        // Euclidean distance; example: fingers at (0,0) and (30,40) give 50.
        return Math.sqrt((sX - fX) * (sX - fX) + (sY - fY) * (sY - fY));
    }

    /**
     * The method returns the x position of the focus point between fingers
     *
     * @return the x position of the focus point between fingers
     */
    protected float calcMidX()
    {
        // Example: fingers at x=100 and x=300 give 200.
        return (sX + fX) / 2;
    }


    /**
     * The method returns the y position of the focus point between fingers
     *
     * @return the y position of the focus point between fingers
     */
    protected float calcMidY()
    {
        return (sY + fY) / 2;
    }

    /**
     * returns the x coordinate of the focus point translation from the start of the gesture
     * @return The x coordinate of the focus point translation from the start of the gesture
     */
    public float getFocusTx()
    {
        // Start minus current, so moving the fingers right by 50 gives -50.
        return startFocusPtX - calcMidX();
    }

    /**
     * returns the y coordinate of the focus point translation from the start of the gesture
     * @return The y coordinate of the focus point translation from the start of the gesture
     */
    public float getFocusTy()
    {
        return startFocusPtY - calcMidY();
    }
}
