package com.renreria.inkcanvas.gestures.detectors;

import android.view.MotionEvent;
import android.view.View;

/**
 * Class for detecting a single-finger translation
 *
 */
public abstract class SingleFingerTranslationDetector implements GestureDetector
{
    /**
     * flag if currently performing translation
     */
    protected boolean bInProgress;

    /**
     * flag if currently starting translation
     */
    protected boolean bIsStarting;

    /**
     * specifies whether stylus events are handled
     */
    protected boolean bStylusAllowed = true;

    /**
     * id of the pointer of the current event
     */
    protected int pointerId;

    /**
     * Position of the tracked pointer on the latest event.
     */
    private float x;
    private float y;
    /**
     * Position saved after the last delivered delta; differences against it give per-event
     * movement.
     */
    private float prevX;
    private float prevY;
    /**
     * id of the pointer which is being used to recognize translation
     */
    protected int translationPtrId;

    /**
     * Instantiates a new detector for a view specified by its dimensions
     *
     * @param canvasWidth  the width of the view on which the gesture occurs
     * @param canvasHeight the height of the view on which the gesture occurs
     */
    public SingleFingerTranslationDetector(float canvasWidth, float canvasHeight)
    {
        //ignoring arguments
    }

    /**
     * Called when actual motion event occurs.
     * @param ev the MotionEvent object containing details
     */
    @Override
    public void onGestureEvent(MotionEvent ev)
    {
        // Delta since the last saved point; savePoint runs after each delivery so deltas do not
        // accumulate.
        float tx = x - prevX;
        float ty = y - prevY;

        onTranslating(tx, ty);
    }

    /**
     * returns current movement's x coordinate
     * @return The x coordinate returned by MotionEvent.getX().
     */
    public float getX()
    {
        return x;
    }

    /**
     * returns current movement's y coordinate
     * @return The y coordinate returned by MotionEvent.getY().
     */
    public float getY()
    {
        return y;
    }

    /**
     * Try to start performing the gesture
     * @param ev the MotionEvent object containing details
     */
    public void tryStartGesture(MotionEvent ev)
    {
        // Only a single pointer may start translation; a start during an active gesture is
        // ignored.
        if(!bInProgress && ev.getPointerCount() == 1)
        {
            if(onGestureStarting())
            {
                // Ties the gesture to the pointer of the event that started it; later moves read
                // only this pointer.
                translationPtrId = pointerId;

                // Sets prev to the down position so the first move yields a delta from there.
                savePoint();

                onGestureStarted();

                // Set after onGestureStarted, so that callback still sees bInProgress as false.
                bInProgress = true;
            }
        }
    }

    /**
     * Copies the current position into the previous one.
     */
    private void savePoint()
    {
        prevX = x;
        prevY = y;
    }

    @Override
    public void onGestureStarted()
    {
        //not used
    }

    @Override
    public boolean onGestureStarting()
    {
        return true;
    }

    /**
     * Called whenever single finger translation event occurs
     *
     * @param tx The delta of the x position of the pointer since the last motion event.
     * @param ty The delta of the y position of the pointer since the last motion event.
     */
    public abstract void onTranslating(float tx, float ty);

    /**
     * Called when translation ends
     */
    @Override
    public void onGestureEnded()
    {
        //not used
    }

    /**
     * Handles the touch events and process the user input
     * @param view the view on which the motion accrues
     * @param motionEvent the MotionEvent object containing the detail
     * @return <tt>true</tt> if the event was consumed by the translation, otherwise <tt>false</tt>.
     */
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // With stylus disabled, stylus events are passed through without changing any state.
        if(!bStylusAllowed && motionEvent.getToolType(motionEvent.getActionIndex()) ==
                MotionEvent.TOOL_TYPE_STYLUS)
        {
            return false;
        }

        int action = motionEvent.getAction();
        // Overwritten for every event, so it refers to the action pointer, not the tracked one.
        pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());

        // Provisional; on ACTION_MOVE these are replaced by the tracked pointer's coordinates.
        x = motionEvent.getX(motionEvent.getActionIndex());
        y = motionEvent.getY(motionEvent.getActionIndex());

        switch(action & MotionEvent.ACTION_MASK)
        {
        case MotionEvent.ACTION_DOWN:
            if(!bInProgress)
            {
                // The pointer-count check in tryStartGesture keeps a multi-finger down from
                // starting.
                tryStartGesture(motionEvent);
            }

            break;

        // Extra fingers are ignored; translation continues with the original pointer.
        case MotionEvent.ACTION_POINTER_DOWN:
            break;

        case MotionEvent.ACTION_POINTER_UP:

             // Only lifting the tracked pointer ends the gesture; other fingers leaving are
             // ignored.
             if (bInProgress && (translationPtrId == pointerId))
            {
                bInProgress = false;
                onGestureEnded();
                return true;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            // Skips moves where the tracked pointer is absent, avoiding an index of -1 from
            // findPointerIndex.
            if (bInProgress && GestureDetectorUtils.checkPointer(motionEvent, translationPtrId))
            {
                int idx = motionEvent.findPointerIndex(translationPtrId);
                x = motionEvent.getX(idx);
                y = motionEvent.getY(idx);
                // The callback may call stop(); the checks after it avoid saving a point or
                // consuming for an ended gesture.
                if(bInProgress)
                {
                    onGestureEvent(motionEvent);
                    if(bInProgress)
                    {
                        savePoint();
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
                return true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // Cleared before the callback so onGestureEnded sees the gesture as not running.
            boolean wasInProgress = bInProgress;
            bInProgress = false;
            if(wasInProgress)
            {
                onGestureEnded();
                return true;
            }
            break;
        default:
            break;
        }

        return false;
    }

    /**
     * Stops the gesture if it is in progress
     */
    public void stop()
    {
        // Callback runs before the flag clears, unlike the ACTION_UP path.
        if(bInProgress)
        {
            onGestureEnded();
            bInProgress = false;
        }

    }

    /**
     * returns if some translation is currently being performed
     * @return True if translation is in progress
     */
    public boolean isInProgress()
    {
        return this.bInProgress;
    }
}
