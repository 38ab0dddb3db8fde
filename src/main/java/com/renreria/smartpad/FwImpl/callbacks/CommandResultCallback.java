package com.renreria.smartpad.FwImpl.callbacks;

/**
 * A command that only succeeds or fails.
 */
public interface CommandResultCallback extends CommandCallback {
    /**
     * Carries no value; only the command's completion is reported.
     */
    void onSuccess();
}
