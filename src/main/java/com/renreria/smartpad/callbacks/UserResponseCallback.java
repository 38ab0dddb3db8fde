package com.renreria.smartpad.callbacks;

/**
 * The app's answer to a transferred file, handed back to the sync chain.
 */
public interface UserResponseCallback {
    /**
     * @param consumed true to delete the file on the device, false to keep it
     */
    void onFileConsumed(boolean consumed);

    /**
     * @param retry true to keep the file and download it again, false to delete it
     */
    void onCRCFailResponse(boolean retry);
}
