package com.renreria.smartpad.FwImpl.callbacks;

import com.renreria.smartpad.enums.SmartPadParameter;

/**
 * Value of one device parameter.
 */
public interface GetParamCallback extends CommandCallback {
    /**
     * value belongs to the param passed alongside it in the call.
     */
    void onSuccess(SmartPadParameter param, int value);
}
