/*
 * Drives the gesture detectors and DefaultGestureHandler with hand-built MotionEvents and checks
 * what they report. The static event helper builds each event with one pointer per x, y pair and a
 * clock that moves forward 16 ms per event; InkViewTest reuses it, so both classes share that
 * clock. TransformationDetector is checked through a subclass that records its callbacks as text.
 * The other detectors are checked through anonymous subclasses that collect results in lists, and
 * the handler through the matrix it builds. Long-press timing is driven by advancing the main
 * looper's clock.
 */
package com.renreria.inkcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.renreria.inkcanvas.gestures.DefaultGestureHandler;
import com.renreria.inkcanvas.gestures.detectors.LongPressGestureDetector;
import com.renreria.inkcanvas.gestures.detectors.SingleFingerTranslationDetector;
import com.renreria.inkcanvas.gestures.detectors.TransformationDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The rules of the gesture detectors and of the gesture handler's limits. */
@RunWith(RobolectricTestRunner.class)
public class GestureDetectorsTest {

    private static final int FINGER = MotionEvent.TOOL_TYPE_FINGER;
    /**
     * Event time in milliseconds; each call to event adds 16 to it, and it is never reset between
     * tests.
     */
    private static long time;

    /** A motion event with one pointer (ids 0, 1, ...) per x, y pair. */
    static MotionEvent event(int action, int toolType, float... xy) {
        // An odd number of coordinates drops the last value, because count is the integer half.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids equal array indexes, so a pointer's index and id agree in every event built
            // here.
            properties[i].id = i;
            properties[i].toolType = toolType;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1f;
        }
        // Each event is stamped 16 ms after the previous one, while down time is passed as 0 for
        // all of them.
        time += 16;
        return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static int pointer(int action, int index) {
        // Packs the pointer index into the action's index bits: pointer(ACTION_POINTER_DOWN, 1)
        // gives 5 | 1 << 8 = 0x105.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /**
     * Records each onTransforming call as "scaling tx ty rotation", with scaling to one decimal
     * and the rest rounded to whole numbers, and each end as "ended". A test can then compare the
     * whole call sequence with one list; the focus cx, cy is not recorded.
     */
    private static class RecordingDetector extends TransformationDetector {
        final List<String> calls = new ArrayList<>();

        RecordingDetector() {
            super(400, 400);
        }

        @Override
        public void onTransforming(double scaling, float tx, float ty, float rotation, float cx, float cy) {
            calls.add(String.format(Locale.ROOT, "%.1f %.0f %.0f %.0f", scaling, tx, ty, rotation));
        }

        @Override
        public void onGestureEnded() {
            calls.add("ended");
        }
    }

    @Test
    public void twoFingerGestureTakesFingersOnlyAndEndsOnAThirdFingerOrALift() {
        RecordingDetector detector = new RecordingDetector();
        // Stylus pointers are not taken: the detector refuses both the first and the second stylus
        // pointer.
        assertFalse(detector.detectTouchInput(null, event(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_STYLUS, 0, 0)));
        assertFalse(detector.detectTouchInput(null, event(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), MotionEvent.TOOL_TYPE_STYLUS, 0, 0, 100, 0)));

        // One finger alone is not a gesture, so its down returns false; the second finger starts
        // the gesture.
        assertFalse(detector.detectTouchInput(null, event(MotionEvent.ACTION_DOWN, FINGER, 0, 0)));
        assertTrue(detector.detectTouchInput(null, event(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), FINGER, 0, 0, 100, 0)));
        // The fingers go from (0,0),(100,0) to (0,0),(0,200). The distance grows from 100 to 200,
        // giving scaling 2.0. The focus moves from (50,0) to (0,100), giving tx -50 and ty 100.
        // The vector turns from +x to +y, giving rotation 90.
        assertTrue(detector.detectTouchInput(null, event(MotionEvent.ACTION_MOVE, FINGER, 0, 0, 0, 200)));
        // A third finger ends the gesture: the event is still taken, but no further transform is
        // reported and onGestureEnded follows.
        assertTrue(detector.detectTouchInput(null, event(pointer(MotionEvent.ACTION_POINTER_DOWN, 2), FINGER, 0, 0, 0, 200, 50, 50)));
        assertFalse(detector.isInProgress());
        assertEquals(List.of("2.0 -50 100 90", "ended"), detector.calls);

