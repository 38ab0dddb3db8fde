package com.renreria.smartpad.callbacks;

/**
 * Results of checkAuthorization (onAuthorizationSuccess) and authorize (onUserConfirmationSuccess).
 */
public interface HandshakeCallback extends SmartPadCallback {
    void onAuthorizationSuccess();

    /**
     * Signals that authorize succeeded; checkAuthorization reports through onAuthorizationSuccess.
     */
    void onUserConfirmationSuccess();
}
