/*
 * Client reporting FIRMWARE_2_1_2 as its compliance level, passing context and app id unchanged to
 * SmartPadClient.
 */
package com.renreria.smartpad.clients;

import android.content.Context;

import com.renreria.smartpad.SmartPadClient;

public class ViperClient extends SmartPadClient {

    public ViperClient(Context context, byte[] appId) {
        super(context, appId);
    }

    @Override
    public int getFirmwareComplianceLevel() {
        return FIRMWARE_2_1_2;
    }

}
