/*
 * Maps a firmware level constant from SmartPadClient to the FwImpl object holding that level's
 * command set, and creates a new instance on each call.
 */
package com.renreria.smartpad.FwImpl;

import com.renreria.smartpad.SmartPadClient;

/**
 * Picks the command set of a firmware compliance level.
 */
public class FwImplFactory {

    public static FwImpl createImpl(int level) {
        switch (level) {
            case SmartPadClient.FIRMWARE_0_0_1:
                return new Fw001Impl();
            case SmartPadClient.FIRMWARE_1_2_2:
                return new Fw010202Impl();
            case SmartPadClient.FIRMWARE_2_1_2:
                return new Fw020102Impl();
            case SmartPadClient.FIRMWARE_2_1_3:
                return new Fw020103Impl();
            case SmartPadClient.FIRMWARE_2_2_0:
                return new Fw020200Impl();
            // Any other level fails fast with IllegalArgumentException instead of falling back to
            // another level's command set.
            default:
                throw new IllegalArgumentException("Unsupported firmware level: " + level);
        }
    }
}
