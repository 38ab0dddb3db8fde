package com.renreria.inkcanvas.gestures;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.renreria.inkcanvas.gestures.detectors.TransformationDetector;

/**
 * <p>
 *      This class maintains a transformation matrix describing the canvas transformation state.
 * </p>
 */
public class DefaultGestureHandler implements GestureHandler {

    private static final float INITIAL_SCALING_FACTOR  = 1.0f;
    private static final float INITIAL_ROTATION_DEGREES  = 0.0f;
    private static final float INITIAL_TRANSLATION_FACTOR  = 0.0f;

    private TransformationDetector transformationDetector;

    private float currentScalingFactor = INITIAL_SCALING_FACTOR;
    private float currentTranslationX = INITIAL_TRANSLATION_FACTOR;
    private float currentTranslationY = INITIAL_TRANSLATION_FACTOR;
    private float currentRotation = INITIAL_ROTATION_DEGREES;

    private float minScalingFactor;
    private float maxScalingFactor;
    private float deltaScalingFactor;
    private float maxTranslationX;
    private float maxTranslationY;
    private float maxRotation;

    private boolean bScale = false;
    private boolean bTranslate = false;
    private boolean bRotate = false;


    private Matrix mx = new Matrix();
    private Matrix mxInv = new Matrix();

    /**
     * This methods receives motion events and tells if they represent a transformation gesture.
     *
     */
    public boolean processTouchInput(View view, MotionEvent event) {
        return transformationDetector.detectTouchInput(view, event);
    }
    /**
     * Current matrix
     * @return the current transformation matrix
     */
    public Matrix getMatrix() {
        // Returns the live instance, which later gestures keep changing.
        return mx;
    }
    /**
     * Inverse matrix
     *
     * @return the inverse of the current transformation matrix
     */
    public Matrix getInverseMatrix() {
        return mxInv;
    }

    /**
     * This method allows enabling canvas scaling without translation or rotation.
     *
     */
    public void enableCanvasScaling(float min, float max) {
        bScale = true;
        minScalingFactor = min;
        maxScalingFactor = max;
    }

    /**
     * This method allows disabling canvas scaling without translating or rotating.
     *
     */
    public void disableCanvasScaling() {
        bScale = false;
    }

    /**
     * This method allows enabling canvas translation without rotating or scaling.
     *
     */
    public void enableCanvasTranslation(float maxTranslateX, float maxTranslateY) {
        bTranslate = true;
        this.maxTranslationX = maxTranslateX;
        this.maxTranslationY = maxTranslateY;
    }

    /**
     * This method allows disabling canvas translation without rotating or scaling.
     *
     */
    public void disableCanvasTranslation() {
        bTranslate = false;
    }

    /**
     * This method allows enabling canvas rotation without scaling or translating.
     *
     */
    public void enableCanvasRotation(float max) {
        bRotate = true;
        this.maxRotation = max;
    }

    /**
     * This method allows disabling canvas rotation without scaling or translating.
     *
     */
    public void disableCanvasRotation() {
        bRotate = false;
    }


    public DefaultGestureHandler(View view) {
        // The view size is read here, so the handler should be built after the view has been laid
        // out.
        transformationDetector = new TransformationDetector(view.getWidth(), view.getHeight()){
            @Override
            public void onTransforming(double scaling, float translationX, float translationY, float rotation, float centerX, float centerY) {

                float deltaX = translationX;
                float deltaY = translationY;

                if (bRotate) {
                    float deltaTheta = rotation;

                    currentRotation += deltaTheta;
                    // Wraps the accumulated angle into the range -180 to 180 degrees before
                    // clamping, so 190 becomes -170.
                    if (currentRotation < -180.0f) {
                        currentRotation = currentRotation + 360;
                    }
                    if (currentRotation > 180.0f) {
                        currentRotation = currentRotation - 360;
                    }

                    // The limit is symmetric, so maxRotation must be non-negative. When the limit
                    // is hit, this event applies no rotation at all, rather than the part that
                    // would reach the limit, so the matrix may stop short of the stored angle.
                    if (currentRotation > maxRotation) {
                        currentRotation = maxRotation;
                        deltaTheta=0.0f;
                    } else if (currentRotation < -maxRotation) {
                        currentRotation = -maxRotation;
                        deltaTheta=0.0f;
                    }

                    // Operations are post-concatenated in the order rotate, scale, translate, each
                    // about the gesture centre except translation.
                    mx.postRotate(deltaTheta,centerX,centerY);
                }

                if (bScale) {
                    deltaScalingFactor = (float)scaling;
                    // The bounds test compares the product. For example, at current 2.0 with delta
                    // 0.75 the product is 1.5; if min is 1.6, delta becomes 0.8 and the factor lands
                    // exactly on min.
                    if (deltaScalingFactor<1.0f && (currentScalingFactor*deltaScalingFactor<minScalingFactor)) {
                        deltaScalingFactor = minScalingFactor/currentScalingFactor;
                    } else if (deltaScalingFactor>1.0f && (currentScalingFactor*deltaScalingFactor>=maxScalingFactor)) {
                        deltaScalingFactor = maxScalingFactor/currentScalingFactor;
                    }
                    currentScalingFactor *= deltaScalingFactor;
                    mx.postScale(deltaScalingFactor, deltaScalingFactor, centerX, centerY);
                }

                if (bTranslate) {
                    // accumulate translation values
                    currentTranslationX += deltaX;
                    currentTranslationY += deltaY;

                    // As with rotation, a clamped axis drops the whole delta for this event while
                    // the counter is set to the limit, so the counter and the matrix can drift
                    // apart. The limits are symmetric and must be non-negative.
                    if (currentTranslationX > maxTranslationX) {
                        currentTranslationX = maxTranslationX;
                        deltaX=0.0f;
                    } else if (currentTranslationX < -maxTranslationX) {
                        currentTranslationX = -maxTranslationX;
                        deltaX=0.0f;
                    }
                    if (currentTranslationY > maxTranslationY) {
                        currentTranslationY = maxTranslationY;
                        deltaY=0.0f;
                    } else if (currentTranslationY < -maxTranslationY) {
                        currentTranslationY = -maxTranslationY;
                        deltaY=0.0f;
                    }

                    mx.postTranslate(deltaX, deltaY);
                }

                // Recomputed after every event so getInverseMatrix stays in step with getMatrix.
                // If mx is singular, invert fails and mxInv keeps its previous value.
                mx.invert(mxInv);

            }

            @Override
            public void onGestureEnded() {
            }
        };
    }
}
