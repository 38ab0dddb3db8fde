/*
 * Turns touches on an InkView into stored strokes, erases parts of strokes, and lets gestures
 * transform the view. bind installs a touch listener that first offers each event to the
 * GestureHandler. A handled event switches to TRANSFORMING, aborts the current stroke and
 * recomputes the matrices; other events go to the active InkPathBuilder, which is either the ink
 * builder or the eraser builder. Both builders report to one listener, which renders each chunk.
 * At END that listener either stores a new Stroke in InkContext or cuts the stored strokes with
 * the eraser path. bind must come before initialize, because initialize calls into inkView.
 */
package com.renreria.inkcanvas.control;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.ink.manipulation.Intersector;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathChunk;
import com.renreria.ink.path.PathUtils;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.StrokePaint;
import com.renreria.inkcanvas.Stroke;
import com.renreria.inkcanvas.gestures.GestureHandler;
import com.renreria.inkcanvas.views.InkView;

import java.util.LinkedList;

public class InkController implements InkView.Controller {

    /**
     * While the state is TRANSFORMING, touches are not inked. The state only returns to inking or
     * erasing on an ACTION_UP or an ACTION_CANCEL.
     */
    private static final int STATE_INKING = 0x1;
    private static final int STATE_ERASING = 0x2;
    private static final int STATE_TRANSFORMING = 0x3;

    /**
     * Passed to the BoundaryBuilder in initialize, which every Bezier path computed here then
     * uses.
     */
    private static final float BOUNDARY_FLATTENING_TOLERANCE = 0.003125f;

    /**
     * Created in initialize, and null until then.
     */
    private InkContext inkContext;

    private Intersector<Stroke> intersector = new Intersector<Stroke>();
    /**
     * Maps view touch coordinates into model space. adjustMatrices rebuilds it, and the path
     * listener uses its inverse to map chunks back to the view.
     */
    private Matrix pathTransformationMatrix = new Matrix();
    private GestureHandler gestureHandler;

    private BoundaryBuilder boundaryBuilder;
    /**
     * width and inkingColor hold the ink paint values that enableErasingMode saves, and they are
     * restored when erasing is switched off.
     */
    private float width;
    private int inkingColor;
    /**
     * A new target is built at every eraser END from the eraser builder's whole path.
     */
    private IntersectionTarget intersectionTarget;
    private InkPathBuilder inkPathBuilder;
    private InkPathBuilder eraserPathBuilder;

    private float[] transformationValues = new float[9];
    private float eraserWidth = DEFAULT_ERASER_WIDTH;
    private Matrix modelMatrix = new Matrix();
    private Matrix total = new Matrix();
    private float[] point = new float[2];
    /**
     * Starts at 0, which matches none of the constants. Because it is not TRANSFORMING, touches
     * reach the builder, and because it is not ERASING, an END stores an ink stroke.
     */
    private int state;
    private static final float DEFAULT_ERASER_WIDTH = 10f;
    /**
     * This is the builder that receives touches. enableErasingMode switches it between
     * inkPathBuilder and eraserPathBuilder.
     */
    private InkPathBuilder activePathBuilder;
    private InkView inkView;

