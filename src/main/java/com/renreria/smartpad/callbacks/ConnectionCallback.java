package com.renreria.smartpad.callbacks;

/**
 * Connection state changes of the Smart Pad link.
 */
public interface ConnectionCallback {
    void onConnecting();

    /**
     * The link is ready for commands.
     */
    void onConnected();

    void onDisconnected();

    /**
     * The attempt ended without giving a link ready for commands.
     */
    void onConnectionFailed();
}
