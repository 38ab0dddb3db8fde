/*
 * Creates a device client only when the license grants a matching right, and otherwise throws
 * InvalidLicenseException.
 */
package com.renreria.cdl;

import android.content.Context;

import com.renreria.bootstrap.lib.InvalidLicenseException;
import com.renreria.bootstrap.lib.LicenseBootstrap;
import com.renreria.cdl.enums.InkDeviceType;

public class InkDeviceFactory {
    public static InkDevice createClient(Context context, InkDeviceInfo deviceInfo) throws InvalidLicenseException {
        // The general CDL_ACCESS right covers every device type except PHU_111 and
        // MB_AUGMENTED_PAPER, which need their own type-specific permission.
        boolean accessControl = deviceInfo.getDeviceType() != InkDeviceType.PHU_111 && deviceInfo.getDeviceType() != InkDeviceType.MB_AUGMENTED_PAPER && LicenseBootstrap.hasRight("CDL_ACCESS");

        // Either the device type's own permission or the general right is enough.
        if (LicenseBootstrap.hasRight(deviceInfo.getDeviceType().permission) || accessControl) {
            return new SmartPadDevice(context, deviceInfo);
        }

        throw new InvalidLicenseException("You don't have rights for this operation.");
    }
}
