package com.renreria.smartpad.enums;

/**
 * Where a point falls within its stroke.
 */
public enum PathPointPhase {
    BEGIN,
    MOVE,
    END
}