        detector.calls.clear();
        assertFalse(detector.detectTouchInput(null, event(MotionEvent.ACTION_DOWN, FINGER, 0, 0)));
        assertTrue(detector.detectTouchInput(null, event(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), FINGER, 0, 0, 100, 0)));
        // Lifting one of two fingers ends the gesture; the remaining finger's move is then refused
        // and reports nothing.
        assertTrue(detector.detectTouchInput(null, event(pointer(MotionEvent.ACTION_POINTER_UP, 0), FINGER, 0, 0, 100, 0)));
        assertFalse(detector.detectTouchInput(null, event(MotionEvent.ACTION_MOVE, FINGER, 100, 50)));
        assertEquals(List.of("ended"), detector.calls);
    }

    @Test
    public void twoFingerGestureEndsWhenTheTouchIsCancelled() {
        RecordingDetector detector = new RecordingDetector();
        detector.detectTouchInput(null, event(MotionEvent.ACTION_DOWN, FINGER, 0, 0));
        detector.detectTouchInput(null, event(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), FINGER, 0, 0, 100, 0));
        // A cancel with two fingers down ends the gesture with a single onGestureEnded.
        detector.detectTouchInput(null, event(MotionEvent.ACTION_CANCEL, FINGER, 0, 0, 100, 0));
        assertFalse(detector.isInProgress());
        assertEquals(List.of("ended"), detector.calls);
    }

    @Test
    public void singleFingerTranslationEndsWhenTheTouchIsCancelledAndTheNextTouchStartsAfresh() {
        List<String> deltas = new ArrayList<>();
        // Collects each translation as "tx,ty" and passes events straight to onTouch.
        SingleFingerTranslationDetector detector = new SingleFingerTranslationDetector(400, 400) {
            @Override
            public void onTranslating(float tx, float ty) {
                deltas.add(tx + "," + ty);
            }

            @Override
            public boolean detectTouchInput(View view, MotionEvent motionEvent) {
                return onTouch(view, motionEvent);
            }
        };
        detector.detectTouchInput(null, event(MotionEvent.ACTION_DOWN, FINGER, 0, 0));
        detector.detectTouchInput(null, event(MotionEvent.ACTION_MOVE, FINGER, 10, 0));
        detector.detectTouchInput(null, event(MotionEvent.ACTION_CANCEL, FINGER, 10, 0));
        // After the cancel, the new down at (100,100) becomes the reference, so the move to
        // (110,100) reports (10, 0). Measured from the cancelled touch's last point it would be
        // (100, 100).
        detector.detectTouchInput(null, event(MotionEvent.ACTION_DOWN, FINGER, 100, 100));
        detector.detectTouchInput(null, event(MotionEvent.ACTION_MOVE, FINGER, 110, 100));
        assertEquals(List.of("10.0,0.0", "10.0,0.0"), deltas);
    }

    @Test
    public void handlerStopsScalingAtItsLimitsAndDropsTranslationPastThem() {
        DefaultGestureHandler handler = new DefaultGestureHandler(new View(RuntimeEnvironment.getApplication()));
        // Scale is held to 0.5 to 3, and translation is enabled with limits 40, 40.
        handler.enableCanvasScaling(0.5f, 3f);
        handler.enableCanvasTranslation(40, 40);
        handler.processTouchInput(null, event(MotionEvent.ACTION_DOWN, FINGER, 100, 100));
        handler.processTouchInput(null, event(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), FINGER, 100, 100, 200, 100));
        // four times the distance about the focus (150, 100): held at three times
        handler.processTouchInput(null, event(MotionEvent.ACTION_MOVE, FINGER, -50, 100, 350, 100));
        // Two canvas points one unit apart along x; the distance between their images is the
        // applied scale.
        float[] pts = {150, 100, 151, 100};
        handler.getMatrix().mapPoints(pts);
        assertEquals(3f, pts[2] - pts[0], 0.001f);
        // a pan of 30 is taken, the next 30 would pass 40 and is dropped
        handler.processTouchInput(null, event(MotionEvent.ACTION_MOVE, FINGER, -20, 100, 380, 100));
        handler.processTouchInput(null, event(MotionEvent.ACTION_MOVE, FINGER, 10, 100, 410, 100));
        float[] focus = {150, 100};
        handler.getMatrix().mapPoints(focus);
        // Scaling was about (150,100), which maps to itself, so only the pan moves it: 150 + 30 =
        // 180.
        assertEquals(180f, focus[0], 0.01f);
        assertEquals(100f, focus[1], 0.01f);
    }

    @Test
    public void longPressIsConfirmedAfter700msInPlaceAndFailsWhenTheFingerMovesOrTheTouchIsCancelled() {
        List<String> results = new ArrayList<>();
        LongPressGestureDetector detector = new LongPressGestureDetector() {
            @Override
            public void onLongPressConfirmed(float x, float y) {
                results.add("confirmed " + x + "," + y);
            }

            @Override
            public void onLongPressFailed(float x, float y) {
                results.add("failed " + x + "," + y);
            }
        };
        detector.detectTouchInput(null, event(MotionEvent.ACTION_DOWN, FINGER, 100, 100));
        // A move of (6, 6), about 8.5 px from the down point, does not cancel the press.
        detector.detectTouchInput(null, event(MotionEvent.ACTION_MOVE, FINGER, 106, 106));
        // idleFor advances the main looper's clock and runs the tasks due by then. At 699 ms
        // nothing has fired; at 700 ms the press is confirmed at the down point, not the moved
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("confirmed 100.0,100.0"), results);

        results.clear();
        detector.detectTouchInput(null, event(MotionEvent.ACTION_DOWN, FINGER, 100, 100));
        // A move of (8, 7), about 10.6 px, fails the press with the moved point, and after 700 ms
        // that failure is the only entry.
        detector.detectTouchInput(null, event(MotionEvent.ACTION_MOVE, FINGER, 108, 107));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(List.of("failed 108.0,107.0"), results);

        results.clear();
        detector.detectTouchInput(null, event(MotionEvent.ACTION_DOWN, FINGER, 100, 100));
        // A cancel fails the press at the cancel's point, and no confirmation follows.
        detector.detectTouchInput(null, event(MotionEvent.ACTION_CANCEL, FINGER, 100, 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(List.of("failed 100.0,100.0"), results);
    }
}
