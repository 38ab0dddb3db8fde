/*
 * Stand-in for the pad SDK's licence library (outside code, not served by any registry).
 * It keeps the licence check in force: every licence is refused and no right is granted.
 */
package com.renreria.bootstrap.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LicenseBootstrap {

    private LicenseBootstrap() {
    }

    /** Checks a licence token; this stand-in accepts none. */
    public static void initLicense(Context context, byte[] licence) throws LicenseTokenException {
        throw new LicenseTokenException("The licence is not valid.");
    }

    /** Whether the loaded licence grants a right; with no valid licence, none is granted. */
    public static boolean hasRight(String right) {
        return false;
    }

    /** Reads a stream to its end. */
    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
