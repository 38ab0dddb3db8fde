/*
 * Hosts a drawing surface built from two stacked children: a plain Android view that paints the
 * background and the stored strokes' Bezier paths into a cached bitmap, and a transparent
 * TextureView on top where an InkCanvas composes live strokes in GPU layers. initialize() must run
 * first, because it creates both children and the InkRenderingHandler whose callbacks, defined
 * here, do the GPU work. The public entry points call the handler's handle methods. GPU objects
 * exist only after the texture's surface is available. Two layers carry the state:
 * currentFrameLayer is the working composition, and viewLayer receives committed strokes and the
 * finished frame.
 */
package com.renreria.inkcanvas.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renreria.ink.path.PathChunk;
import com.renreria.ink.path.PathUtils;
import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.InkCanvas;
import com.renreria.ink.rasterization.Layer;
import com.renreria.ink.rasterization.SolidColorBrush;
import com.renreria.ink.rasterization.StrokePaint;
import com.renreria.ink.rasterization.StrokeRenderer;
import com.renreria.ink.rendering.EGLRenderingContext;
import com.renreria.inkcanvas.Stroke;
import com.renreria.inkcanvas.control.InkContext;
import com.renreria.inkcanvas.control.InkRenderingHandler;
import com.renreria.inkcanvas.control.InkingListener;

public class InkView extends FrameLayout implements TextureView.SurfaceTextureListener {

    private final static boolean DEBUG = false;

    private static final int DEFAULT_INKING_COLOR = Color.BLACK;
    private static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;
    /**
     * Clears currentFrameLayer before it is recomposed, so pixels the layers do not cover stay
     * transparent and the bitmap view underneath shows through.
     */
    private static final int CLEAR_COLOR = Color.TRANSPARENT;

    /**
     * Set through setDrawingContext; setStrokePaint calls it, so it must be set before any paint
     * change.
     */
    public interface DrawingContext {
        void validateDrawingOperation();
    }

    /**
     * Invoked from the surface-available callback only after the canvas, layers, paint and stroke
     * renderer exist, so the listener may already call setStrokePaint.
     */
    public interface OnViewLifecycleListener {
        void onInitialized(InkView sparkView);
    }

    public interface Controller {
        // Called when component wants to bind this controller
        void bind(InkView sparkView);
    }

    public class SparkViewException extends RuntimeException {

        public SparkViewException(String detailMessage) {
            super(detailMessage);
        }
    }

    // Ink canvas stuff
    private StrokeRenderer strokeRenderer;
    /**
     * Null until the TextureView's surface is available and null again after releaseResources;
     * onDraw checks it before asking for a GPU render.
     */
    private InkCanvas inkCanvas;
    /**
     * Both layers are sized to the surface when it first appears and are not resized when the
     * surface size changes.
     */
    private Layer viewLayer;
    private Layer currentFrameLayer;

    /**
     * Fills the cached bitmap on every draw and clears currentFrameLayer when the surface appears.
     */
    private int canvasBackgroundColor = DEFAULT_BACKGROUND_COLOR;
    private DrawingContext drawingContext;
    /**
     * Shared by every draw in the bitmap view; its colour is overwritten for the background and
     * for each stroke, and anti-aliasing is turned on in createCanvasView.
     */
    private Paint pathPaint = new Paint();
    /**
     * setTransformationMatrix stores the caller's matrix reference, so later changes the caller
     * makes to that object affect the next draw.
     */
    private Matrix transformationMatrix = new Matrix();
    private View androidCanvasView;
    private InkContext inkContext;
    private TextureView textureView;
    private boolean bAllowDrawing = true;
    private InkingListener inkingListener;
    private StrokePaint paint;

    /**
     * Created lazily on the first initialized draw at that canvas size.
     */
    private Bitmap bitmapCache;
    private Canvas canvasCache;
    private boolean bInitialized = false;

    private InkRenderingHandler inkRenderingHandler;
    /**
     * Only setStrokePaint updates this, so it reads 0 until then, even though the initial paint
     * width is 10.
     */
    private float strokeWidth;
    private float eraserWidth;
    private Matrix cacheTransformationMatrix = new Matrix();

    public InkView(Context context) {
        super(context);
    }

