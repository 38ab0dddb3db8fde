/*
 * Two callbacks that let a caller react to a retry or a cancel.
 */
package com.dorlaro;

public interface RetryCallBack {
    void onRetry();
    void onCancel();
}