    private final InkPathBuilder.PathBuildingEventsListener pathBuldingEventsListener = new InkPathBuilder.PathBuildingEventsListener() {
        @Override
        public void onPathBuilding(final PathUtils.Phase phase, final PathChunk pathChunk, final PathChunk preliminaryPathChunk) {
            // The builders emit chunks in model space, so the chunks are copied through the
            // inverse matrix to bring them back under the finger before they are rendered.
            Matrix inverse = new Matrix();
            pathTransformationMatrix.invert(inverse);
            PathChunk chunk = PathChunk.create(pathChunk, inverse, false);
            PathChunk prelim = PathChunk.create(preliminaryPathChunk, inverse, false);

            inkView.renderStroke(phase, chunk, prelim);
            if (phase == PathUtils.Phase.END) {
                if(getState() == STATE_ERASING) {
                    intersectionTarget = new IntersectionTarget();
                    // The eraser target uses the entire eraser path buffer rather than only the
                    // last chunk. Its stride comes from the chunk and its width from eraserWidth.
                    intersectionTarget.copyPoints(eraserPathBuilder.getPathBuffer(), 0, eraserPathBuilder.getPathSize());
                    intersectionTarget.setStride(pathChunk.stride());
                    intersectionTarget.setWidth(eraserWidth);
                    eraseIntersectingStrokeParts();
                }
                else {
                    // The stored stroke is built from the ink builder's full path buffer, so it
                    // covers the whole stroke and not just the final chunk.
                    Stroke stroke = new Stroke(inkPathBuilder.getPathSize());
                    stroke.copyPoints(inkPathBuilder.getPathBuffer(), 0, inkPathBuilder.getPathSize());
                    stroke.setStride(pathChunk.stride());
                    // When the format carries a width per point, the stroke's single width is NaN;
                    // otherwise the paint's constant width is stored.
                    if (pathChunk.pathFormat().hasProperty(PathBuilder.PropertyName.Width)) {
                        stroke.setWidth(Float.NaN);
                    } else {
                        stroke.setWidth(inkView.getStrokePaint().getWidth());
                    }
                    stroke.setColor(inkView.getStrokePaint().getColor());
                    // The interval 0 to 1 covers the whole stroke. Pieces cut by the eraser get
                    // sub-intervals instead.
                    stroke.setInterval(0, 1);
                    stroke.setBlendMode(BlendMode.BLENDMODE_NORMAL);
                    stroke.calculateBounds();
                    stroke.calculateBezierPath(boundaryBuilder);
                    inkContext.getStrokesList().add(stroke);
                }

                // Redraws the view so that it reflects the changed stroke list.
                inkView.invalidate();
            }
        }

        // An aborted path adds nothing to the stroke list.
        @Override
        public void onPathAborted() {
        }
    };

    private final InkView.DrawingContext inkViewDrawingContext = new InkView.DrawingContext() {
        @Override
        public void validateDrawingOperation() {
            // The call throws when the paint asks for variable width or alpha that the ink
            // builder's path format does not carry. Only inkPathBuilder is checked, not the eraser
            // builder.
            if (!inkPathBuilder.hasProperty(PathBuilder.PropertyName.Width) && inkView.getStrokePaint().shouldDrawWithVariableWidth()) {
                throw new RuntimeException("Your PathBuilder configuration doesn't allow variable width.");
            }
            if (!inkPathBuilder.hasProperty(PathBuilder.PropertyName.Alpha) && inkView.getStrokePaint().shouldDrawWithVariableAlpha()) {
                throw new RuntimeException("Your PathBuilder configuration doesn't allow variable alpha.");
            }
        }
    };

    /**
     * The order matters here: the builders must exist before adjustMatrices gives them the matrix,
     * and inkView must already be bound.
     */
    public void initialize(InkView.OnViewLifecycleListener onViewLifecycleListener) {
        boundaryBuilder = new BoundaryBuilder();
        boundaryBuilder.setFlatteningTolerance(BOUNDARY_FLATTENING_TOLERANCE);

        inkContext = new InkContext();

        inkPathBuilder = new InkPathBuilder();
        inkPathBuilder.setPathBuildingEventsListener(pathBuldingEventsListener);
        // initialize creates the speed and pressure builders, so it has to run before
        // setActivePathBuilder selects one of them.
        inkPathBuilder.initialize();
        // We want to use SpeedPathBulder so we set it as active
        inkPathBuilder.setActivePathBuilder(InkPathBuilder.PathBuilderType.SpeedPathBuilder);

        activePathBuilder = inkPathBuilder;

        eraserPathBuilder = new InkPathBuilder();
        eraserPathBuilder.setPathBuildingEventsListener(pathBuldingEventsListener);
        eraserPathBuilder.initialize();
        eraserPathBuilder.setActivePathBuilder(InkPathBuilder.PathBuilderType.SpeedPathBuilder);

        // The model matrix is identity here, so with no gesture handler the touch-to-model mapping
        // is identity too.
        modelMatrix = new Matrix();

        inkView.initialize(onViewLifecycleListener, inkContext);

        adjustMatrices();
    }

