package com.renreria.smartpad.enums;

/**
 * Steps of a firmware update, in the order they run.
 */
public enum FwUpdateState {
    /**
     * Keep this declaration order; it is the order the steps run in.
     */
    REQUESTING_FIRMWARE_UPDATE,
    STARTING_UPLOAD,
    UPLOADING_FIRMWARE,
    FINISHING_UPLOAD
}
