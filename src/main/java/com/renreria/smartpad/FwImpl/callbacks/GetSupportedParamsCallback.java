package com.renreria.smartpad.FwImpl.callbacks;

import java.util.TreeMap;

/**
 * Supported parameter ids with their values.
 */
public interface GetSupportedParamsCallback extends CommandCallback {
    /**
     * TreeMap keeps the parameter ids sorted in ascending numeric order.
     */
    void onSuccess(TreeMap<Short, Integer> result);
}
