package com.renreria.smartpad.FwImpl;

/**
 * Picks the command set of a firmware compliance level.
 */
public class FwImplFactory {

    public static FwImpl createImpl(int level) {
        switch (level) {
            case 1:
                return new Fw001Impl();
            default:
                throw new IllegalArgumentException("Unsupported firmware level: " + level);
        }
    }
}
