package com.renreria.cdl.callbacks;

/**
 * Reports the connection to an ink device; problems are reported as alerts
 * ({@link AlertsCallback}).
 */
public interface ConnectionCallback {

    /**
     * The device accepted this application and is ready; called again after each reconnection.
     */
    void onConnected();
}
