package com.renreria.smartpad.FwImpl.callbacks;

/**
 * Note size in device units.
 */
public interface GetNoteSizeCallback extends CommandCallback {
    /**
     * Both values come as one pair, in device units.
     */
    void onSuccess(int width, int height);
}
