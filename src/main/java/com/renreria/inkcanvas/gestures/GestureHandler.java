package com.renreria.inkcanvas.gestures;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * Takes the touch input that forms a gesture and keeps the canvas transformation it makes.
 */
public interface GestureHandler {

    /**
     * @return true when the event belongs to a gesture and must not be inked
     */
    boolean processTouchInput(View view, MotionEvent event);

    /**
     * @return the inverse of the canvas transformation, mapping view points to canvas points
     */
    Matrix getInverseMatrix();
}
