/*
 * Translates device property reads and writes into SmartPadClient commands and reports each
 * outcome through a Callback. getProperty and setProperty save the client's current callbacks,
 * install this class's own listener, record the requested property and send a command. Some
 * properties are answered at once, with fixed values or errors, depending on the firmware
 * compliance level. The listeners map the device answer or SmartPadError back to the requested
 * property. Every report goes through onPropertyValueReceived, onPropertySet or
 * reportInkDeviceError, each of which first restores the saved client callbacks. The saved
 * callbacks and requestedProperty are single fields, so only one request may be outstanding at a
 * time.
 */
package com.renreria.cdl;

import com.renreria.cdl.enums.InkDeviceError;
import com.renreria.cdl.enums.InkDeviceProperty;
import com.renreria.cdl.exceptions.InvalidValueTypeException;
import com.renreria.smartpad.SmartPadClient;
import com.renreria.smartpad.callbacks.GetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.SetSmartPadInfoCallback;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;

import java.io.UnsupportedEncodingException;
import java.util.TreeMap;

class PropertyManager {
    private SmartPadClient client;
    /**
     * Receives every report. Each report calls it without a null check, so it must be set by the
     * two-argument constructor or by setCallback before any request finishes.
     */
    private Callback callback;

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Leaves callback null, so setCallback has to be called before the first request.
     */
    PropertyManager(SmartPadClient client) {
        this.client = client;
    }

    PropertyManager(SmartPadClient client, Callback callback) {
        this.client = client;
        this.callback = callback;
    }

