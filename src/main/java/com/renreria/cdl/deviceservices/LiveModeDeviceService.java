package com.renreria.cdl.deviceservices;

import android.graphics.Matrix;

import com.renreria.cdl.callbacks.LiveModeCallback;
import com.renreria.cdl.callbacks.OnCompleteCallback;
import com.renreria.cdl.exceptions.InvalidOperationException;

/**
 * Specialized {@link InkDeviceService} for
 * collecting stream of ink points from the device and
 * casting them for the client.
 */
public interface LiveModeDeviceService extends InkDeviceService {

    /**
     * Enabled stream of points from the device.
     *
     * @param callback Implemented callback methods for streaming.
     * @param completeCallback Called when enabling has completed.
     * @throws InvalidOperationException Thrown if the operation cannot be performed.
     */
    void enable(LiveModeCallback callback, OnCompleteCallback completeCallback) throws InvalidOperationException;

    /**
     * Interrupt streaming of points from the device.
     *
     * @param callback Called when disabling has completed.
     */
    void disable(OnCompleteCallback callback) throws InvalidOperationException;

    /**
     * Returns true if {@link LiveModeDeviceService} is enabled.
     */
    boolean isEnabled();

    /**
     * Gets transformation matrix for point transformations and translations.
     * @return {@link Matrix}
     */
    Matrix getTransformationMatrix();

    /**
     * Sets transformation matrix for point transformations and translations.
     * Allows for stream offsetting, scaling and positioning.
     * @param mtx The matrix for transformations
     */
    void setTransformationMatrix(Matrix mtx);
}