    /**
     * A touch is first mapped by the gesture inverse, then by the model matrix. The view gets the
     * inverse of the result so that model-space strokes land back under the finger. The inking
     * and the eraser builder both receive this matrix.
     */
    private void adjustMatrices() {
        if (gestureHandler != null) {
            // postConcat applies the gesture inverse first and the model matrix second. For
            // example, after a 2x zoom the inverse scales by 0.5, so a touch at (100, 40) maps to
            // (50, 20) in the model, and the view receives a 2x matrix.
            pathTransformationMatrix.set(gestureHandler.getInverseMatrix());
            pathTransformationMatrix.postConcat(modelMatrix);
        } else {
            pathTransformationMatrix.set(modelMatrix);
        }
        inkPathBuilder.setInputTransformationMatrix(pathTransformationMatrix);
        eraserPathBuilder.setInputTransformationMatrix(pathTransformationMatrix);

        final Matrix inverse = new Matrix();
        pathTransformationMatrix.invert(inverse);
        inkView.setTransformationMatrix(inverse);
    }

    /**
     * Setting the handler does not recompute the matrices; the next handled gesture event does
     * that.
     */
    public void setGestureHandler(GestureHandler gestureHandler) {
        this.gestureHandler = gestureHandler;
    }

    private boolean processGestureHandling(MotionEvent event) {
        // With no handler, events are never treated as gestures.
        return gestureHandler != null && gestureHandler.processTouchInput(null, event);
    }

