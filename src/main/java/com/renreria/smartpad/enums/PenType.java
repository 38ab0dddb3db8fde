package com.renreria.smartpad.enums;

/**
 * Pen that drew a path, as coded in a path descriptor.
 */
public enum PenType {
    BALL_PEN,
    GEL_PEN,
    UNKNOWN;

    /**
     * Returns the pen type of the given code, UNKNOWN for codes without one.
     */
    public static PenType getValue(int code) {
        // Codes 0 and 1 map by ordinal; negative codes and codes of 2 or more give UNKNOWN. A new
        // pen must be declared before UNKNOWN.
        return code >= 0 && code < UNKNOWN.ordinal() ? values()[code] : UNKNOWN;
    }
}
