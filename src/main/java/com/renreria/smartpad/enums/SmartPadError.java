package com.renreria.smartpad.enums;

/**
 * Enumeration of errors that can be encountered while using the SDK.
 */
public enum SmartPadError {

    // SDK errors
    /**
     * The command has been used while the device was disconnected.
     */
    ERROR_DEVICE_NOT_CONNECTED(0),
    /**
     * Codes below 100 come from the SDK itself; the later ranges group device response errors by
     * hundreds.
     */
    ERROR_DEVICE_IS_BUSY(1),
    /**
     * Unsupported protocol.
     */
    ERROR_UNSUPPORTED_DEVICE(2),
    /**
     * The command has been used in an incorrect operational mode.
     */
    ERROR_INVALID_STATE(3),
    /**
     * The Intuos Pro Paper Edition device is currently experiencing problems with performing the command.
     */
    ERROR_DEVICE_CANNOT_PROCESS_THE_COMMAND(4),
    /**
     * The command was not sent to the Intuos Pro Paper Edition device, it is not in the Command Characteristics.
     */
    ERROR_COMMAND_NOT_SUPPORTED_BY_THE_DEVICE(5),
    ERROR_COMMAND_FAILED_TO_SEND(6),
    ERROR_SENT_DATA_IS_NOT_VALID(7),
    /**
     * Error occurred during parsing the response received from Intuos Pro Paper Edition device.
     */
    ERROR_INVALID_DATA_RECEIVED(8),
    /**
     * No response received from the device
     */
    ERROR_NO_RESPONSE_RECEIVED(9),
    /**
     * Location service is disabled.
     */
    ERROR_LOCATION_DISABLED(10),

    // General response errors
    ERROR_DEVICE_IN_USER_CONFIRMATION(100),
    /**
     * The supplied Central MAC address does not match any corresponding entry in the internal Central whitelist.
     */
    ERROR_DEVICE_NOT_RECOGNIZED_AND_IN_USER_CONFIRMATION(101),
    /**
     * The APPROVE command has been sent to the Intuos Pro Paper Edition device in some incorrect state (e.g. USB mode).
     */
    ERROR_DEVICE_NOT_IN_USER_CONFIRMATION(102),
    /**
     * The MAC address does not match an entry in the bonding database.
     */
    ERROR_CENTRAL_IS_NOT_RECOGNIZED(103),
    /**
     * You have tried to establish data communication without authorization.
     */
    ERROR_NOT_AUTH_FOR_DATA_SESSION(104),
    /**
     * Host tried to execute LTK exchange and user confirmation while another user confirmation is in progress.
     */
    ERROR_AUTH_IN_PROGRESS(105),
    /**
     * Device failed to receive user confirmation from user in the given time to do it after starting the authorization process.
     */
    ERROR_USER_CONFIRMATION_TIMEOUT(106),
    /**
     * Host application ID is different from one in the Smart Pad - for example, the Renreria Notes 2
     * is attempting to connect to a device that had previously been paired with another application.
     */
    APPLICATION_ID_MISMATCH(107),

    // Data transfer errors
    /**
     * The file you have received has been corrupted. You have to sync it again.
     */
    ERROR_CRC_CHECK_FAILED(200),
    /**
     * This is separate from ERROR_COMMAND_FAILED_TO_SEND (6), which is in the SDK range; the two
     * are not interchangeable.
     */
    ERROR_COMMAND_SEND_FAILED(201),
    /**
     * You have tried to list files although there are no files stored in the memory.
     */
    ERROR_NO_FILES_IN_MEMORY(202),
    /**
     * Synchronization has been interrupted by user from Renreria Notes.
     */
    ERROR_SYNC_INTERRUPTED_BY_USER(203),

    // Device parameter errors
    /**
     * The Intuos Pro Paper Edition device name that will be saved must not be empty.
     */
    ERROR_DEVICE_NAME_IS_EMPTY(300),
    /**
     * The firmware type is unknown to the Intuos Pro Paper Edition device and so it cannot be updated.
     */
    ERROR_UNSUPPORTED_FIRMWARE_TYPE(301),
    /**
     * The host application attempts to read a nonexistent parameter.
     */
    ERROR_INVALID_PARAMETER_ID(302),
    /**
     * The host application has attempted to set a read-only parameter.
     */
    ERROR_READONLY_PARAMETER(400),
    /**
     * The host application has attempted to use a nonexistent operational mode.
     */
    ERROR_OPERATIONAL_MODE_NOT_SUPPORTED(401),
    /**
     * The Intuos Pro Paper Edition device was unable to set the requested property.
     */
    ERROR_DEVICE_WAS_UNABLE_TO_SET_PROPERTY(402),

    // Firmware update errors
    /**
     * Firmware update failed
     */
    ERROR_FIRMWARE_UPDATE_FAILED(500),
    /**
     * Unknown error occured
     */
    ERROR_UNKNOWN(600);

    /**
     * The numeric code is kept apart from the ordinal so codes can be sparse, for example 302
     * followed by 400.
     */
    private final int value;

    SmartPadError(final int errorCode) {
        this.value = errorCode;
    }

    /**
     * Returns the error matching the given numeric code.
     *
     * @param errorCode
     *            Numeric error code.
     * @return {@link SmartPadError} instance for the given error code, or null if none matches.
     */
    public static SmartPadError getValue(final int errorCode) {
        // This is a linear search over all constants, and the first match wins. Codes must stay
        // unique, or the later duplicates can never be returned.
        for (final SmartPadError error : SmartPadError.values()) {
            if (error.value == errorCode) {
                return error;
            }
        }

        // Callers must handle null for unknown codes; there is no fallback to ERROR_UNKNOWN.
        return null;
    }

    /**
     * Returns the numeric value of the given error.
     *
     * @return Error code.
     */
    public int getValue() {
        return value;
    }
}
