package com.renreria.cdl.deviceservices;

/**
 * A service of a connected ink device (file transfer, live mode, events).
 */
public interface InkDeviceService {
}
