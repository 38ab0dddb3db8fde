/*
 * Runs InkView inside a Robolectric activity with an InkController and a DefaultGestureHandler,
 * sends it touch events through dispatchTouchEvent, and checks the strokes that the controller's
 * ink context keeps. Stylus events draw, or erase in erasing mode. Two fingers pan, zoom and
 * rotate the view through the handler's matrix, and stroke points are checked in canvas
 * coordinates through that matrix's inverse. An inking listener logs each stroke's start and end,
 * with the stroke count at the end.
 */
package com.renreria.inkcanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Compatibility;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.View;

import com.renreria.inkcanvas.control.InkController;
import com.renreria.inkcanvas.control.InkPathBuilder;
import com.renreria.inkcanvas.control.InkingListener;
import com.renreria.inkcanvas.gestures.DefaultGestureHandler;
import com.renreria.inkcanvas.views.InkView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** S8: InkView with its InkController draws with the pen, erases by intersection and pans, zooms and rotates. */
@RunWith(RobolectricTestRunner.class)
public class InkViewTest {

    private InkView inkView;
    private InkController controller;
    private DefaultGestureHandler gestures;
    private final List<String> heard = new ArrayList<>();
    private long time;

    @Before
    public void setUp() {
        // The view is attached to a started activity and bound to the controller. Its surface
        // callback is then called directly with a 400 x 400 size.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        inkView = new InkView(activity);
        activity.setContentView(inkView);
        controller = new InkController();
        controller.bind(inkView);
        controller.initialize(null);
        inkView.onSurfaceTextureAvailable(new SurfaceTexture(0), 400, 400);
        controller.getInkPathBilder().setInkingListener(new InkingListener() {
            @Override
            public void onInkingStarted() {
                heard.add("started");
            }

            @Override
            public void onInkingEnded() {
                // The count is read when inking ends, so "ended 1" shows the stroke is already
                // stored at that moment.
                heard.add("ended " + controller.getInkContext().getStrokesList().size());
            }
        });
        gestures = new DefaultGestureHandler(inkView);
        // The limits are wide enough for the last test: translation 1000, scale 0.5 to 4 and
        // rotation 180, so its doubling and quarter turn are not clipped.
        gestures.enableCanvasTranslation(1000, 1000);
        gestures.enableCanvasScaling(0.5f, 4f);
        gestures.enableCanvasRotation(180);
        controller.setGestureHandler(gestures);
    }