    public InkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private View createCanvasView() {
        View view = new View(getContext()) {
            private Path tempPath = new Path();

            @Override
            protected void onDraw(Canvas canvas) {

                super.onDraw(canvas);
                // Before initialization nothing is cached, so the else branch paints just the
                // background colour straight onto the canvas.
                if (bInitialized) {
                    if (canvasCache == null) {
                        bitmapCache = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                        canvasCache = new Canvas(bitmapCache);
                    }
                    pathPaint.setColor(canvasBackgroundColor);
                    // Repaints the background on every frame so the cache never shows stale
                    // pixels.
                    canvasCache.drawRect(0, 0, canvasCache.getWidth(), canvasCache.getHeight(), pathPaint);
                    canvasCache.clipRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));

                    Paint greenPaint = new Paint();
                    greenPaint.setColor(Color.GREEN);
                    greenPaint.setAlpha(50);

                    // When stored strokes exist, the GPU layers are cleared and every stroke is
                    // redrawn into the cache in its own colour. For three strokes, the cache gets
                    // the background and then three paths. The stroke renderer is then reset, so
                    // committed ink lives in the bitmap rather than the layers.
                    if (inkContext.getStrokesList().size() > 0) {
                        inkRenderingHandler.handleClearStrokes();
                        canvasCache.drawColor(canvasBackgroundColor);
                        for (Stroke stroke : inkContext.getStrokesList()) {
                            pathPaint.setColor(stroke.getColor());
                            canvasCache.drawPath(stroke.getBezierPath(), pathPaint);
                        }
                        inkRenderingHandler.handleResetStrokeRenderer();
                    }

                    //transform cache bitmap
                    canvas.drawBitmap(bitmapCache, transformationMatrix, pathPaint);

                    // render ink canvas view
                    if (inkCanvas != null) {
                        // Skipped until the surface exists or after resources are released.
                        inkRenderingHandler.handleRenderView();
                    }
                } else {
                    pathPaint.setColor(canvasBackgroundColor);
                    canvas.drawRect(0f, 0f, canvas.getWidth(), canvas.getHeight(), pathPaint);
                }
            }

