/*
 * Puts a speed-based and a pressure-based path builder behind one touch entry point.
 * processTouchEvent first calls buildPath, which maps the touch point through the input matrix and
 * feeds the selected builder. buildPath can also smooth the new part and the preliminary tail, and
 * it refills two reused PathChunk objects. processTouchEvent then reports the phase to the
 * listener. initialize must run before setActivePathBuilder and before any touch input, and a
 * listener must be set before touches arrive.
 */
package com.renreria.inkcanvas.control;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathChunk;
import com.renreria.ink.path.PathUtils;
import com.renreria.ink.path.PressurePathBuilder;
import com.renreria.ink.path.SpeedPathBuilder;
import com.renreria.ink.smooth.MultiChannelSmoothener;

import java.nio.FloatBuffer;

public class InkPathBuilder {

    public interface PathBuildingEventsListener {
        void onPathAborted();
        void onPathBuilding(PathUtils.Phase phase, PathChunk pathChunk, PathChunk preliminaryPathChunk);
    }

    private static final int SMOOTHENER_CHANNEL0_INDEX = 0;
    private static final int SMOOTHENER_CHANNEL1_INDEX = 1;
    private static final int SMOOTHENER_CHANNEL2_INDEX = 2;
    private static final int SMOOTHENER_CHANNEL3_INDEX = 3;

    /**
     * These are slots in the smootheners array, not channel counts.
     */
    private static final int TWO_CHANNEL_SMOOTHENER = 0;
    private static final int THREE_CHANNEL_SMOOTHENER = 1;
    private static final int FOUR_CHANNEL_SMOOTHENER = 2;

    private static final int TWO_CHANNEL_SMOOTHENER_CHANNELS_COUNT = 2;
    private static final int THREE_CHANNEL_SMOOTHENER_CHANNELS_COUNT = 3;
    private static final int FOUR_CHANNEL_SMOOTHENER_CHANNELS_COUNT = 4;

    /**
     * Slots 0 to 2 hold the smootheners with 2, 3 and 4 channels.
     */
    private MultiChannelSmoothener[] smootheners;

    /**
     * buildPath re-chooses this smoothener on each event, but only while smoothing is enabled.
     */
    private MultiChannelSmoothener smoothener;
    private boolean smoothingEnabled;

    /**
     * setActivePathBuilder sets the type and pathBuilder together. buildPath feeds the builder
     * chosen by type, while hasProperty, the buffers and the preliminary path go through
     * pathBuilder.
     */
    private PathBuilderType pathBuilderType;
    private PathBuilder pathBuilder;

    private SpeedPathBuilder speedPathBuilder;
    private PressurePathBuilder pressurePathBuilder;

    private Matrix inputTransformationMatrix;
    private PathBuildingEventsListener pathBuildingEventsListener;

    private InkingListener inkingListener;

    /**
     * The same two chunk objects are refilled on every event and handed to the listener, so a
     * listener that keeps one must copy it, as InkController does with PathChunk.create.
     */
    private PathChunk pathChunk;
    private PathChunk prelimPathChunk;

    /**
     * True from ACTION_DOWN until ACTION_UP, ACTION_CANCEL or abortStroke. While it is true,
     * setActivePathBuilder refuses to switch builders.
     */
    private boolean bBuildingPath;

    /**
     * Scratch array for the touch point as it is mapped into model space.
     */
    private float[] pt;

    public InkPathBuilder() {
        smootheners = new MultiChannelSmoothener[3];

        inputTransformationMatrix = new Matrix();
        smoothingEnabled = false;
        bBuildingPath = false;

        pt = new float[2];
    }

    public boolean hasProperty(PathBuilder.PropertyName propertyName) {
        // Returns false before any builder is active. The getters below dereference pathBuilder
        // directly.
        return pathBuilder != null && pathBuilder.hasProperty(propertyName);
    }

    public FloatBuffer getPathBuffer() {
        return pathBuilder.getPathBuffer();
    }

    public int getStride() {
        return pathBuilder.getStride();
    }

    public int getPathSize() {
        return pathBuilder.getPathSize();
    }

    public void initialize() {
        pathChunk = new PathChunk();
        prelimPathChunk = new PathChunk();

        // Let's configure builders' normalization range and movement threshold value
        configurePathBuilder(PathBuilderType.SpeedPathBuilder, 100f, 4000f, 2f);
        configurePathBuilder(PathBuilderType.PressurePathBuilder, 100f, 4000f, 2f);

        // Allocate the two-, three- and four-channel smootheners and enable their extra channels.
        smootheners[TWO_CHANNEL_SMOOTHENER] = new MultiChannelSmoothener(TWO_CHANNEL_SMOOTHENER_CHANNELS_COUNT);
        smootheners[THREE_CHANNEL_SMOOTHENER] = new MultiChannelSmoothener(THREE_CHANNEL_SMOOTHENER_CHANNELS_COUNT);
        smootheners[FOUR_CHANNEL_SMOOTHENER] = new MultiChannelSmoothener(FOUR_CHANNEL_SMOOTHENER_CHANNELS_COUNT);

        // Channel 2 is enabled on the three-channel smoothener, and channels 2 and 3 on the
        // four-channel one.
        smootheners[THREE_CHANNEL_SMOOTHENER].enableChannel(SMOOTHENER_CHANNEL2_INDEX);
        smootheners[FOUR_CHANNEL_SMOOTHENER].enableChannel(SMOOTHENER_CHANNEL2_INDEX);
        smootheners[FOUR_CHANNEL_SMOOTHENER].enableChannel(SMOOTHENER_CHANNEL3_INDEX);
    }

