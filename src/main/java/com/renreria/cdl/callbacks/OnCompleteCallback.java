package com.renreria.cdl.callbacks;

/**
 * Provides a callback method to signal completion of an operation
 */
public interface OnCompleteCallback {
    /**
     * Will be called after the requested operation has completed
     */
    void onComplete();
}
