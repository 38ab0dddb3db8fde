/*
 * Client that reports FIRMWARE_1_2_2 as its compliance level and passes context and app id
 * unchanged to SmartPadClient.
 */
package com.renreria.smartpad.clients;

import android.content.Context;

import com.renreria.smartpad.SmartPadClient;

public class ColumbiaConsumerClient extends SmartPadClient {

    public ColumbiaConsumerClient(Context context, byte[] appId) {
        super(context, appId);
    }

    @Override
    public int getFirmwareComplianceLevel() {
        return FIRMWARE_1_2_2;
    }
}