    public void setActivePathBuilder(PathBuilderType pathBuilderType) {
        // Switching builders mid-stroke would split one stroke across two builders.
        if (bBuildingPath)
            throw new RuntimeException("PathBuilder cannot be set during path building!");

        this.pathBuilderType = pathBuilderType;
        // Any type other than SpeedPathBuilder selects the pressure builder.
        if (pathBuilderType == PathBuilderType.SpeedPathBuilder)
            pathBuilder = speedPathBuilder;
        else
            pathBuilder = pressurePathBuilder;
    }

    public void configurePathBuilder(PathBuilderType pathBuilderType, float normalizationRangeMin, float normalizationRangeMax, float movementThreshold) {
        if (pathBuilderType == PathBuilderType.SpeedPathBuilder) {
            // Each call replaces the builder with a new instance. If the replaced builder was
            // active, pathBuilder keeps the previous instance until setActivePathBuilder runs
            // again.
            speedPathBuilder = new SpeedPathBuilder();
            speedPathBuilder.setNormalizationConfig(normalizationRangeMin, normalizationRangeMax);
            speedPathBuilder.setMovementThreshold(movementThreshold);
        } else {
            pressurePathBuilder = new PressurePathBuilder();
            pressurePathBuilder.setNormalizationConfig(normalizationRangeMin, normalizationRangeMax);
            pressurePathBuilder.setMovementThreshold(movementThreshold);
        }
    }

    public enum PathBuilderType {
        SpeedPathBuilder((byte) 0x1), PressurePathBuilder((byte) 0x2);
        byte value;

        PathBuilderType(byte bv) {
            value = bv;
        }

        public byte getValue() {
            return value;
        }
    }

    public void setPathBuildingEventsListener(PathBuildingEventsListener pathBuildingEventsListener) {
        this.pathBuildingEventsListener = pathBuildingEventsListener;
    }

    private void transformEventAndBuildPath(MotionEvent event) {
        // The input transformation is applied to the touch point in buildPath.
        buildPath(event);
    }

