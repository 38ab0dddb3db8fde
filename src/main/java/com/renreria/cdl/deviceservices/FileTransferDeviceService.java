package com.renreria.cdl.deviceservices;

import android.graphics.Matrix;

import com.renreria.cdl.callbacks.FileTransferCallback;
import com.renreria.cdl.callbacks.OnCompleteCallback;
import com.renreria.cdl.exceptions.InvalidOperationException;

/**
 * Specialized {@link InkDeviceService} for
 * transferring ink documents from the connected device as {@link com.renreria.cdlcore.InkDocument} instances
 */
public interface FileTransferDeviceService extends InkDeviceService {

    /**
     * Enables stream of files transfer to SDK.
     *
     * @param continuous                 If true, pages saved on the device later are transferred too,
     *                                   until disabled; otherwise the transfer ends after the stored pages
     * @param streamCallback             Implemented callback methods for streaming.
     * @param callback                   Called when enabling has completed.
     * @throws InvalidOperationException Thrown if the operation cannot be performed.
     */
    void enable(boolean continuous, FileTransferCallback streamCallback, OnCompleteCallback callback) throws InvalidOperationException;

    /**
     * Interrupt transfer of files that are on the device.
     *
     * @param callback Called when disabling has completed.
     */
    void disable(OnCompleteCallback callback) throws InvalidOperationException;

    /**
     * Returns true if {@link FileTransferDeviceService} is enabled.
     */
    boolean isEnabled();

    /**
     * Gets transformation matrix for point transformations and translations.
     *
     * @return {@link Matrix}
     */
    Matrix getTransformationMatrix();

    /**
     * Sets transformation matrix for point transformations and translations.
     * Allows for stream offsetting, scaling and positioning.
     *
     * @param mtx The matrix for transformations
     */
    void setTransformationMatrix(Matrix mtx);
}