            @Override
            protected void onFinishInflate() {
                super.onFinishInflate();

            }
        };

        view.setDrawingCacheEnabled(false);
        view.setDrawingCacheBackgroundColor(Color.CYAN);
        // This background is drawn before onDraw, so cyan shows only where the transformed bitmap
        // leaves the view uncovered.
        view.setBackgroundColor(Color.CYAN);
        view.setWillNotCacheDrawing(true);
        view.setScrollContainer(false);

        pathPaint.setAntiAlias(true);
        return view;
    }

    /**
     * Repeated calls do nothing and return true. The canvas view is added before the TextureView,
     * so the FrameLayout draws the TextureView on top. All GPU setup waits for onSurfaceAvailable.
     */
    public boolean initialize(final OnViewLifecycleListener viewLifecycleListener, InkContext inkContext) {

        if (!bInitialized) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            textureView = new TextureView(getContext());
            // Non-opaque, so transparent layer pixels reveal the bitmap view below.
            textureView.setOpaque(false);
            textureView.setSurfaceTextureListener(this);
            androidCanvasView = createCanvasView();
            addView(androidCanvasView, params);
            addView(textureView, params);

            this.inkContext = inkContext;
            setWillNotDraw(false);

            inkRenderingHandler = new InkRenderingHandler() {
                @Override
                public void onSurfaceAvailable(SurfaceTexture surface, int width, int height) {
                    inkCanvas = InkCanvas.create(surface, new EGLRenderingContext.EGLConfiguration());
                    viewLayer = inkCanvas.createViewLayer(width, height);
                    currentFrameLayer = inkCanvas.createLayer(width, height);

                    // Starts the working layer filled with the background colour; renderView at
                    // the end of this callback presents it.
                    inkCanvas.clearLayer(currentFrameLayer, canvasBackgroundColor);

                    SolidColorBrush colorBrush = new SolidColorBrush();
                    paint = new StrokePaint();
                    paint.setStrokeBrush(colorBrush);
                    paint.setColor(DEFAULT_INKING_COLOR);
                    // Default width of 10 until setStrokePaint copies another paint in.
                    paint.setWidth(10f);
                    strokeRenderer = new StrokeRenderer(inkCanvas, paint, width, height);

                    if (viewLifecycleListener != null) {
                        viewLifecycleListener.onInitialized(InkView.this);
                    }

                    renderView();
                }

                @Override
                public boolean onSurfaceDestroyed(SurfaceTexture surface) {
                    // Returning true tells the TextureView the surface may be released.
                    releaseResources();
                    return true;
                }

                @Override
                public void onDrawStroke(PathUtils.Phase phase, PathChunk pathChunk, PathChunk preliminaryPathChunk) {
                    // Every chunk is presented immediately after it is composed.
                    drawStroke(phase, pathChunk, preliminaryPathChunk);
                    renderView();
                }

                @Override
                public void onClearStrokes() {
                    clearStrokes();
                }

                // Commits whatever the stroke renderer still holds into viewLayer, then rebuilds
                // currentFrameLayer from viewLayer.
                @Override
                public void onResetStrokeRenderer() {
                    //reset ink canvas
                    if (null != strokeRenderer && null != inkCanvas) {
                        //restore canvas target
                        strokeRenderer.reset();
                        strokeRenderer.blendStroke(viewLayer, BlendMode.BLENDMODE_NORMAL);
                        inkCanvas.setTarget(currentFrameLayer);
                        inkCanvas.clearColor();
                        inkCanvas.drawLayer(viewLayer, BlendMode.BLENDMODE_NORMAL);
                    }
                }

                @Override
                public void onRenderView() {
                    renderView();
                }
            };

            bInitialized = true;
        }

        return bInitialized;
    }

    /**
     * Empties both layers, then requests a render so the emptied frame is shown.
     */
    private void clearStrokes() {
        if (null != inkCanvas) {
            inkCanvas.setTarget(currentFrameLayer);
            inkCanvas.clearColor();

            inkCanvas.setTarget(viewLayer);
            inkCanvas.clearColor();
            inkRenderingHandler.handleRenderView();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    /**
     * The bitmap view picks up the new colour on its next draw; on the GPU side only a
     * stroke-renderer reset is requested.
     */
    public void setBackgroundColorX(int canvasBackgroundColor) {

        this.canvasBackgroundColor = canvasBackgroundColor;
        if (inkRenderingHandler != null) {
            inkRenderingHandler.handleResetStrokeRenderer();
        }
    }

    public int getBackgroundColor(){
        return this.canvasBackgroundColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Copies into the existing paint so the renderer keeps the same object. Needs the surface to
     * be available, because paint and strokeRenderer are null before that, and needs a drawing
     * context.
     */
    public void setStrokePaint(StrokePaint sp) {
        paint.copy(sp);
        strokeWidth = sp.getWidth();
        validateDrawingOperation();
        strokeRenderer.setStrokePaint(paint);
        inkRenderingHandler.handleResetStrokeRenderer();
    }

    public StrokePaint getStrokePaint(){
        return paint;
    }

    // Texture view surface texture listener

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Needs initialize() first, because the handler is created there.
        inkRenderingHandler.handleSurfaceAvailable(surface, width, height);
    }

    /**
     * Size changes are ignored; layers keep the size from the first surface.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return inkRenderingHandler.handleSurfaceDestroyed(surface);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    // render strokes
    private void drawStroke(PathUtils.Phase phase, PathChunk pathChunk, PathChunk preliminaryPathChunk) {
        // The very first chunk this view ever draws is forced to BEGIN, whatever phase the caller
        // passed; the flag is never set back to true.
        if (first) {
            phase = PathUtils.Phase.BEGIN;
            first = false;
        }
        //draw path into stroke renderer
        strokeRenderer.drawPath(pathChunk, (phase == PathUtils.Phase.END));
        //draw preliminary points into stroke renderer
        if (phase != PathUtils.Phase.END) {
            if (null != preliminaryPathChunk) {
                if (null != preliminaryPathChunk.points()) {
                    strokeRenderer.drawPrelimPoints(preliminaryPathChunk);
                }
            }
        }
        // During BEGIN and MOVE only the renderer's updated area is recomposed: viewLayer is
        // copied back, and the in-progress stroke is blended on top without being committed. Any
        // other phase commits the stroke into viewLayer and rebuilds the whole frame.
        if ((phase == PathUtils.Phase.BEGIN) || (phase == PathUtils.Phase.MOVE)) {
            //blend stroke updated area to current frame layer
            inkCanvas.setTarget(currentFrameLayer, strokeRenderer.getStrokeUpdatedArea());
            inkCanvas.clearColor(CLEAR_COLOR);
            inkCanvas.drawLayer(viewLayer, BlendMode.BLENDMODE_NORMAL);
            strokeRenderer.blendStrokeUpdatedArea(currentFrameLayer, BlendMode.BLENDMODE_NORMAL);
        } else {
            //blend stroke to view layer
            strokeRenderer.blendStroke(viewLayer, BlendMode.BLENDMODE_NORMAL);
            inkCanvas.setTarget(currentFrameLayer);
            inkCanvas.clearColor(CLEAR_COLOR);
            inkCanvas.drawLayer(viewLayer, BlendMode.BLENDMODE_NORMAL);
        }
    }

    /**
     * Public entry for feeding stroke chunks; drawing and presentation happen in the handler's
     * onDrawStroke callback.
     */
    public void renderStroke(PathUtils.Phase phase, PathChunk pathChunk, PathChunk preliminaryPathChunk) {
        inkRenderingHandler.handleDrawStroke(phase, pathChunk, preliminaryPathChunk);
    }

    /**
     * Needs a DrawingContext set through setDrawingContext.
     */
    private void validateDrawingOperation() {
        drawingContext.validateDrawingOperation();
    }

    boolean bFirstSetMx = true;

    /**
     * Overwrite mode replaces viewLayer's pixels with the frame, and invalidate presents it on the
     * TextureView.
     */
    private void renderView() {
        inkCanvas.setTarget(viewLayer);
        inkCanvas.drawLayer(currentFrameLayer, BlendMode.BLENDMODE_OVERWRITE);
        inkCanvas.invalidate();
    }

    // Clean up resources
    public void releaseResources() {
        strokeRenderer.dispose();
        inkCanvas.dispose();
        strokeRenderer = null;
        inkCanvas = null;
    }

    public void setDrawingContext(DrawingContext dc) {
        this.drawingContext = dc;
    }

    public void setTransformationMatrix(Matrix matrix) {
        this.transformationMatrix = matrix;

    }

    /**
     * Also invalidates the inner canvas view, so the cached bitmap and the GPU output are redrawn
     * together.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (bInitialized) {
            androidCanvasView.invalidate();
        }
    }

    // The first stroke chunk drawn is always treated as the beginning of a stroke
    private boolean first = true;


}
