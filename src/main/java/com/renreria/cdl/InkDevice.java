/*
 * Declares what a device client offers once created: connecting with device info and a signature,
 * reading and writing device properties, obtaining services by type, listing available services,
 * reporting status, subscribing to alerts and disposing. Results of connect and the property calls
 * arrive through callbacks rather than return values.
 */
package com.renreria.cdl;

import com.renreria.cdl.callbacks.AlertsCallback;
import com.renreria.cdl.callbacks.ConnectionCallback;
import com.renreria.cdl.callbacks.GetPropertiesCallback;
import com.renreria.cdl.callbacks.SetPropertyCallback;
import com.renreria.cdl.deviceservices.DeviceServiceType;
import com.renreria.cdl.deviceservices.InkDeviceService;
import com.renreria.cdl.enums.InkDeviceProperty;
import com.renreria.cdl.enums.InkDeviceStatus;
import com.renreria.cdl.exceptions.DeviceIsBusyException;
import com.renreria.cdl.exceptions.InvalidValueTypeException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public interface InkDevice {
    void connect(InkDeviceInfo inkDeviceInfo, byte[] signature, ConnectionCallback callback);

    /**
     * Throws DeviceIsBusyException instead of queuing when the device cannot take the request.
     */
    void getProperties(List<InkDeviceProperty> inkDeviceProperties, GetPropertiesCallback callback) throws DeviceIsBusyException;

    /**
     * The value is an Object, so a mismatch with the property's expected type surfaces as
     * InvalidValueTypeException.
     */
    void setProperty(InkDeviceProperty property, Object value, SetPropertyCallback callback) throws UnsupportedEncodingException, InvalidValueTypeException, DeviceIsBusyException;

    InkDeviceService getDeviceService(DeviceServiceType deviceServiceType);

    void dispose();

    InkDeviceStatus getStatus();

    ArrayList<DeviceServiceType> getAvailableDeviceServices();

    void subscribe(AlertsCallback callback);
}
