/*
 * Builds ink strokes from raw pad points and collects them into layered groups for an InkDocument.
 * Points arrive through addPoint in BEGIN, MOVE, END order. Each point is mapped through
 * transformationMatrix and fed to the current tool's path builder, and also to its smoothener when
 * the tool has one. On END, the built path becomes a stroke in the current layer.
 * notifyNewLayerCreated and notifyNewDocument move or reset the groups, and getDocument wraps them
 * with the creation timestamp. Tools are created once per ToolType and cached, so switching back
 * to a type reuses its builder and smoothener.
 */
package com.renreria.cdl;

import android.graphics.Matrix;

import com.renreria.cdlcore.InkDocument;
import com.renreria.cdlcore.InkGroup;
import com.renreria.cdlcore.InkStroke;
import com.renreria.cdlcore.PenId;
import com.renreria.cdlcore.RawPoint;
import com.renreria.cdlcore.ToolType;
import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.PathChunk;
import com.renreria.ink.path.PathUtils;
import com.renreria.ink.path.PressurePathBuilder;
import com.renreria.ink.smooth.MultiChannelSmoothener;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.PathPointPhase;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class SmartPadDataProcessor {
    private PathUtils.Phase phase;
    private PathBuilder pathBuilder;
    private MultiChannelSmoothener smoothener;
    private Matrix transformationMatrix = new Matrix();
    private List<RawPoint> rawPoints;
    private InkDocument document;
    private long creationTimestamp;
    private InkGroup rootGroup;
    private InkGroup currentLayerGroup;
    private PathChunk pathChunk;
    private ToolType currentToolType = ToolType.UNKNOWN;
    private HashMap<ToolType, Tool> tools;
    private PenId penId;
    private DeviceType deviceType;

    SmartPadDataProcessor(DeviceType deviceType) {
        this.tools = new HashMap<>();
        this.rootGroup = new InkGroup();
        this.currentLayerGroup = new InkGroup();
        this.penId = null;
        this.pathChunk = new PathChunk();
        this.deviceType = deviceType;

        // currentToolType starts as UNKNOWN, so this call always creates the ball pen tool. It
        // sets pathBuilder and smoothener before any point arrives.
        setToolType(ToolType.BALL_PEN, null);
        rawPoints = new ArrayList<>();
    }

    /**
     * rawPoints is reset at the BEGIN point of a stroke.
     */
    void addPoint(int x, int y, int pressure, PathPointPhase rawPhase, long timestamp) {
        if (currentToolType == ToolType.UNKNOWN) {
            throw new UnsupportedOperationException("Error tool type unknown");
        }
        if (rawPhase == PathPointPhase.BEGIN)
            rawPoints = new ArrayList<>();
        rawPoints.add(new RawPoint(x, y, pressure, timestamp));
        phase = getWillPhase(rawPhase);
        float[] points = new float[2];
        points[0] = x;
        points[1] = y;
        // Only the path uses the mapped coordinates. With a matrix that scales by 0.5, the builder
        // gets (50, 25) for a point at (100, 50), while the stroke's raw points still hold (100,
        // 50).
        transformationMatrix.mapPoints(points);
        // The tool's builder must be a PressurePathBuilder, or this cast throws
        // ClassCastException.
        FloatBuffer pathPart = ((PressurePathBuilder) pathBuilder).addPoint(phase, points[0], points[1], pressure);
        int pathSize = pathBuilder.getPathPartSize();
        if (pathSize > 0) {
            if (tools.get(currentToolType).hasSmoothener()) {
                MultiChannelSmoothener.SmoothingResult result = smoothener.smooth(pathPart, pathSize, phase == PathUtils.Phase.END);
                pathBuilder.addPathPart(result.getSmoothedPoints(), result.getSize());
            } else {
                pathBuilder.addPathPart(pathPart, pathSize);
            }
        }
        if (phase == PathUtils.Phase.END) {
            // The stroke is built from the builder's current chunk and from the raw points
            // collected since BEGIN.
            currentLayerGroup.addChild(getCurrentStroke());
        }
    }

    /**
     * Keeps the caller's Matrix, not a copy, so later changes to it affect how the following
     * points are mapped.
     */
    void setTransformationMatrix(Matrix matrix) {
        this.transformationMatrix = matrix;
    }

    void notifyNewLayerCreated() {
        // An empty layer is dropped instead of being added to the root.
        if (currentLayerGroup.size() > 0) {
            rootGroup.addChild(currentLayerGroup);
        }
        currentLayerGroup = new InkGroup();
    }

    void notifyNewDocument() {
        rootGroup = new InkGroup();
        currentLayerGroup = new InkGroup();
    }

    void setDocumentCreationDate(long timeInMiliseconds) {
        creationTimestamp = timeInMiliseconds;
    }

    InkDocument getDocument() {
        // Adds the current layer even when it has no strokes, then wraps the root group.
        rootGroup.addChild(currentLayerGroup);
        return new InkDocument(rootGroup, creationTimestamp);
    }

    /**
     * penId is updated on every call. The tool switches only for a different, known type, and
     * UNKNOWN keeps the previous tool.
     */
    void setToolType(ToolType toolType, PenId penId) {
        this.penId = penId;
        if (currentToolType != toolType && toolType != ToolType.UNKNOWN) {
            currentToolType = toolType;
            if (tools.get(currentToolType) == null) {
                tools.put(currentToolType, ToolFactory.createTool(currentToolType, deviceType));
            }
            pathBuilder = tools.get(currentToolType).getPathBuilder();
            smoothener = tools.get(currentToolType).getSmoothener();
        }
    }

    PathChunk getCurrentPath() {
        // Fills the one shared chunk in place, so the returned object changes with later calls.
        // getCurrentStroke clones it for that reason.
        pathBuilder.getCurrentPathChunk(pathChunk);
        return pathChunk;
    }

    PathUtils.Phase getPhase() {
        return phase;
    }

    public InkStroke getCurrentStroke() {
        pathBuilder.getCurrentPathChunk(pathChunk);
        InkStroke stroke = new InkStroke();
        stroke.setRawPoints(rawPoints.toArray(new RawPoint[rawPoints.size()]));
        stroke.setPath(pathChunk.clone());
        stroke.setPenId(penId);
        stroke.setToolType(currentToolType);
        stroke.setBlendMode(tools.get(currentToolType).getBlendMode());
        stroke.setColor(tools.get(currentToolType).getColor());
        stroke.setWidth(tools.get(currentToolType).getWidth());
        return stroke;
    }

    private PathUtils.Phase getWillPhase(PathPointPhase phase) {
        PathUtils.Phase willPhase = PathUtils.Phase.UNKNOWN;
        switch (phase) {
            case BEGIN:
                // Only BEGIN resets the smoothener, so its state is cleared at the start of each
                // stroke. Phases other than BEGIN, MOVE and END map to UNKNOWN.
                smoothener.reset();
                willPhase = PathUtils.Phase.BEGIN;
                break;
            case MOVE:
                willPhase = PathUtils.Phase.MOVE;
                break;
            case END:
                willPhase = PathUtils.Phase.END;
                break;
            default:
        }
        return willPhase;
    }
}
