package com.renreria.smartpad.clients;

import android.content.Context;

import com.renreria.smartpad.SmartPadClient;

/**
 * Columbia Creative client
 */
public class ColumbiaCreativeClient extends SmartPadClient {

    /**
     * Constructs SmartPad Client.
     *
     * @param context Android context
     */
    public ColumbiaCreativeClient(Context context, byte[] appId) {
        // The app id is passed unchanged to the base client.
        super(context, appId);
    }


    /**
     * Level 4 places this client between ViperClient at 3 and BarberaClient at 5.
     */
    @Override
    public int getFirmwareComplianceLevel() {
        return FIRMWARE_2_1_3;
    }
}
