package com.renreria.inkcanvas.gestures.detectors;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.renreria.ink.utils.Logger;
import com.renreria.ink.utils.Utils;

/**
 * The class detects a long press gesture (a user holds finger in one place for more than 700ms) and provides the location where
 * the gesture has been detected
 *
 */
public abstract class  LongPressGestureDetector implements GestureDetector
{
    /**
     * Logger instance for this detector.
     */
    private static final Logger logger = new Logger(LongPressGestureDetector.class);

    /**
     * Delay after ACTION_DOWN before the runnable decides between confirm and fail.
     */
    private static final long MIN_TIME = 700; // milliseconds
    /**
     * Movement radius, in view pixels, beyond which the press is treated as a drag and fails.
     */
    private static final double MAX_DISTANCE = 10;

    private long ts;
    private boolean bInProgress;
    private float x;
    private float y;
    private float lastX;
    private float lastY;
    /**
     * Handler bound to the looper of the thread that constructs the detector; the runnable runs
     * there.
     */
    private Handler handler = new Handler();
    private Runnable longPressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // A gesture ended by move, up or a second finger may still race the posted callback;
            // this guard drops it.
            if (!bInProgress) return;

            // lastX/lastY are reset to 0 on start, so 0 means no ACTION_MOVE arrived yet and the
            // press is confirmed at the down point.
            if (lastX > 0 && lastY > 0 && Utils.calcDistance(x, y, lastX, lastY) > MAX_DISTANCE)
            {
                // End before notifying so a listener that restarts the gesture is not cancelled
                // afterwards.
                onGestureEnded();
                onLongPressFailed(lastX, lastY);
            }
            else
            {
                onGestureEnded();
                onLongPressConfirmed(x, y);
            }
        }
    };

    /**
     * The method is called whenever new MotionEvent occurs
     *
     * @param view        the view on which the motion accrues
     * @param motionEvent the MotionEvent object containing the detail
     * @return always false, the event is never consumed
     */
    @Override
    public boolean detectTouchInput(View view, MotionEvent motionEvent)
    {
        // Any extra finger cancels a running press in the else branch below.
        if (motionEvent.getPointerCount() == 1) // we need just one finger
        {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                x = motionEvent.getX();
                y = motionEvent.getY();
                // Stored but never read in this class; the timeout comes from the handler delay
                // instead.
                ts = motionEvent.getEventTime();
                // Restarts the timer, so a second ACTION_DOWN replaces any pending callback.
                onGestureStarted();
            }
            else if (bInProgress && motionEvent.getAction() == MotionEvent.ACTION_MOVE)
            {
                lastX = motionEvent.getX();
                lastY = motionEvent.getY();

                // Example: down at (100,100), move to (108,107) is about 10.6 px and fails;
                // (106,106) is about 8.5 px and keeps waiting.
                if (Utils.calcDistance(x, y, lastX, lastY) > MAX_DISTANCE)
                {
                    onGestureEnded();
                    onLongPressFailed(lastX, lastY);
                }
            }
            else if (bInProgress && (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL))
            {
                onGestureEnded();
                // A lift or a cancel before the timeout fails at the point where the touch ended.
                onLongPressFailed(motionEvent.getX(), motionEvent.getY());
            }
        }
        else
        {
            if (bInProgress)
            {
                onGestureEnded();
                // Reports the down point because the second finger's coordinates say nothing about
                // this press.
                onLongPressFailed(x, y);
            }
        }

        // Never consumes, so other detectors still receive every event.
        return false;
    }

    /**
     * The method is called when gesture starts. Runs timer of 700 ms
     */
    @Override
    public void onGestureStarted()
    {
        // Clearing lastX/lastY marks that no move has been seen for this press.
        bInProgress = true;
        lastX = 0;
        lastY = 0;
        // Remove before posting so only one callback is ever pending.
        handler.removeCallbacks(longPressRunnable);
        handler.postDelayed(longPressRunnable, MIN_TIME);
    }

    /**
     * The method is called whenever gesture ends
     */
    @Override
    public void onGestureEnded()
    {
        bInProgress = false;
        // Safe to call when idle; removing an absent callback has no effect.
        handler.removeCallbacks(longPressRunnable);
    }

    /**
     * The method is called whenever gesture motion event occurs
     */
    @Override
    public void onGestureEvent(MotionEvent motionEvent)
    {
     // not used
    }

    /**
     * The method is called when gesture starts
     */
    @Override
    public boolean onGestureStarting()
    {
        return true;
    }

    /**
     * This method is called when the long press has been confirmed
     *
     * @param x X coordinate of gesture position
     * @param y Y coordinate of gesture position
     */
    public abstract void onLongPressConfirmed(float x, float y);

    /**
     * This method is called when the long press has failed
     *
     * @param x X coordinate of gesture position
     * @param y Y coordinate of gesture position
     */
    public abstract void onLongPressFailed(float x, float y);
}