    /**
     * Most answers arrive later through getSmartPadInfoCallback, but some cases end here. On
     * FIRMWARE_0_0_1, note width and height report the fixed values 21600 and 14800. At or below
     * FIRMWARE_1_2_2, point rate and point size report 200 and 1. These immediate reports restore
     * the saved callbacks before getProperty returns, so the listener installed above is already
     * gone again.
     */
    void getProperty(final InkDeviceProperty requestedProperty) {
        // Each request first saves the client's current callbacks so that its answer or error can
        // put them back. Note that the get path installs only the get callback, and the set path
        // installs only the set callback.
        originalGetCallback = client.getDeviceInfoCallback();
        originalSetCallback = client.getSetDeviceInfoCallback();
        client.setGetDeviceInfoCallback(getSmartPadInfoCallback);
        // Must be set before the command is sent, because the listeners read it to decide which
        // part of an answer to report.
        this.requestedProperty = requestedProperty;
        switch (requestedProperty) {
            case DEVICE_NAME:
                client.getDeviceName();
                break;
            case DEVICE_ID:
                client.getDeviceID();
                break;
            case ELECTRONIC_SERIAL_NUMBER:
                if (client.getFirmwareComplianceLevel() == SmartPadClient.FIRMWARE_0_0_1) {
                    reportInkDeviceError(InkDeviceError.UNSUPPORTED_PROPERTY);
                } else {
                    client.getESN();
                }
                break;
            case FIRMWARE_VERSION_BLE:
                client.getFirmwareVersion(FirmwareType.BLE);
                break;
            case FIRMWARE_VERSION_MCU:
                client.getFirmwareVersion(FirmwareType.MCU);
                break;
            case NOTE_WIDTH:
                if (client.getFirmwareComplianceLevel() == SmartPadClient.FIRMWARE_0_0_1) {
                    onPropertyValueReceived(requestedProperty, 21600);
                } else {
                    // This branch runs only when the level is not FIRMWARE_0_0_1, so getParam's
                    // own level check passes and the request is always sent.
                    getParam(SmartPadParameter.NOTE_WIDTH);
                }
                break;
            case NOTE_HEIGHT:
                if (client.getFirmwareComplianceLevel() == SmartPadClient.FIRMWARE_0_0_1) {
                    onPropertyValueReceived(requestedProperty, 14800);
                } else {
                    getParam(SmartPadParameter.NOTE_HEIGHT);
                }
                break;
            // BATTERY_LEVEL and IS_CHARGING send the same request. onBatteryStatusReceived picks
            // the level or the charging flag according to requestedProperty.
            case BATTERY_LEVEL:
                client.getBatteryState();
                break;
            case IS_CHARGING:
                client.getBatteryState();
                break;
            case DATE_TIME:
                client.getDateTime();
                break;
            case CURRENT_OPERATIONAL_STATE:
                // As with the serial number, level 1 gets the error and no device state request.
                if (client.getFirmwareComplianceLevel() == SmartPadClient.FIRMWARE_0_0_1) {
                    reportInkDeviceError(InkDeviceError.UNSUPPORTED_PROPERTY);
                } else {
                    client.getDeviceState();
                }
                break;
            case CONNECTION_INTERVAL:
                getParam(SmartPadParameter.CONNECTION_INTERVAL);
                break;
            case DATA_SESSION_ACCEPT_DURATION:
                getParam(SmartPadParameter.DATA_SESSION_ACCEPT_DURATION);
                break;
            case BATTERY_LEVEL_REPORT_CHANGE:
                getParam(SmartPadParameter.BATTERY_LEVEL_REPORT_CHANGE);
                break;
            case FILE_TRANSFER_SERVICE_REPORTING_TYPE:
                getParam(SmartPadParameter.FILE_TRANSFER_SERVICE_REPORTING_TYPE);
                break;
            case REAL_TIME_SERVICE_REPORTING_TYPE:
                getParam(SmartPadParameter.REAL_TIME_SERVICE_REPORTING_TYPE);
                break;
            case USER_CONFIRMATION_TIMEOUT:
                getParam(SmartPadParameter.USER_CONFIRMATION_TIMEOUT);
                break;
            case USER_CONFIRMATION_START_ACK_DURATION:
                getParam(SmartPadParameter.USER_CONFIRMATION_START_ACK_DURATION);
                break;
            case REPORT_DATA_SESSION_EVENTS:
                getParam(SmartPadParameter.REPORT_DATA_SESSION_EVENTS);
                break;
            case SMARTPAD_FW_PROTOCOL_LEVEL:
                getParam(SmartPadParameter.SMARTPAD_FW_PROTOCOL_LEVEL);
                break;
            case PEN_DETECTED_NOTIFICATION_FLAG:
                getParam(SmartPadParameter.PEN_DETECTED_NOTIFICATION_FLAG);
                break;
            case PEN_DETECTED_INDICATION_LED_MODE:
                getParam(SmartPadParameter.PEN_DETECTED_INDICATION_LED_MODE);
                break;
            case PEN_DETECTED_INDICATION_SOUND_EFFECT:
                getParam(SmartPadParameter.PEN_DETECTED_INDICATION_SOUND_EFFECT);
                break;
            case PEN_DETECTED_INDICATION_SOUND_VOL:
                getParam(SmartPadParameter.PEN_DETECTED_INDICATION_SOUND_VOL);
                break;
            case POINTS_RATE:
                if (client.getFirmwareComplianceLevel() <= SmartPadClient.FIRMWARE_1_2_2) {
                    onPropertyValueReceived(requestedProperty, 200);
                } else {
                    getParam(SmartPadParameter.POINTS_RATE);
                }
                break;
            case POINT_SIZE:
                if (client.getFirmwareComplianceLevel() <= SmartPadClient.FIRMWARE_1_2_2) {
                    onPropertyValueReceived(requestedProperty, 1);
                } else {
                    getParam(SmartPadParameter.POINT_SIZE);
                }
                break;
            // Properties with no case here, such as DATA_SESSION-unrelated enum members not listed
            // above, report UNSUPPORTED_PROPERTY at once and restore the callbacks.
            default:
                reportInkDeviceError(InkDeviceError.UNSUPPORTED_PROPERTY);
        }
    }

