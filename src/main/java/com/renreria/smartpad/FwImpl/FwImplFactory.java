package com.renreria.smartpad.FwImpl;

/**
 * Picks the command set of a firmware compliance level.
 */
public class FwImplFactory {

    public static FwImpl createImpl(int level) {
        switch (level) {
            case 1:
                return new Fw001Impl();
            case 2:
                return new Fw010202Impl();
            case 3:
                return new Fw020102Impl();
            case 4:
                return new Fw020103Impl();
            case 5:
                return new Fw020200Impl();
            default:
                throw new IllegalArgumentException("Unsupported firmware level: " + level);
        }
    }
}
