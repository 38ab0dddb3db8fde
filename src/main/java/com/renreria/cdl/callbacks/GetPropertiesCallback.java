package com.renreria.cdl.callbacks;

import com.renreria.cdl.enums.InkDeviceProperty;

import java.util.TreeMap;

/**
 * Receives the values of requested properties.
 */
public interface GetPropertiesCallback {

    /**
     * @param properties the value of every requested property the device supports
     */
    void onPropertiesRetrieved(TreeMap<InkDeviceProperty, Object> properties);
}
