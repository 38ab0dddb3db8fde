/*
 * Client that reports FIRMWARE_0_0_1 as its compliance level and passes context and app id
 * unchanged to SmartPadClient.
 */
package com.renreria.smartpad.clients;

import android.content.Context;

import com.renreria.smartpad.SmartPadClient;

public class DiscoveryClient extends SmartPadClient {

    public DiscoveryClient(Context context, byte[] appId) {
        super(context, appId);
    }

    @Override
    public int getFirmwareComplianceLevel() {
        return FIRMWARE_0_0_1;
    }
}
