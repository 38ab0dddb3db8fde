/*
 * One callback type receives every kind of value read from the Smart Pad, each through its own
 * method, so one object can serve reads of different values. Failures come through the inherited
 * onError.
 */
package com.renreria.smartpad.callbacks;

import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadParameter;

import java.util.TreeMap;

/**
 * Values read from the Smart Pad.
 */
public interface GetSmartPadInfoCallback extends SmartPadCallback {
    void onDeviceNameReceived(String deviceName);

    void onDeviceIdReceived(String deviceId);

    void onElectronicSerialNumberReceived(String esn);

    void onFirmwareVersionReceived(FirmwareType firmwareType, String version);

    void onNoteSizeReceived(int width, int height);

    void onBatteryStatusReceived(int level, boolean isCharging);

    void onDateTimeReceived(long dateTime);

    void onParamValueReceived(SmartPadParameter param, int value);

    /**
     * TreeMap keeps the entries ordered by parameter id.
     */
    void onSupportedParamsReceived(TreeMap<Short, Integer> parameters);

    void onDeviceModeReceived(DeviceMode deviceMode);
}