    /**
     * The null check runs after the set callback has already been swapped in. A null value
     * therefore leaves the client holding setSmartPadInfoCallback, with no restore.
     */
    public void setProperty(InkDeviceProperty property, Object value) throws
            UnsupportedEncodingException, InvalidValueTypeException {
        // Type errors are thrown to the caller and never go through the callback. DEVICE_NAME
        // needs a String, DATE_TIME a Long, and generic parameters an Integer. For example,
        // setProperty(DATE_TIME, 5) throws "Long expected!" because 5 boxes to Integer. Like the
        // null case, these throws return without restoring the saved callbacks.
        originalGetCallback = client.getDeviceInfoCallback();
        originalSetCallback = client.getSetDeviceInfoCallback();
        client.setSetDeviceInfoCallback(setSmartPadInfoCallback);
        this.requestedProperty = property;
        if (value == null) {
            throw new NullPointerException("Property value cannot be null.");
        }
        // Read-only properties report READ_ONLY_PROPERTY without contacting the device.
        // IS_CHARGING and both firmware versions have no case here, so they fall to default and
        // report UNSUPPORTED_PROPERTY.
        switch (property) {
            case DEVICE_NAME:
                if (!(value instanceof String)) {
                    throw new InvalidValueTypeException("String expected!");
                }
                // Sent on every compliance level. The reply comes through onDeviceNameSet or
                // through the set listener's onError.
                client.setDeviceName((String) value);
                break;
            case DEVICE_ID:
                reportInkDeviceError(InkDeviceError.READ_ONLY_PROPERTY);
                break;
            case ELECTRONIC_SERIAL_NUMBER:
                reportInkDeviceError(InkDeviceError.READ_ONLY_PROPERTY);
                break;
            case NOTE_WIDTH:
                reportInkDeviceError(InkDeviceError.READ_ONLY_PROPERTY);
                break;
            case NOTE_HEIGHT:
                reportInkDeviceError(InkDeviceError.READ_ONLY_PROPERTY);
                break;
            case BATTERY_LEVEL:
                reportInkDeviceError(InkDeviceError.READ_ONLY_PROPERTY);
                break;
            case CURRENT_OPERATIONAL_STATE:
                reportInkDeviceError(InkDeviceError.READ_ONLY_PROPERTY);
                break;
            case CONNECTION_INTERVAL:
                setParam(SmartPadParameter.CONNECTION_INTERVAL, value);
                break;
            case DATA_SESSION_ACCEPT_DURATION:
                setParam(SmartPadParameter.DATA_SESSION_ACCEPT_DURATION, value);
                break;
            case DATE_TIME:
                if (!(value instanceof Long)) {
                    throw new InvalidValueTypeException("Long expected!");
                }
                client.setDateTime((Long) value);
                break;
            case BATTERY_LEVEL_REPORT_CHANGE:
                setParam(SmartPadParameter.BATTERY_LEVEL_REPORT_CHANGE, value);
                break;
            case FILE_TRANSFER_SERVICE_REPORTING_TYPE:
                setParam(SmartPadParameter.FILE_TRANSFER_SERVICE_REPORTING_TYPE, value);
                break;
            case REAL_TIME_SERVICE_REPORTING_TYPE:
                setParam(SmartPadParameter.REAL_TIME_SERVICE_REPORTING_TYPE, value);
                break;
            case USER_CONFIRMATION_TIMEOUT:
                setParam(SmartPadParameter.USER_CONFIRMATION_TIMEOUT, value);
                break;
            case USER_CONFIRMATION_START_ACK_DURATION:
                setParam(SmartPadParameter.USER_CONFIRMATION_START_ACK_DURATION, value);
                break;
            case REPORT_DATA_SESSION_EVENTS:
                setParam(SmartPadParameter.REPORT_DATA_SESSION_EVENTS, value);
                break;
            case SMARTPAD_FW_PROTOCOL_LEVEL:
                setParam(SmartPadParameter.SMARTPAD_FW_PROTOCOL_LEVEL, value);
                break;
            case PEN_DETECTED_NOTIFICATION_FLAG:
                setParam(SmartPadParameter.PEN_DETECTED_NOTIFICATION_FLAG, value);
                break;
            case PEN_DETECTED_INDICATION_LED_MODE:
                setParam(SmartPadParameter.PEN_DETECTED_INDICATION_LED_MODE, value);
                break;
            case PEN_DETECTED_INDICATION_SOUND_EFFECT:
                setParam(SmartPadParameter.PEN_DETECTED_INDICATION_SOUND_EFFECT, value);
                break;
            case PEN_DETECTED_INDICATION_SOUND_VOL:
                setParam(SmartPadParameter.PEN_DETECTED_INDICATION_SOUND_VOL, value);
                break;
            case POINTS_RATE:
                setParam(SmartPadParameter.POINTS_RATE, value);
                break;
            case POINT_SIZE:
                setParam(SmartPadParameter.POINT_SIZE, value);
                break;
            default:
                reportInkDeviceError(InkDeviceError.UNSUPPORTED_PROPERTY);
        }
    }

