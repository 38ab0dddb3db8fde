package com.renreria.smartpad.FwImpl.callbacks;

/**
 * A command whose result is a text.
 */
public interface CommandStringResultCallback extends CommandCallback {
    /**
     * Receives the text result once the command has succeeded.
     */
    void onSuccess(String value);
}