    public boolean processTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // The path is built before the switch, so the chunks are current when the listener hears
        // the phase.
        transformEventAndBuildPath(event);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                pathBuildingEventsListener.onPathBuilding(PathUtils.Phase.BEGIN, pathChunk, prelimPathChunk);
                if (inkingListener != null) inkingListener.onInkingStarted();
                return true;
            case MotionEvent.ACTION_UP:
                pathBuildingEventsListener.onPathBuilding(PathUtils.Phase.END, pathChunk, prelimPathChunk);
                if (inkingListener != null) inkingListener.onInkingEnded();
                return true;
            case MotionEvent.ACTION_MOVE:
                pathBuildingEventsListener.onPathBuilding(PathUtils.Phase.MOVE, pathChunk, prelimPathChunk);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // buildPath ignores ACTION_CANCEL, so the building flag is cleared here.
                bBuildingPath = false;
                pathBuildingEventsListener.onPathAborted();
                return true;
        }

        // Other actions, such as ACTION_POINTER_UP, are not consumed.
        return false;
    }

    public void setInkingListener(InkingListener inkingListener) {
        this.inkingListener = inkingListener;
    }

    private void buildPath(MotionEvent event) {
        // A path with only width or only alpha uses the three-channel smoothener, a path with both
        // uses four channels, and a path with neither uses two.
        boolean smootheningThreeChannel = hasProperty(PathBuilder.PropertyName.Width) && !hasProperty(PathBuilder.PropertyName.Alpha);
        boolean smootheningThreeChannelAlpha = hasProperty(PathBuilder.PropertyName.Alpha) && !hasProperty(PathBuilder.PropertyName.Width);
        boolean smootheningFourChannel = hasProperty(PathBuilder.PropertyName.Alpha) && hasProperty(PathBuilder.PropertyName.Width);

        if (smoothingEnabled) {
            if (smootheningThreeChannel)
                smoothener = smootheners[THREE_CHANNEL_SMOOTHENER];
            else if (smootheningThreeChannelAlpha)
                smoothener = smootheners[THREE_CHANNEL_SMOOTHENER];
            else if (smootheningFourChannel)
                smoothener = smootheners[FOUR_CHANNEL_SMOOTHENER];
            else
                smoothener = smootheners[TWO_CHANNEL_SMOOTHENER];
        }

        // Only DOWN, MOVE and UP feed the builder, compared on the unmasked action. Any other
        // action leaves the chunks from the previous event.
        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_UP)
            return;

        pt[0] = event.getX();
        pt[1] = event.getY();
        inputTransformationMatrix.mapPoints(pt);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (smoothingEnabled) {
                // Resetting all three smoothers at each new stroke keeps state from carrying over
                // from the previous stroke.
                for (MultiChannelSmoothener smoothener : smootheners)
                    smoothener.reset();
            }
            bBuildingPath = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP)
            bBuildingPath = false;



        PathUtils.Phase phase = PathUtils.getPhaseFromMotionEvent(event);
        FloatBuffer points = null;
        int size = 0;
        PathBuilder builder;

        if (pathBuilderType == PathBuilderType.SpeedPathBuilder) {
            // The speed builder takes the event time as its input, while the pressure builder
            // takes the touch pressure.
            points = speedPathBuilder.addPoint(phase, pt[0], pt[1], event.getEventTime());
            size = speedPathBuilder.getPathPartSize();
            builder = speedPathBuilder;
        } else {
            points = pressurePathBuilder.addPoint(phase, pt[0], pt[1], event.getPressure());
            size = pressurePathBuilder.getPathPartSize();
            builder = pressurePathBuilder;
        }

        // Only parts that are not empty are added.
        if (size > 0) {
            if (smoothingEnabled) {
                // The END flag makes the smoother flush its held points into the final part.
                MultiChannelSmoothener.SmoothingResult result = smoothener.smooth(points, size, phase == PathUtils.Phase.END);
                builder.addPathPart(result.getSmoothedPoints(), result.getSize());
            } else {
                builder.addPathPart(points, size);
            }
        }

        FloatBuffer prelim = pathBuilder.createPreliminaryPath();

        if (smoothingEnabled) {
            // The preliminary tail is always smoothed as a finished segment, passing true.
            MultiChannelSmoothener.SmoothingResult result = smoothener.smooth(prelim, builder.getPreliminaryPathSize(), true);
            builder.finishPreliminaryPath(result.getSmoothedPoints(), result.getSize());
        } else {
            builder.finishPreliminaryPath(prelim, builder.getPreliminaryPathSize());
        }

        // Copies the builder's current and preliminary output into the reused chunks.
        builder.getCurrentPathChunk(pathChunk);
        builder.getPreliminaryPathChunk(prelimPathChunk);
    }

    public void enableSmoothener(boolean enable) {
        this.smoothingEnabled = enable;
    }

    /**
     * The smoother must be enabled first, and indices above 3 are rejected. The change reaches
     * each smoother that has that channel: index 2 affects the three- and four-channel smoothers,
     * and index 3 affects only the four-channel one.
     */
    public void enableSmoothenerChannel(int channelIndex, boolean isEnabled) {
        if (!smoothingEnabled)
            throw new RuntimeException("Smoothener is not enabled.");

        if (channelIndex > SMOOTHENER_CHANNEL3_INDEX)
            throw new RuntimeException("Smoothener channel index out of range.");

        for (MultiChannelSmoothener s : smootheners) {
            if (channelIndex < s.getChannelCount()) {
                if (isEnabled) {
                    s.enableChannel(channelIndex);
                } else {
                    s.disableChannel(channelIndex);
                }
            }
        }
    }

    public void setPathPropertyConfig(PathBuilderType pathBuilderType, PathBuilder.PropertyName propertyName,
                                      float inputRangeMin, float inputRangeMax, float outputRangeMin, float outputRangeMax,
                                      PathBuilder.PropertyFunction propertyFunction, float defaultValue, boolean enableVariation) {
        if (pathBuilderType == PathBuilderType.SpeedPathBuilder)
            speedPathBuilder.setPropertyConfig(propertyName, inputRangeMin, inputRangeMax, outputRangeMin, outputRangeMax,
                    propertyFunction, defaultValue, enableVariation);
        else
            pressurePathBuilder.setPropertyConfig(propertyName, inputRangeMin, inputRangeMax, outputRangeMin, outputRangeMax,
                    propertyFunction, defaultValue, enableVariation);
    }

    public void disablePathPropertyConfig(PathBuilderType pathBuilderType, PathBuilder.PropertyName propertyName) {
        if (pathBuilderType == PathBuilderType.SpeedPathBuilder)
            speedPathBuilder.disablePropertyConfig(propertyName);
        else
            pressurePathBuilder.disablePropertyConfig(propertyName);
    }

    void setInputTransformationMatrix(Matrix inputTransformationMatrix) {
        // A copy is stored, so later edits to the caller's matrix, which InkController reuses, do
        // not affect the mapping until this method is called again.
        this.inputTransformationMatrix = new Matrix(inputTransformationMatrix);
    }

    /**
     * Ends the stroke under way, as ACTION_CANCEL does: the builder stops building and the listener
     * hears onPathAborted.
     */
    public void abortStroke() {
        // The call only acts during a stroke, so an idle builder fires no onPathAborted.
        if (bBuildingPath) {
            bBuildingPath = false;
            pathBuildingEventsListener.onPathAborted();
        }
    }
}
