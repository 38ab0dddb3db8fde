package com.renreria.cdl.deviceservices;

/**
 * The services an ink device can offer; {@link com.renreria.cdl.InkDevice#getDeviceService} hands
 * out the service of a type.
 */
public enum DeviceServiceType {
    FILE_TRANSFER_DEVICE_SERVICE,
    LIVE_MODE_DEVICE_SERVICE,
    /**
     * The service of the events and awaited user actions.
     */
    EVENT_DEVICE_SERVICE
}
