/*
 * Pairs each device parameter with its numeric protocol id. The instance getValue reads that id,
 * while the static getValue maps an id back to its constant.
 */
package com.renreria.smartpad.enums;

/**
 * Device parameters and their protocol ids.
 */
public enum SmartPadParameter {
    CONNECTION_INTERVAL(0x01),
    DATA_SESSION_ACCEPT_DURATION(0x02),
    BATTERY_LEVEL_REPORT_CHANGE(0x03),
    FILE_TRANSFER_SERVICE_REPORTING_TYPE(0x04),
    REAL_TIME_SERVICE_REPORTING_TYPE(0x05),
    USER_CONFIRMATION_TIMEOUT(0x06),
    USER_CONFIRMATION_START_ACK_DURATION(0x07),
    REPORT_DATA_SESSION_EVENTS(0x08),
    SMARTPAD_FW_PROTOCOL_LEVEL(0x09),
    PEN_DETECTED_NOTIFICATION_FLAG(0x0A),
    PEN_DETECTED_INDICATION_LED_MODE(0x0B),
    PEN_DETECTED_INDICATION_SOUND_EFFECT(0x0C),
    PEN_DETECTED_INDICATION_SOUND_VOL(0x0D),
    NOTE_WIDTH(0x0E),
    NOTE_HEIGHT(0x0F),
    POINTS_RATE(0x10),
    POINT_SIZE(0x11);

    /**
     * Protocol id, distinct among the constants, so the reverse lookup finds at most one match.
     */
    private final int value;

    SmartPadParameter(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns the parameter with the given id, or null if none has it.
     */
    public static SmartPadParameter getValue(int id) {
        // Linear search over all constants; ids without a constant yield null. Example:
        // getValue(0x0E) returns NOTE_WIDTH and getValue(0x12) returns null.
        for (SmartPadParameter parameter : values()) {
            if (parameter.value == id) {
                return parameter;
            }
        }
        return null;
    }
}