    /** A pen (stylus) stroke from (x0,y0) to (x1,y1) in steps of 10 px. */
    private void penStroke(float x0, float y0, float x1, float y1) {
        // Steps are at most 10 px long: a 200 px line gives 20 steps and 21 events, with DOWN at i
        // = 0, UP at i = steps and MOVE between.
        int steps = (int) Math.ceil(Math.hypot(x1 - x0, y1 - y0) / 10);
        for (int i = 0; i <= steps; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Points are interpolated along the segment, so the last event lands exactly on (x1,
            // y1).
            inkView.dispatchTouchEvent(event(action, MotionEvent.TOOL_TYPE_STYLUS, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps));
        }
    }

    static MotionEvent event(int action, int toolType, float... xy) {
        // Delegates to the shared helper, so these events use the same rising clock as
        // GestureDetectorsTest.
        return GestureDetectorsTest.event(action, toolType, xy);
    }

    private List<Stroke> strokes() {
        return controller.getInkContext().getStrokesList();
    }

    @Test
    public void penStrokeIsDrawnHeardAndKept() {
        penStroke(50, 100, 250, 100);

        assertEquals(List.of("started", "ended 1"), heard);
        assertEquals(1, strokes().size());
        Stroke stroke = strokes().get(0);
        assertEquals(0xff000000, stroke.getColor());
        assertEquals(10f, stroke.getWidth(), 0f);
        // The bounds are the path from 50 to 250 at y 100, padded on each side by half the 10 px
        // width: 45, 95, 255, 105.
        assertEquals(new RectF(45, 95, 255, 105), stroke.getBounds());
        assertTrue(stroke.getBezierPath() != null);
    }

    /** Drawn as on a device, where the canvas keeps the app's target SDK and so refuses clip operations other than INTERSECT and DIFFERENCE. */
    @Test
    public void viewDrawsItsStrokes() {
        Compatibility.setTargetSdkVersion(inkView.getContext().getApplicationInfo().targetSdkVersion);
        penStroke(50, 100, 250, 100);
        // Measuring and laying out at 400 x 400 gives the view a size before draw.
        inkView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        inkView.layout(0, 0, 400, 400);
        // There is no assertion: the test passes if drawing into a real bitmap canvas throws
        // nothing.
        inkView.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void eraserCutsTheStrokesItCrossesAndRemovesThoseItCovers() {
        // Two long strokes lie at y 100 and y 300. A 10 px one lies at y 200, with bounds 95 to
        // 115 by 195 to 205, inside the second eraser pass.
        penStroke(50, 100, 350, 100);
        penStroke(50, 300, 350, 300);
        penStroke(100, 200, 110, 200);
        controller.setEraserWidth(30);
        controller.enableErasingMode(true);

        // The 30 px eraser down x = 200 crosses only the y 100 stroke and cuts it in two. The pass
        // from 90 to 120 at y 200 covers the short stroke and removes it.
        penStroke(200, 50, 200, 150);
        penStroke(90, 200, 120, 200);

        // The untouched y 300 stroke now comes first, followed by the two pieces of the cut
        // stroke, left then right.
        assertEquals(3, strokes().size());
        assertEquals(300f, strokes().get(0).getBounds().top + strokes().get(0).getBounds().height() / 2, 0f);
        RectF left = strokes().get(1).getBounds(), right = strokes().get(2).getBounds();
        // The pieces keep the original ends, 45 and 355, and stop short of the eraser path on each
        // side of x 200.
        assertTrue(left.right < 195 && left.left == 45);
        assertTrue(right.left > 205 && right.right == 355);

        // Leaving erasing mode restores the pen, so the new stroke is kept with width 10, not the
        // eraser's 30.
        controller.enableErasingMode(false);
        penStroke(50, 350, 100, 350);
        assertEquals(4, strokes().size());
        assertEquals(10f, strokes().get(3).getWidth(), 0f);
    }

    /** A pan that interrupts a stroke ends it, so the pen can be changed; the eraser then erases where the strokes show. */
    @Test
    public void panInterruptingAStrokeLetsThePenChangeAndTheEraserFollowsTheView() {
        penStroke(50, 100, 350, 100);
        int finger = MotionEvent.TOOL_TYPE_FINGER;
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, finger, 100, 100));
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), finger, 100, 100, 200, 100));
        // Both fingers move down by 100 together: a pure pan of (0, 100), after which they lift.
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, finger, 100, 200, 200, 200));
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), finger, 100, 200, 200, 200));
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_UP, finger, 100, 200));
        controller.getInkPathBilder().setActivePathBuilder(InkPathBuilder.PathBuilderType.SpeedPathBuilder);

        // the stroke now shows 100 px lower; the eraser crosses it there
        controller.setEraserWidth(30);
        controller.enableErasingMode(true);
        // The eraser runs in view coordinates at x = 200 from 150 to 250. It crosses the stroke
        // where it now shows at y 200, though the stroke is stored at y 100, and cuts it in two.
        penStroke(200, 150, 200, 250);
        assertEquals(2, strokes().size());
        assertTrue(strokes().get(0).getBounds().right < 195 && strokes().get(1).getBounds().left > 205);
    }

    /** A stroke or a pinch the system cancels ends: the pen can be changed and the next stroke inks. */
    @Test
    public void cancelledStrokeAndPinchLetThePenChangeAndInk() {
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_STYLUS, 50, 100));
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, MotionEvent.TOOL_TYPE_STYLUS, 60, 100));
        controller.getInkPathBilder().setActivePathBuilder(InkPathBuilder.PathBuilderType.SpeedPathBuilder);

        int finger = MotionEvent.TOOL_TYPE_FINGER;
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, finger, 100, 100));
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), finger, 100, 100, 200, 100));
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, finger, 100, 150, 200, 150));
        // The pinch is cancelled with both fingers still down, then the pen draws one full stroke.
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, finger, 100, 150, 200, 150));
        penStroke(50, 100, 250, 100);
        // Only the full stroke is kept; the cancelled pen stroke left none.
        assertEquals(1, strokes().size());
    }

    @Test
    public void twoFingersPanZoomAndRotateTheViewAndLaterInkLandsOnTheCanvas() {
        int finger = MotionEvent.TOOL_TYPE_FINGER;
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, finger, 100, 100));
        inkView.dispatchTouchEvent(event(secondDown, finger, 100, 100, 200, 100));
        // pan by (50, 30), then spread to twice the distance, then turn a quarter round the focus point
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, finger, 150, 130, 250, 130));
        // The focus is unchanged and the distance becomes 200, so the view scales by 2.
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, finger, 100, 130, 300, 130));
        // The focus and distance are unchanged, and the finger vector turns from +x to +y: a
        // rotation of 90, within the 180 limit.
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, finger, 200, 30, 200, 230));
        inkView.dispatchTouchEvent(event(secondUp, finger, 200, 30, 200, 230));
        inkView.dispatchTouchEvent(event(MotionEvent.ACTION_UP, finger, 200, 30));

        // canvas point (150, 100), the fingers' start focus, follows the fingers to (200, 130)
        float[] pt = {150, 100};
        gestures.getMatrix().mapPoints(pt);
        assertEquals(200f, pt[0], 0.01f);
        assertEquals(130f, pt[1], 0.01f);
        // one canvas unit along x becomes two view units along y
        float[] unit = {0, 0, 1, 0};
        gestures.getMatrix().mapPoints(unit);
        // Scale 2 and the quarter turn together send a unit along x to two units along +y.
        assertEquals(0f, unit[2] - unit[0], 0.01f);
        assertEquals(2f, unit[3] - unit[1], 0.01f);
        // Finger gestures alone add no stroke.
        assertTrue(strokes().isEmpty());

        penStroke(200, 130, 200, 150);
        assertEquals(1, strokes().size());
        Matrix toCanvas = gestures.getInverseMatrix();
        float[] start = {200, 130};
        toCanvas.mapPoints(start);
        // The stroke's first two stored values match the view start mapped back through the
        // inverse matrix, so ink is kept in canvas coordinates.
        assertEquals(start[0], strokes().get(0).getPoints().get(0), 0.01f);
        assertEquals(start[1], strokes().get(0).getPoints().get(1), 0.01f);
    }
}
