/*
 * Client that reports FIRMWARE_2_2_0 as its compliance level and passes context and app id
 * unchanged to SmartPadClient.
 */
package com.renreria.smartpad.clients;

import android.content.Context;

import com.renreria.smartpad.SmartPadClient;

public class BarberaClient extends SmartPadClient {

    public BarberaClient(Context context, byte[] appId) {
        super(context, appId);
    }

    @Override
    public int getFirmwareComplianceLevel() {
        return FIRMWARE_2_2_0;
    }
}