    private void getParam(SmartPadParameter param) {
        // Generic parameters are unavailable on compliance level 1. The error goes through
        // reportInkDeviceError, which also restores the saved client callbacks.
        if (client.getFirmwareComplianceLevel() == SmartPadClient.FIRMWARE_0_0_1) {
            reportInkDeviceError(InkDeviceError.UNSUPPORTED_PROPERTY);
        } else {
            client.getParam(param);
        }
    }

    /**
     * The type check runs before the level check, so a wrong type throws even on FIRMWARE_0_0_1. A
     * Long or Short also fails: 100L for POINTS_RATE throws "Integer expected!".
     */
    private void setParam(SmartPadParameter param, Object value) throws InvalidValueTypeException {
        if (!(value instanceof Integer)) {
            throw new InvalidValueTypeException("Integer expected!");
        }
        int intValue = (Integer) value;
        if (client.getFirmwareComplianceLevel() == SmartPadClient.FIRMWARE_0_0_1) {
            reportInkDeviceError(InkDeviceError.UNSUPPORTED_PROPERTY);
        } else {
            client.setParam(param, intValue);
        }
    }

    interface GetPropertyCallback {
        void onPropertyReceived(InkDeviceProperty property,
                                Object value);

        void onError(InkDeviceError error);
    }

    /**
     * Receives the end of a request: a value that was read, a completed write of
     * requestedProperty, or an InkDeviceError.
     */
    interface Callback {
        void onPropertyValueReceived(InkDeviceProperty property, Object value);

        void onPropertySet(InkDeviceProperty property);

        void onError(InkDeviceError error);
    }

    /**
     * Restoring before notifying lets the receiver start the next request from inside this
     * callback. That request then saves the client's real callbacks rather than this class's
     * listeners.
     */
    private void onPropertyValueReceived(InkDeviceProperty property,
                                         Object value) {
        restoreCallbacks();
        callback.onPropertyValueReceived(property, value);
    }

    /**
     * Reports requestedProperty, not what the device confirmed. Any success event that arrives
     * while the set listener is installed ends the current request. This includes file deletion,
     * reset to defaults and a mode switch.
     */
    private void onPropertySet() {
        restoreCallbacks();
        callback.onPropertySet(requestedProperty);
    }