    @Override
    public void bind(InkView inkView) {
        this.inkView = inkView;
        inkView.setDrawingContext(inkViewDrawingContext);

        this.inkView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A handled ACTION_CANCEL skips this branch so that it can end the transform
                // below. Each handled gesture event aborts any stroke under way and re-derives the
                // matrices, so the view follows the gesture as it moves.
                if (processGestureHandling(event) && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    setState(STATE_TRANSFORMING);
                    activePathBuilder.abortStroke();

                    adjustMatrices();

                    v.invalidate();

                    return true;
                } else {
                    if (getState() != STATE_TRANSFORMING) {
                        // The builder's return value tells Android whether this touch stream is
                        // consumed.
                        return activePathBuilder.processTouchEvent(event);
                    } else {
                        // The gesture's end is detected by the first ACTION_UP not taken by the
                        // handler, or by an ACTION_CANCEL, which ends the touch stream whether the
                        // handler took it or not. The mode is then chosen from whichever builder is
                        // active.
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            if(activePathBuilder == eraserPathBuilder) {
                                setState(STATE_ERASING);
                            }
                            else {
                                setState(STATE_INKING);
                            }
                        }
                        // While transforming, unhandled events are not consumed.
                        return false;
                    }
                }
            }
        });
    }

    public InkPathBuilder getInkPathBilder() {
        return this.inkPathBuilder;
    }

    /**
     * Unlike the listener, this renders the chunk as given, without an inverse transform or a
     * preliminary chunk. The stored stroke is built from the chunk's own points.
     */
    public void drawPathPart(final PathUtils.Phase phase, final PathChunk pathChunk) {
        inkView.renderStroke(phase, pathChunk, null);

        if (phase == PathUtils.Phase.END) {
            Stroke stroke = new Stroke(pathChunk.totalPointsSize());
            stroke.copyPoints(pathChunk.points(), 0, pathChunk.totalPointsSize());
            stroke.setStride(pathChunk.stride());
            if (pathChunk.pathFormat().hasProperty(PathBuilder.PropertyName.Width)) {
                stroke.setWidth(Float.NaN);
            } else {
                stroke.setWidth(inkView.getStrokePaint().getWidth());
            }
            stroke.setColor(inkView.getStrokePaint().getColor());
            stroke.setInterval(0, 1);
            stroke.setBlendMode(BlendMode.BLENDMODE_NORMAL);
            stroke.calculateBounds();
            stroke.calculateBezierPath(boundaryBuilder);
            inkContext.getStrokesList().add(stroke);

            inkView.invalidate();
        }
    }

    /**
     * Erasing paints with the background colour at the eraser width. The ink colour and width are
     * saved when erasing starts, so that disabling restores them.
     */
    public void enableErasingMode(boolean enabled) {
       // The state is set before the paint changes.
       setState(enabled ? STATE_ERASING : STATE_INKING);

        StrokePaint strokePaint = inkView.getStrokePaint();
        if (enabled) {
            // Ink values are saved only when switching away from the ink builder. A second
            // enable(true) would otherwise overwrite them with the background colour and eraser
            // width.
            if (activePathBuilder == inkPathBuilder) {
                inkingColor = strokePaint.getColor();
                width = strokePaint.getWidth();
            }
            strokePaint.setColor(inkView.getBackgroundColor());
            strokePaint.setWidth(eraserWidth);
            inkView.setStrokePaint(strokePaint);
            activePathBuilder = eraserPathBuilder;
        } else {
            strokePaint.setColor(inkingColor);
            strokePaint.setWidth(width);
            inkView.setStrokePaint(strokePaint);
            activePathBuilder = inkPathBuilder;
        }
    }

    /**
     * The paint picks up the new width on the next enableErasingMode(true), but the eraser target
     * reads it at every eraser END.
     */
    public void setEraserWidth(float eraserWidth) {
        this.eraserWidth = eraserWidth;
    }

    private void eraseIntersectingStrokeParts() {
        // With no strokes, there is nothing to intersect.
        if (inkContext.getStrokesList().size() > 0) {
            intersector.setTargetAsStroke(intersectionTarget.getPoints(), intersectionTarget.getPosition(), intersectionTarget.getSize(),
                    intersectionTarget.getStride(), intersectionTarget.getWidth());

            final LinkedList<Stroke> strokesToRemove = new LinkedList<>();
            final LinkedList<Stroke> strokesToAdd = new LinkedList<>();

            for (Stroke stroke : inkContext.getStrokesList()) {
                Intersector.IntersectionResult res = intersector.intersectWithTarget(stroke);

                // A single interval means the stroke lies wholly inside the eraser, in which case
                // it is removed, or wholly outside, in which case it stays unchanged.
                if (res.getCount() == 1) {
                    Intersector.Interval interval = res.getIterator().next();
                    if (interval.inside) {
                        strokesToRemove.add(stroke);
                    }
                } else if (res.getCount() > 1) {
                    // With several intervals, the original stroke is replaced by one new stroke
                    // for each interval outside the eraser.
                    strokesToRemove.add(stroke);
                    Intersector.IntervalIterator iter = res.getIterator();
                    while (iter.hasNext()) {
                        final Intersector.Interval interval = iter.next();
                        if (!interval.inside) {
                            // Adding one stride includes the point at toIndex. For example, with
                            // stride 3, from 6 to 15 gives 12 floats, which are the 4 points at
                            // offsets 6, 9, 12 and 15.
                            final int size = interval.toIndex - interval.fromIndex + stroke.getStride();
                            final Stroke newStroke = new Stroke(size);
                            newStroke.copyPoints(stroke.getPoints(), interval.fromIndex, size);
                            newStroke.setStride(stroke.getStride());
                            newStroke.setColor(stroke.getColor());
                            newStroke.setBlendMode(stroke.getBlendMode());
                            newStroke.setWidth(stroke.getWidth());
                            newStroke.setInterval(interval.fromValue, interval.toValue);
                            newStroke.calculateBounds();
                            newStroke.calculateBezierPath(boundaryBuilder);
                            strokesToAdd.add(newStroke);
                        }
                    }
                }
            }
            // Removing and adding happen after the loop, because changing an ArrayList while
            // iterating over it throws ConcurrentModificationException. New pieces go to the end
            // of the list.
            inkContext.getStrokesList().removeAll(strokesToRemove);
            inkContext.getStrokesList().addAll(strokesToAdd);
        }
    }

    private void setState(int newState) {
        state = newState;
    }

    private int getState() {
        return state;
    }

    public InkContext getInkContext() {
        return inkContext;
    }
}
