/*
 * Holds the list of finished strokes that the canvas draws, and can rebuild that list from a
 * document. setInkDocument clears the list, skips every root node that is not an InkStroke, and
 * turns each InkStroke into a Stroke with the same color, stride, width, blend mode and points. It
 * computes each stroke's Bezier path and bounds before appending it.
 */
package com.renreria.inkcanvas.control;

import com.renreria.cdlcore.InkDocument;
import com.renreria.cdlcore.InkNode;
import com.renreria.cdlcore.InkStroke;
import com.renreria.ink.boundary.BoundaryBuilder;
import com.renreria.ink.utils.Utils;
import com.renreria.inkcanvas.Stroke;

import java.util.ArrayList;

public class InkContext {

    BoundaryBuilder boundaryBuilder = new BoundaryBuilder();

    private ArrayList<Stroke> strokesList = new ArrayList<Stroke>();

    public ArrayList<Stroke> getStrokesList() {
        // Returns the live list, not a copy, so InkController's additions and removals change what
        // this context holds.
        return strokesList;
    }

    public void setStrokesList(ArrayList<Stroke> strokesList) {
        this.strokesList = strokesList;
    }

    public void setInkDocument(InkDocument inkDocument) {
        strokesList.clear();
        for(InkNode n: inkDocument.getRoot()) {
            if(n instanceof InkStroke) {
                InkStroke inkStroke = (InkStroke) n;
                Stroke newStroke = new Stroke(inkStroke.getSize());
                newStroke.setColor(inkStroke.getColor());
                newStroke.setStride(inkStroke.getStride());
                newStroke.setWidth(inkStroke.getWidth());
                newStroke.setBlendMode(inkStroke.getBlendMode());
                Utils.copyFloatBuffer(inkStroke.getPoints(), newStroke.getPoints(), 0, 0, inkStroke.getSize());
                newStroke.calculateBezierPath(boundaryBuilder);
                newStroke.calculateBounds();
                strokesList.add(newStroke);
            }
        }
    }

}