    /**
     * Installed only during a get request. Each branch labels the answer with requestedProperty
     * rather than with the command that produced it.
     */
    private GetSmartPadInfoCallback getSmartPadInfoCallback = new GetSmartPadInfoCallback() {

        @Override
        public void onDeviceNameReceived(String deviceName) {
            onPropertyValueReceived(requestedProperty, deviceName);
        }

        @Override
        public void onDeviceIdReceived(String deviceId) {
            onPropertyValueReceived(requestedProperty, deviceId);
        }

        @Override
        public void onElectronicSerialNumberReceived(String esn) {
            onPropertyValueReceived(requestedProperty, esn);
        }

        // A version for the other firmware type is ignored. The listener then stays installed and
        // the request stays open until a matching answer or an error arrives.
        @Override
        public void onFirmwareVersionReceived(FirmwareType firmwareType, String fwVer) {
            if (firmwareType == FirmwareType.BLE && requestedProperty == InkDeviceProperty.FIRMWARE_VERSION_BLE) {
                onPropertyValueReceived(requestedProperty, fwVer);
            } else if (firmwareType == FirmwareType.MCU && requestedProperty == InkDeviceProperty.FIRMWARE_VERSION_MCU) {
                onPropertyValueReceived(requestedProperty, fwVer);
            }
        }

        // One answer carries both sizes. requestedProperty selects which one is reported, boxed as
        // an Integer.
        @Override
        public void onNoteSizeReceived(int width, int height) {
            if (requestedProperty == InkDeviceProperty.NOTE_WIDTH) {
                onPropertyValueReceived(requestedProperty, width);
            } else if (requestedProperty == InkDeviceProperty.NOTE_HEIGHT) {
                onPropertyValueReceived(requestedProperty, height);
            }
        }

        @Override
        public void onBatteryStatusReceived(int level, boolean isCharging) {
            if (requestedProperty == InkDeviceProperty.BATTERY_LEVEL) {
                onPropertyValueReceived(requestedProperty, level);
            } else if (requestedProperty == InkDeviceProperty.IS_CHARGING) {
                onPropertyValueReceived(requestedProperty, isCharging);
            }
        }

        @Override
        public void onDateTimeReceived(long dateTime) {
            onPropertyValueReceived(requestedProperty, dateTime);
        }

        // The param argument is not checked. The value is reported under requestedProperty as an
        // Integer.
        @Override
        public void onParamValueReceived(SmartPadParameter param, int value) {
            onPropertyValueReceived(requestedProperty, value);
        }

        @Override
        public void onSupportedParamsReceived(TreeMap<Short, Integer> parameters) {

        }

        @Override
        public void onDeviceModeReceived(DeviceMode deviceMode) {
            // The mode is reported as its toString text, not as the DeviceMode enum.
            onPropertyValueReceived(requestedProperty, deviceMode.toString());
        }

        // An invalid parameter id or a command the pad does not have (the serial number from
        // level 2) is an unsupported property. Any other SmartPadError is a failed request.
        @Override
        public void onError(SmartPadError smartPadError) {
            if (smartPadError == SmartPadError.ERROR_INVALID_PARAMETER_ID
                    || smartPadError == SmartPadError.ERROR_COMMAND_NOT_SUPPORTED_BY_THE_DEVICE) {
                reportInkDeviceError(InkDeviceError.UNSUPPORTED_PROPERTY);
            } else {
                reportInkDeviceError(InkDeviceError.CONNECTION_FAILED);
            }
        }
    };
    private SetSmartPadInfoCallback setSmartPadInfoCallback = new SetSmartPadInfoCallback() {
        @Override
        public void onDeviceNameSet() {
            onPropertySet();
        }

        @Override
        public void onDateTimeSet() {
            onPropertySet();
        }

        @Override
        public void onAllFilesDeleted() {
            onPropertySet();
        }

        @Override
        public void onResetToDefaultsCompleted() {
            onPropertySet();
        }

        @Override
        public void onParamSet() {
            onPropertySet();
        }

        // Read-only and invalid-id errors are mapped. Any other error is a failed request.
        @Override
        public void onError(SmartPadError smartPadError) {
            if (smartPadError == SmartPadError.ERROR_READONLY_PARAMETER) {
                reportInkDeviceError(InkDeviceError.READ_ONLY_PROPERTY);
            } else if (smartPadError == SmartPadError.ERROR_INVALID_PARAMETER_ID) {
                reportInkDeviceError(InkDeviceError.UNSUPPORTED_PROPERTY);
            } else {
                reportInkDeviceError(InkDeviceError.CONNECTION_FAILED);
            }
        }

        @Override
        public void onModeSwitched(DeviceMode deviceMode) {
            onPropertySet();
        }
    };
    /**
     * Saved at the start of each request and written back by restoreCallbacks. If a second request
     * started before the first ends, it would save this class's own listeners here.
     */
    private GetSmartPadInfoCallback originalGetCallback;
    private SetSmartPadInfoCallback originalSetCallback;
    /**
     * The property of the request in progress. The listeners read it to label answers.
     */
    private InkDeviceProperty requestedProperty;

    /**
     * Restores the client callbacks saved at the start of the request and then reports through
     * onError.
     */
    private void reportInkDeviceError(InkDeviceError error) {
        restoreCallbacks();
        callback.onError(error);
    }

    /**
     * Puts back both saved callbacks, although each request replaces only one. The other is
     * written back unchanged.
     */
    private void restoreCallbacks() {
        client.setGetDeviceInfoCallback(originalGetCallback);
        client.setSetDeviceInfoCallback(originalSetCallback);
    }
}
