/*
 * Drives a SmartPad over Bluetooth LE. The constructor picks a firmware command set (FwImpl) from
 * the subclass's compliance level and wires a BleClient whose state changes raise connection
 * callbacks, enable the discovered characteristics and register event listeners. Most public
 * operations follow one path: ask impl for a BleExecutable, wrap its result in a callback that
 * posts to a per-category Handler, pass the readiness check, then hand it to ble.execute.
 * Real-time and sync data arrive through lazily created EventSubscribers and share one
 * SmartPadDataParser, which the mode switches reset. Sync also shares the syncCommand field,
 * through which the app's CRC and consume answers return to the running chain. A disconnect posts
 * onDisconnected and schedules a scan-based reconnect, which runs only while autoConnect is set.
 */
package com.renreria.smartpad;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renreria.smartpad.FwImpl.FwImpl;
import com.renreria.smartpad.FwImpl.FwImplFactory;
import com.renreria.smartpad.FwImpl.callbacks.CommandResultCallback;
import com.renreria.smartpad.FwImpl.callbacks.CommandStringResultCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetBatteryStateCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetDateTimeCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetDeviceModeCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetFirmwareVersionCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetNoteSizeCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetParamCallback;
import com.renreria.smartpad.FwImpl.callbacks.GetSupportedParamsCallback;
import com.renreria.smartpad.FwImpl.callbacks.SyncFilesCommandCallback;
import com.renreria.smartpad.callbacks.ConnectionCallback;
import com.renreria.smartpad.callbacks.FirmwareUpdateCallback;
import com.renreria.smartpad.callbacks.GetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.HandshakeCallback;
import com.renreria.smartpad.callbacks.SetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.SmartPadCallback;
import com.renreria.smartpad.callbacks.SmartPadEventsCallback;
import com.renreria.smartpad.callbacks.SmartPadRealTimeCallback;
import com.renreria.smartpad.callbacks.SmartPadSyncCallback;
import com.renreria.smartpad.commands.fw000100.SyncFilesCommandChain;
import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.core.BleClient;
import com.renreria.smartpad.core.commands.BleExecutable;
import com.renreria.smartpad.core.commands.EventSubscriber;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.FirmwareType;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.enums.SmartPadParameter;
import com.renreria.smartpad.scan.ScanCallback;
import com.renreria.smartpad.scan.SmartPadInfo;
import com.renreria.smartpad.scan.SmartPadScanner;
import com.renreria.smartpad.utils.ByteUtils;
import com.renreria.smartpad.utils.Logger;
import com.renreria.smartpad.utils.ResponseParser;
import com.renreria.smartpad.utils.SmartPadDataParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/***
 * Base abstract class used for SmartPad communication. This class initiates Bluetooth connection
 * and prepares/executes all commands.
 */
public abstract class SmartPadClient {

    /**
     * Compile-time switch for the file-transfer warning logs in sync and sendCRCFailResponse; with
     * it set to true, those Logger.w calls always run.
     */
    private static final boolean DEBUG = true;

    /**
     * Compliance levels a subclass returns from getFirmwareComplianceLevel. The level selects the
     * FwImpl, makes getNoteSize answer without a command when it is FIRMWARE_0_0_1, and is passed
     * to the real-time parser.
     */
    public static final int FIRMWARE_0_0_1 = 1;
    public static final int FIRMWARE_1_2_2 = 2;
    public static final int FIRMWARE_2_1_2 = 3;
    public static final int FIRMWARE_2_1_3 = 4;
    public static final int FIRMWARE_2_2_0 = 5;

    /**
     * Read by reconnect each time it runs, so both connect() and the delayed reconnect after a
     * disconnect scan only while this is true; stop() clears it.
     */
    private boolean autoConnect = true;
    /**
     * Delay before onDisconnect calls reconnect. It defaults to 0, which still defers the
     * reconnect to a later turn of the handler's loop instead of running it inline.
     */
    private int autoconnectDelayInMillis;

    /**
     * Every callback handler starts as this main-looper Handler, and each setter falls back to it
     * when given a null handler, so callbacks run on the main thread unless a caller supplies
     * another Handler.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private Handler handshakeCallbackHandler = mainThreadHandler;
    private Handler connectionCallbackHandler = mainThreadHandler;
    private Handler deviceInfoCallbackHandler = mainThreadHandler;
    private Handler realTimeCallbackHandler = mainThreadHandler;
    private Handler setDeviceInfoCallbackHandler = mainThreadHandler;
    private Handler syncCallbackHandler = mainThreadHandler;
    private Handler smartPadEventsCallbackHandler = mainThreadHandler;

    /**
     * The application context, not the one passed in, so the client does not keep an Activity
     * alive. getContext and the internal scanner use this one; BleClient is built with the
     * original argument.
     */
    private Context context;
    /**
     * The callback fields may be null at any time. Each delivery re-checks for null inside the
     * posted Runnable, because a setter or stop() can clear the field between the post and the
     * run.
     */
    private SmartPadSyncCallback syncCallback;
    private SetSmartPadInfoCallback setDeviceInfoCallback;
    private SmartPadRealTimeCallback realTimeCallback;
    private GetSmartPadInfoCallback deviceInfoCallback;
    private SmartPadEventsCallback smartPadEventsCallback;
    private ConnectionCallback connectionCallback;
    private HandshakeCallback handshakeCallback;

    /**
     * Created on the first reconnect and reused after that. stop() stops it and sets it to null,
     * so a later reconnect builds a fresh one.
     */
    private SmartPadScanner internalSmartPadScanner;
    /**
     * The single BLE link. Every command, readiness and busy check, subscription and connect or
     * disconnect goes through this instance.
     */
    private final BleClient ble;
    /**
     * Set by connect(). The scanner compares each found device's address with it before asking ble
     * to connect.
     */
    private String deviceAddress;
    /**
     * Sent with the authorize and check-authorization commands. Its contents are not examined
     * here.
     */
    private byte[] appId;

    /**
     * Chosen once, in the constructor. Any create method on it may return null;
     * checkCommandBeforeExecuting turns a null into ERROR_COMMAND_NOT_SUPPORTED_BY_THE_DEVICE.
     */
    private FwImpl impl;

    /**
     * One parser for event, real-time and recorded-file data. switchStateToFileTransfer and
     * switchStateToRealTime reset it, and enableHover sets a flag on it.
     */
    private SmartPadDataParser smartPadDataParser;

    /**
     * Set to the wall-clock time when switchStateToRealTime is called, and passed with every
     * real-time packet to the parser.
     */
    private long realTimeStartedTimestamp = 0;

    /**
     * Each subscriber is built once and then reused. The two event subscribers register on the
     * first GATT-ready state, the real-time pair after each successful switch to real time, and
     * the sync pair on the first accepted sync().
     */
    private EventSubscriber realTimeEventsSubscriberNotify;
    private EventSubscriber realTimeEventsSubscriberIndicate;
    private EventSubscriber eventsSubscriber;
    private EventSubscriber commandEventsSubscriber;
    private EventSubscriber syncEventSubscriberNotify;
    private EventSubscriber syncEventSubscriberIndicate;
    /**
     * Holds the chain from the latest sync() call that was executed. The recording-mode
     * subscribers and the CRC and consume answers all act on it.
     */
    private BleExecutable syncCommand;

    /**
     * getFirmwareComplianceLevel is called here, while the subclass's own fields are not yet
     * initialised, so an implementation must return its level without relying on instance state.
     */
    public SmartPadClient(Context context, byte[] appId) {
        this.appId = appId;
        this.context = context.getApplicationContext();
        // impl is assigned before ble exists, so every command built later uses the command set
        // for this level.
        impl = FwImplFactory.createImpl(getFirmwareComplianceLevel());
        // The BleClient callback turns raw GATT state codes into app callbacks and into the setup
        // steps that each state needs.
        ble = new BleClient(context, new BleClient.Callback() {
            @Override
            public void onGattStateChanged(int newState) {
                // Logs each state change in readable form before handling it.
                Logger.i(this, Logger.LogType.CONNECTION, "Ble State Changed | newState: " + Logger.getBleStateAsString(newState));
                // state codes as reported by BleClient
                switch (newState) {
                    // Only tells the app that a connection attempt is under way; nothing in the
                    // client changes.
                    case BleClient.STATE_GATT_CONNECTING: {
                        connectionCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (connectionCallback != null)
                                    connectionCallback.onConnecting();
                            }
                        });
                        break;
                    }
                    // The event subscribers are registered before onConnected is posted, so device
                    // events that follow the app's notice of the connection already have a
                    // listener.
                    case BleClient.STATE_GATT_READY: {
                        enableEventsSubscriber();
                        connectionCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (connectionCallback != null)
                                    connectionCallback.onConnected();
                            }
                        });
                        break;
                    }
                    // onDisconnect both informs the app and schedules the reconnect scan.
                    case BleClient.STATE_GATT_DISCONNECTED: {
                        onDisconnect();
                        break;
                    }
                    // Every characteristic of every discovered service is gathered into one list
                    // and handed to ble in a single call to be enabled.
                    case BleClient.STATE_GATT_SERVICES_DISCOVERED: {
                        List<BluetoothGattService> discoveredServices = ble.getDiscoveredServices();
                        List<BluetoothGattCharacteristic> characteristics = new ArrayList<>();
                        for (BluetoothGattService service : discoveredServices) {
                            characteristics.addAll(service.getCharacteristics());
                        }
                        ble.enableCharacteristics(characteristics);
                        break;
                    }
                    // A failed attempt only posts onConnectionFailed. Unlike the disconnected
                    // state, it schedules no reconnect.
                    case BleClient.STATE_GATT_CONNECTION_FAILED: {
                        connectionCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (connectionCallback != null)
                                    connectionCallback.onConnectionFailed();
                            }
                        });
                        break;
                    }

                }
            }
        });
        // The parser is created after the BLE client. Event, real-time and sync subscribers all
        // read this field when their data arrives.
        smartPadDataParser = new SmartPadDataParser();
    }

    /**
     * Runs on every GATT-ready state. The null check means both subscribers are created and
     * registered only on the first one; later connections reuse the registration already made.
     */
    private void enableEventsSubscriber() {

        if(eventsSubscriber == null && commandEventsSubscriber == null) {
            // Events from the events characteristic split by tag. A new-layer tag becomes
            // onNewLayerCreated on the real-time handler; anything else is parsed on the events
            // handler.
            eventsSubscriber = new EventSubscriber(Protocol.CHARACTERISTIC_EVENTS_NOTIFY) {
                @Override
                public void onData(final byte[] response) {
                    // TAG_NEW_LAYER signals a new layer in real-time mode
                    if (ResponseParser.getResponseTag(response) == Protocol.TAG_NEW_LAYER) {
                        realTimeCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (realTimeCallback != null)
                                    realTimeCallback.onNewLayerCreated();
                            }
                        });
                    } else {
                        smartPadEventsCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The events callback is read when the Runnable runs, not when the
                                // data arrived, and may be null at that point; the parser receives
                                // whatever value is current.
                                smartPadDataParser.parseEventData(getSmartPadEventsCallback(), response);
                            }
                        });
                    }
                }
            };

            // On the command characteristic only data beginning with the button-pressed prefix is
            // acted on; any other data arriving here is ignored by this subscriber.
            commandEventsSubscriber = new EventSubscriber(Protocol.CHARACTERISTIC_COMMAND_NOTIFY) {
                @Override
                public void onData(byte[] response) {
                    if (ByteUtils.arrayStartsWith(Protocol.RESPONSE_BUTTON_PRESSED, response)) {
                        smartPadEventsCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (smartPadEventsCallback != null)
                                    smartPadEventsCallback.onButtonPressedEventReceived();
                            }
                        });
                    }
                }
            };
            // Both subscribers are registered together, so the guard above remains true for both
            // from then on.
            ble.subscribeForEvents(eventsSubscriber);
            ble.subscribeForEvents(commandEventsSubscriber);
        }
    }

    public SmartPadRealTimeCallback getRealTimeCallback() {
        return realTimeCallback;
    }

    public void setRealTimeCallback(SmartPadRealTimeCallback realTimeCallback) {
        setRealTimeCallback(realTimeCallback, null);
    }

    /**
     * A null handler resets delivery to the main thread. For example, setRealTimeCallback(a, h)
     * followed by setRealTimeCallback(b) delivers b's calls on the main thread, not on h.
     */
    public void setRealTimeCallback(SmartPadRealTimeCallback realTimeCallback, Handler handler) {
        if (handler != null)
            realTimeCallbackHandler = handler;
        else
            realTimeCallbackHandler = mainThreadHandler;
        // The handler is replaced before the callback. Both fields are plain, so a Runnable
        // already posted to the old handler still runs there and reads the new callback.
        this.realTimeCallback = realTimeCallback;
    }

    public SetSmartPadInfoCallback getSetDeviceInfoCallback() {
        return setDeviceInfoCallback;
    }

    public void setSetDeviceInfoCallback(SetSmartPadInfoCallback setDeviceInfoCallback) {
        setSetDeviceInfoCallback(setDeviceInfoCallback, null);
    }

    /**
     * Same handler rule as the real-time setter. Mode switches, name, date, parameter, reset and
     * delete-all results, and forceDisconnect errors arrive through this callback.
     */
    public void setSetDeviceInfoCallback(SetSmartPadInfoCallback setDeviceInfoCallback, Handler handler) {
        if (handler != null)
            setDeviceInfoCallbackHandler = handler;
        else
            setDeviceInfoCallbackHandler = mainThreadHandler;
        this.setDeviceInfoCallback = setDeviceInfoCallback;
    }

    public SmartPadSyncCallback getSyncCallback() {
        return syncCallback;
    }

    public void setSyncCallback(SmartPadSyncCallback syncCallback) {
        setSyncCallback(syncCallback, null);
    }

    /**
     * Same handler rule. Sync progress, CRC and consume questions, and deleteOldestFile results
     * run on this handler, and the answers returned from the callback are sent to the chain from
     * the same thread.
     */
    public void setSyncCallback(SmartPadSyncCallback syncCallback, Handler handler) {
        if (handler != null)
            syncCallbackHandler = handler;
        else
            syncCallbackHandler = mainThreadHandler;
        this.syncCallback = syncCallback;
    }

    public GetSmartPadInfoCallback getDeviceInfoCallback() {
        return deviceInfoCallback;
    }

    public void setGetDeviceInfoCallback(GetSmartPadInfoCallback deviceInfoCallback) {
        setGetDeviceInfoCallback(deviceInfoCallback, null);
    }

    /**
     * Same handler rule. All get-style results arrive here, and updateFirmware also reports its
     * readiness errors to this callback.
     */
    public void setGetDeviceInfoCallback(GetSmartPadInfoCallback deviceInfoCallback, Handler handler) {
        if (handler != null)
            deviceInfoCallbackHandler = handler;
        else
            deviceInfoCallbackHandler = mainThreadHandler;
        this.deviceInfoCallback = deviceInfoCallback;
    }

    public SmartPadEventsCallback getSmartPadEventsCallback() {
        return smartPadEventsCallback;
    }

    public void setSmartPadEventsCallback(SmartPadEventsCallback smartPadEventsCallback) {
        setSmartPadEventsCallback(smartPadEventsCallback, null);
    }

    /**
     * Same handler rule. Button presses, both from the command characteristic and mixed into
     * real-time data, and parsed device events arrive here.
     */
    public void setSmartPadEventsCallback(SmartPadEventsCallback eventsCallback, Handler handler) {
        if (handler != null)
            smartPadEventsCallbackHandler = handler;
        else
            smartPadEventsCallbackHandler = mainThreadHandler;
        this.smartPadEventsCallback = eventsCallback;
    }

    /**
     * Exposed to subclasses only; the app sets connection callbacks through the public setters.
     */
    protected ConnectionCallback getConnectionCallback() {
        return connectionCallback;
    }

    public void setConnectionCallback(ConnectionCallback connectionCallback) {
        setConnectionCallback(connectionCallback, null);
    }

    /**
     * Same handler rule. Connecting, connected, failed and disconnected notices all use this
     * handler.
     */
    public void setConnectionCallback(ConnectionCallback connectionCallback, Handler handler) {
        if (handler != null)
            connectionCallbackHandler = handler;
        else
            connectionCallbackHandler = mainThreadHandler;
        this.connectionCallback = connectionCallback;
    }

    protected HandshakeCallback getHandshakeCallback() {
        return handshakeCallback;
    }

    public void setHandshakeCallback(HandshakeCallback handshakeCallback) {
        setHandshakeCallback(handshakeCallback, null);
    }

    /**
     * Same handler rule. Results of authorize and checkAuthorization arrive here.
     */
    public void setHandshakeCallback(HandshakeCallback handshakeCallback, Handler handler) {
        if (handler != null)
            handshakeCallbackHandler = handler;
        else
            handshakeCallbackHandler = mainThreadHandler;
        this.handshakeCallback = handshakeCallback;
    }

    /**
     * Takes effect the next time reconnect runs; a scan already in progress is not stopped by
     * setting this to false.
     */
    public void setAutoConnect(boolean autoconnect) {
        this.autoConnect = autoconnect;
    }

    /**
     * Used only by onDisconnect as the delay before its reconnect attempt.
     */
    public void setAutoConnectDelay(int delayInMillis) {
        this.autoconnectDelayInMillis = delayInMillis;
    }

    /**
     * Returns the stored application context, not necessarily the object given to the constructor.
     */
    protected Context getContext() {
        return context;
    }

    /**
     * impl is chosen from the value seen at construction, while getNoteSize and real-time parsing
     * call this again later, so an implementation that returns different values would mix command
     * sets.
     */
    public abstract int getFirmwareComplianceLevel();

    /**
     * Checks run in a fixed order: a null command (not supported), then a link that is not ready,
     * then a busy link; only the first failing check is reported. The error goes to the callback
     * directly on the caller's thread, not through a handler, and a false result makes the public
     * method return false without executing anything.
     */
    private boolean checkCommandBeforeExecuting(BleExecutable command, SmartPadCallback callback) {
        if (command == null) {
            if (callback != null)
                callback.onError(SmartPadError.ERROR_COMMAND_NOT_SUPPORTED_BY_THE_DEVICE);
            return false;
        } else if (!ble.isDeviceReady()) {
            if (callback != null)
                callback.onError(SmartPadError.ERROR_DEVICE_NOT_CONNECTED);
            return false;
        } else if (ble.isDeviceBusy()) {
            if (callback != null)
                callback.onError(SmartPadError.ERROR_DEVICE_IS_BUSY);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sends appId for the device to confirm. Success posts onUserConfirmationSuccess and failure
     * posts onError to the handshake handler; the return value is ble.execute's result, or false
     * when the check fails.
     */
    public boolean authorize() {
        BleExecutable cmd = impl.createAuthorizeCommand(appId, new CommandResultCallback() {
            @Override
            public void onSuccess() {
                handshakeCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (handshakeCallback != null)
                            handshakeCallback.onUserConfirmationSuccess();
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                handshakeCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (handshakeCallback != null)
                            handshakeCallback.onError(error);
                    }
                });
            }
        });
        // Readiness errors reach handshakeCallback synchronously, whereas device replies arrive
        // later through handshakeCallbackHandler.
        if (checkCommandBeforeExecuting(cmd, handshakeCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Same flow as authorize, but success raises onAuthorizationSuccess, which lets the app tell a
     * confirmed authorisation apart from a fresh user confirmation.
     */
    public boolean checkAuthorization() {
        BleExecutable cmd = impl.createCheckAuthorizationCommand(appId, new CommandResultCallback() {
            @Override
            public void onSuccess() {
                handshakeCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (handshakeCallback != null)
                            handshakeCallback.onAuthorizationSuccess();
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                handshakeCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (handshakeCallback != null)
                            handshakeCallback.onError(error);
                    }
                });
            }
        });
        if (checkCommandBeforeExecuting(cmd, handshakeCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Reads the device ID. The string from the command result is handed unchanged to
     * onDeviceIdReceived on the device-info handler.
     */
    public boolean getDeviceID() {
        BleExecutable cmd = impl.createGetDeviceIDCommand(new CommandStringResultCallback() {
            @Override
            public void onSuccess(final String value) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onDeviceIdReceived(value);
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, deviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Reads the ESN. The string from the command result is handed unchanged to
     * onElectronicSerialNumberReceived.
     */
    public boolean getESN() {
        BleExecutable cmd = impl.createGetESNCommand(new CommandStringResultCallback() {
            @Override
            public void onSuccess(final String value) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onElectronicSerialNumberReceived(value);
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, deviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Reads the device name; the string is passed unchanged to onDeviceNameReceived.
     */
    public boolean getDeviceName() {
        BleExecutable cmd = impl.createGetDeviceNameCommand(new CommandStringResultCallback() {
            @Override
            public void onSuccess(final String value) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onDeviceNameReceived(value);
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, deviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Reads the device clock; the long timestamp from the command result is passed to
     * onDateTimeReceived without conversion.
     */
    public boolean getDateTime() {
        BleExecutable cmd = impl.createGetDateTimeCommand(new GetDateTimeCallback() {
            @Override
            public void onSuccess(final long timestamp) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onDateTimeReceived(timestamp);
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, deviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * At compliance level FIRMWARE_0_0_1 no command is sent and no readiness check is made. The
     * fixed size is posted even while disconnected, and true is returned.
     */
    public boolean getNoteSize() {
        if (getFirmwareComplianceLevel() == FIRMWARE_0_0_1) {
            // this firmware cannot report its note size, so a fixed size is reported
            deviceInfoCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (deviceInfoCallback != null)
                        deviceInfoCallback.onNoteSizeReceived(21600, 14800);
                }
            });
            return true;
        } else {
            // Other levels ask the device; width and height from the result are passed on
            // unchanged.
            BleExecutable cmd = impl.createGetNoteSizeCommand(new GetNoteSizeCallback() {
                @Override
                public void onSuccess(final int width, final int height) {
                    deviceInfoCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deviceInfoCallback != null)
                                deviceInfoCallback.onNoteSizeReceived(width, height);
                        }
                    });
                }

                @Override
                public void onError(final SmartPadError error) {
                    deviceInfoCallbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deviceInfoCallback != null)
                                deviceInfoCallback.onError(error);
                        }
                    });
                }
            });

            if (checkCommandBeforeExecuting(cmd, deviceInfoCallback)) {
                return ble.execute(cmd);
            }
            return false;
        }
    }

    /**
     * Reads the battery level and charging flag; both values from the command result are forwarded
     * together to onBatteryStatusReceived.
     */
    public boolean getBatteryState() {
        BleExecutable cmd = impl.createGetBatteryStateCommand(new GetBatteryStateCallback() {
            @Override
            public void onSuccess(final int batteryLevel, final boolean isCharging) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onBatteryStatusReceived(batteryLevel, isCharging);
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, deviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Unlike the file-transfer and real-time switches, this neither resets the parser nor changes
     * any subscription; real-time subscribers registered earlier stay registered.
     */
    public boolean switchStateToReady() {
        BleExecutable cmd = impl.createSwitchModeCommand(DeviceMode.READY, new CommandResultCallback() {
            @Override
            public void onSuccess() {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onModeSwitched(DeviceMode.READY);
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, setDeviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    public boolean switchStateToFileTransfer() {
        // The parser is reset before the command is built, so it is cleared even if the readiness
        // check then fails and nothing is sent.
        smartPadDataParser.reset();
        BleExecutable cmd = impl.createSwitchModeCommand(DeviceMode.FILETRANSFER, new CommandResultCallback() {
            @Override
            public void onSuccess() {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onModeSwitched(DeviceMode.FILETRANSFER);
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, setDeviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Only sets the hover flag on the shared parser; nothing is sent to the device.
     */
    public void enableHover(boolean enable) {
        smartPadDataParser.enableHover(enable);
    }

    public boolean switchStateToRealTime() {
        // The parser reset and the start timestamp happen before the readiness check, so a refused
        // switch still restarts the real-time clock used for later packets.
        smartPadDataParser.reset();
        realTimeStartedTimestamp = System.currentTimeMillis();

        // Both the notify and the indicate characteristic feed the same onRealTimeDataReceived, so
        // either delivery path yields the same handling.
        if (realTimeEventsSubscriberNotify == null) {
            realTimeEventsSubscriberNotify = new EventSubscriber(Protocol.CHARACTERISTIC_REAL_TIME_DATA_TRANSFER_NOTIFY) {
                @Override
                public void onData(final byte[] data) {
                    onRealTimeDataReceived(data);
                }
            };
        }
        if (realTimeEventsSubscriberIndicate == null) {
            realTimeEventsSubscriberIndicate = new EventSubscriber(Protocol.CHARACTERISTIC_REAL_TIME_DATA_TRANSFER_INDICATE) {
                @Override
                public void onData(final byte[] data) {
                    onRealTimeDataReceived(data);
                }
            };
        }

        // The real-time subscribers are registered only after the device accepts the switch. This
        // happens in onSuccess on whatever thread impl calls it from; only the app notice is
        // posted.
        BleExecutable cmd = impl.createSwitchModeCommand(DeviceMode.REALTIME, new CommandResultCallback() {
            @Override
            public void onSuccess() {
                ble.subscribeForEvents(realTimeEventsSubscriberNotify);
                ble.subscribeForEvents(realTimeEventsSubscriberIndicate);
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onModeSwitched(DeviceMode.REALTIME);
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, setDeviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Real-time packets that begin with the button-pressed prefix become button events; every
     * other packet is parsed on the real-time handler with its full length, the current compliance
     * level and the start timestamp.
     */
    private void onRealTimeDataReceived(final byte[] data) {
        if(ByteUtils.arrayStartsWith(Protocol.RESPONSE_BUTTON_PRESSED, data)) {
            // The outer check skips posting when no events callback is set; the inner check covers
            // the callback being cleared before the Runnable runs.
            if(getSmartPadEventsCallback() != null) {
                smartPadEventsCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(smartPadEventsCallback != null)
                            smartPadEventsCallback.onButtonPressedEventReceived();
                    }
                });
            }
        } else {
            realTimeCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only IllegalArgumentException from the parser is turned into
                        // ERROR_INVALID_DATA_RECEIVED; other exceptions are not caught here.
                        smartPadDataParser.parseRealTimeData(realTimeCallback, data, data.length, getFirmwareComplianceLevel(), realTimeStartedTimestamp);
                    } catch (IllegalArgumentException x) {
                        x.printStackTrace();
                        if (realTimeCallback != null)
                            realTimeCallback.onError(SmartPadError.ERROR_INVALID_DATA_RECEIVED);
                    }
                }
            });
        }
    }

    /**
     * syncCommand is replaced only once the new chain passed the readiness check, so incoming file
     * data keeps going to the chain that is running.
     */
    public boolean sync(final boolean syncAllFiles) {
        // The adapter handed to the sync chain. File and CRC events post to the sync handler, get
        // the app's decision there, and send the answer back to the current syncCommand; the other
        // events are only forwarded.
        BleExecutable cmd = impl.createSyncFilesCommand(syncAllFiles, new SyncFilesCommandCallback() {
            @Override
            public void onFileTransferred(final byte[] data, final int index, final int filesCount, final int fileSize, final long timestamp) {

                // The file is parsed on the sync handler, so parsing, the app's consume decision
                // and the answer to the chain all happen on one thread in order.
                syncCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A false result from parseRecordedData takes the same path as a CRC
                            // failure, so the app is asked whether to download the file again.
                            if (smartPadDataParser.parseRecordedData(syncCallback, data, timestamp)) {
                                // The app's return value decides whether the device is told the
                                // file was consumed.
                                if (syncCallback != null) {
                                    boolean willConsume = syncCallback.onFileTransferred(index, filesCount, fileSize, timestamp);
                                    sendFileConsumed(syncCommand, willConsume);
                                } else {
                                    // With no sync callback set, every parsed file is answered as
                                    // not consumed.
                                    sendFileConsumed(syncCommand, false);
                                }
                            } else {
                                sendCRCFail();
                            }
                        } catch (IllegalArgumentException e) {
                            // A parser IllegalArgumentException is treated like a CRC failure, so
                            // the app is asked whether to retry.
                            sendCRCFail();
                        } catch (Exception e) {
                            // Any other exception marks the file invalid and answers the CRC
                            // question with no retry, without asking the app.
                            if (syncCallback != null) {
                                syncCallback.onInvalidFileReceived(index, filesCount);
                            }
                            sendCRCFailResponse(syncCommand, false);
                            if (DEBUG)
                                Logger.w(getClass(), Logger.LogType.FILE_TRANSFER, "Invalid file received.");
                        }
                    }
                });
            }

            // A CRC failure reported by the chain is posted, so the app's retry decision is made
            // on the sync handler like the other answers.
            @Override
            public void onCRCFailed() {
                syncCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendCRCFail();
                    }
                });
            }

            // Called only from Runnables on the sync handler. It asks the app whether to retry, or
            // answers no retry when no callback is set, and sends that answer to whatever
            // syncCommand holds at that moment.
            private void sendCRCFail() {
                if (syncCallback != null) {
                    boolean retry = getSyncCallback().onCRCFailed();
                    sendCRCFailResponse(syncCommand, retry);
                } else {
                    sendCRCFailResponse(syncCommand, false);
                }
            }

            // This event and the ones below are only forwarded to the app; no answer goes back to
            // the chain, unlike the file and CRC paths.
            @Override
            public void onInvalidFileReceived(final int index, final int filesCount) {
                syncCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (syncCallback != null) {
                            syncCallback.onInvalidFileReceived(index, filesCount);
                        }
                    }
                });
            }

            @Override
            public void onSyncStarted(final int filesCount) {
                syncCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (syncCallback != null) {
                            syncCallback.onSyncStarted(filesCount);
                        }
                    }
                });
            }

            // Passes the chain's interruption error through unchanged; syncCommand is not cleared,
            // so it still refers to the interrupted chain.
            @Override
            public void onSyncInterrupted(final SmartPadError error) {
                syncCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (syncCallback != null) {
                            syncCallback.onSyncInterrupted(error);
                        }
                    }
                });
            }

            @Override
            public void onSyncComplete() {
                syncCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (syncCallback != null) {
                            syncCallback.onSyncComplete();
                        }
                    }
                });
            }

            @Override
            public void onFileDeleted() {
                syncCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (syncCallback != null) {
                            syncCallback.onFileDeleted();
                        }
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                syncCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (syncCallback != null) {
                            syncCallback.onError(error);
                        }
                    }
                });
            }
        });

        // Readiness errors go to the sync callback synchronously; on failure syncCommand and the
        // subscriptions stay as they were.
        if (checkCommandBeforeExecuting(cmd, getSyncCallback())) {
            syncCommand = cmd;
            // The recording-mode subscribers are created and registered on the first accepted sync
            // only. They stay registered and always route to the current syncCommand, so a later
            // sync reuses them.
            if (syncEventSubscriberNotify == null) {
                syncEventSubscriberNotify = new EventSubscriber(Protocol.CHARACTERISTIC_RECORDING_MODE_NOTIFY) {
                    @Override
                    public void onData(byte[] data) {
                        onFileTransferDataReceived(data);
                    }
                };
                ble.subscribeForEvents(syncEventSubscriberNotify);
            }
            if (syncEventSubscriberIndicate == null) {
                syncEventSubscriberIndicate = new EventSubscriber(Protocol.CHARACTERISTIC_RECORDING_MODE_INDICATE) {
                    @Override
                    public void onData(byte[] data) {
                        onFileTransferDataReceived(data);
                    }
                };
                ble.subscribeForEvents(syncEventSubscriberIndicate);
            }
            // Executes the field, which at this point is the same object as cmd.
            return ble.execute(syncCommand);
        }
        return false;
    }

    /**
     * Routes raw file data to whichever of the three chain types syncCommand is. A null
     * syncCommand, or any other type, matches none of the checks, so the data is dropped.
     */
    private void onFileTransferDataReceived(final byte[] data) {
        if (syncCommand instanceof SyncFilesCommandChain) {
            ((SyncFilesCommandChain) syncCommand).onFileDataReceived(data);
        }
        else if (syncCommand instanceof com.renreria.smartpad.commands.fw010202.SyncFilesCommandChain) {
            ((com.renreria.smartpad.commands.fw010202.SyncFilesCommandChain) syncCommand).onFileDataReceived(data);
        }
        else if (syncCommand instanceof com.renreria.smartpad.commands.fw020102.SyncFilesCommandChain) {
            ((com.renreria.smartpad.commands.fw020102.SyncFilesCommandChain) syncCommand).onFileDataReceived(data);
        }
    }

    /**
     * Delivers the retry decision to the matching chain's user response callback and then tells
     * ble to run its next command. executeNextCommand is called even when cmd matches none of the
     * three chain types.
     */
    private void sendCRCFailResponse(BleExecutable cmd, boolean retry) {
        if (DEBUG)
            Logger.w(getClass(), Logger.LogType.FILE_TRANSFER, "sendCRCFailResponse | cmd = " + cmd.getClass() + " | response = " + retry);
        if (cmd instanceof SyncFilesCommandChain)
            ((SyncFilesCommandChain) cmd).getUserResponseCallback().onCRCFailResponse(retry);
        else if (cmd instanceof com.renreria.smartpad.commands.fw010202.SyncFilesCommandChain)
            ((com.renreria.smartpad.commands.fw010202.SyncFilesCommandChain) cmd).getUserResponseCallback().onCRCFailResponse(retry);
        else if (cmd instanceof com.renreria.smartpad.commands.fw020102.SyncFilesCommandChain)
            ((com.renreria.smartpad.commands.fw020102.SyncFilesCommandChain) cmd).getUserResponseCallback().onCRCFailResponse(retry);
        ble.executeNextCommand();
    }

    /**
     * Same routing as the CRC answer but for the consume decision; here too executeNextCommand
     * follows whether or not a chain type matched.
     */
    private void sendFileConsumed(BleExecutable cmd, boolean consumed) {
        if (cmd instanceof SyncFilesCommandChain)
            ((SyncFilesCommandChain) cmd).getUserResponseCallback().onFileConsumed(consumed);
        else if (cmd instanceof com.renreria.smartpad.commands.fw010202.SyncFilesCommandChain)
            ((com.renreria.smartpad.commands.fw010202.SyncFilesCommandChain) cmd).getUserResponseCallback().onFileConsumed(consumed);
        else if (cmd instanceof com.renreria.smartpad.commands.fw020102.SyncFilesCommandChain)
            ((com.renreria.smartpad.commands.fw020102.SyncFilesCommandChain) cmd).getUserResponseCallback().onFileConsumed(consumed);
        ble.executeNextCommand();
    }

    /**
     * A null callback throws before anything else happens. Readiness errors go to
     * deviceInfoCallback, while firmwareUpdateCallback is passed straight to impl without being
     * wrapped in a handler post here.
     */
    public boolean updateFirmware(byte[] data, FirmwareUpdateCallback firmwareUpdateCallback) {
        if (firmwareUpdateCallback == null)
            throw new RuntimeException("FirmwareUpdateCallback cannot be null.");
        BleExecutable cmd = impl.createUpdateFirmwareCommand(data, firmwareUpdateCallback);
        if (checkCommandBeforeExecuting(cmd, getDeviceInfoCallback())) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * The requested type is sent, but the type passed to onFirmwareVersionReceived is the one
     * supplied with the result.
     */
    public boolean getFirmwareVersion(final FirmwareType type) {
        BleExecutable cmd = impl.createGetFirmwareVersionCommand(type, new GetFirmwareVersionCallback() {
            @Override
            public void onSuccess(final FirmwareType type, final String version) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onFirmwareVersionReceived(type, version);
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, deviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * UnsupportedEncodingException is declared on this method and thrown to the caller; no
     * readiness check runs before the command is built.
     */
    public boolean setDeviceName(final String deviceName) throws UnsupportedEncodingException {
        BleExecutable cmd = impl.createSetDeviceNameCommand(deviceName, new CommandResultCallback() {
            @Override
            public void onSuccess() {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onDeviceNameSet();
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, getSetDeviceInfoCallback())) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Sends the caller's timestamp as given; success posts onDateTimeSet and failure posts onError
     * to the set-device-info handler.
     */
    public boolean setDateTime(final long timestamp) {
        BleExecutable cmd = impl.createSetDateTimeCommand(timestamp, new CommandResultCallback() {
            @Override
            public void onSuccess() {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onDateTimeSet();
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, setDeviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Reads one parameter; the parameter passed to onParamValueReceived is the one supplied with
     * the result, paired with its int value.
     */
    public boolean getParam(final SmartPadParameter param) {
        BleExecutable cmd = impl.createGetParamCommand(param, new GetParamCallback() {
            @Override
            public void onSuccess(final SmartPadParameter param, final int value) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onParamValueReceived(param, value);
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, deviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Writes one int value for the parameter; success only raises onParamSet, without echoing the
     * value.
     */
    public boolean setParam(final SmartPadParameter param, final int value) {
        BleExecutable cmd = impl.createSetParamCommand(param, value, new CommandResultCallback() {
            @Override
            public void onSuccess() {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onParamSet();
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, setDeviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * The result is a TreeMap keyed by Short, so the app receives entries in ascending key order.
     */
    public boolean getSupportedParams() {
        BleExecutable cmd = impl.createGetSupportedParamsCommand(new GetSupportedParamsCallback() {
            @Override
            public void onSuccess(final TreeMap<Short, Integer> result) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onSupportedParamsReceived(result);
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, deviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Unlike deleteAllFiles, the result goes to the sync callback and handler as onFileDeleted,
     * the same notice the sync chain raises.
     */
    public boolean deleteOldestFile() {
        BleExecutable cmd = impl.createDeleteOldestFileCommand(new CommandResultCallback() {
            @Override
            public void onSuccess() {
                syncCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (syncCallback != null)
                            syncCallback.onFileDeleted();
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                syncCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (syncCallback != null)
                            syncCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, syncCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Reads the current mode; it does not change any subscription or parser state based on the
     * answer.
     */
    public boolean getDeviceState() {
        BleExecutable cmd = impl.createGetModeCommand(new GetDeviceModeCallback() {
            @Override
            public void onSuccess(final DeviceMode mode) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onDeviceModeReceived(mode);
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                deviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoCallback != null)
                            deviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, deviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Success raises onResetToDefaultsCompleted on the set-device-info handler; no client state is
     * reset here.
     */
    public boolean resetToDefaults() {
        BleExecutable cmd = impl.createResetToDefaultsCommand(new CommandResultCallback() {
            @Override
            public void onSuccess() {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onResetToDefaultsCompleted();
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, setDeviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * Reports to the set-device-info callback as onAllFilesDeleted, not to the sync callback.
     */
    public boolean deleteAllFiles() {
        BleExecutable cmd = impl.createDeleteAllFilesCommand(new CommandResultCallback() {
            @Override
            public void onSuccess() {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onAllFilesDeleted();
                    }
                });
            }

            @Override
            public void onError(final SmartPadError error) {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, setDeviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    public boolean forceDisconnect(boolean withAutoReconnect) {
        // Success posts nothing. Any resulting link loss reaches the app through the disconnected
        // state, and the client's own reconnect depends on autoConnect, not on withAutoReconnect.
        BleExecutable cmd = impl.createForceDisconnectCommand(withAutoReconnect, new CommandResultCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(final SmartPadError error) {
                setDeviceInfoCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (setDeviceInfoCallback != null)
                            setDeviceInfoCallback.onError(error);
                    }
                });
            }
        });

        if (checkCommandBeforeExecuting(cmd, setDeviceInfoCallback)) {
            return ble.execute(cmd);
        }
        return false;
    }

    /**
     * connect does not call ble.connect directly. It stores the address and relies on the scanner
     * finding it, so with autoConnect false nothing happens.
     */
    public void connect(String address) {
        deviceAddress = address;
        Logger.i(this, Logger.LogType.CONNECTION, "Initiate connect | address: " + address);
        reconnect();
    }

    private void reconnect() {
        // With autoConnect false this returns without scanning, which is how stop() keeps a
        // delayed reconnect from starting a scan.
        if (ble != null && autoConnect) {
            if (internalSmartPadScanner == null) {
                internalSmartPadScanner = new SmartPadScanner(context, true, new ScanCallback() {
                    @Override
                    public void onDeviceFound(SmartPadInfo device) {
                        // The address comparison is exact string equality. The scanner null check
                        // covers results that arrive after stop() has dropped the scanner.
                        if (device.getAddress().equals(deviceAddress) && internalSmartPadScanner != null) {
                            // The scan is stopped before ble.connect is called, so scanning ends
                            // as the connection attempt starts.
                            internalSmartPadScanner.stopDeviceScan();
                            ble.connect(deviceAddress);
                        }
                    }

                    // Scan start and scan errors are ignored; a failed scan is not reported to any
                    // app callback.
                    @Override
                    public void onScanStarted() {
                    }

                    @Override
                    public void onScanError(SmartPadError error) {
                    }
                });
                // The scan period is set once when the scanner is built; later reconnects restart
                // the same scanner with that period.
                internalSmartPadScanner.setScanPeriod(20000);
                internalSmartPadScanner.startDeviceScan();
            } else if (!internalSmartPadScanner.isScanning()) {
                internalSmartPadScanner.startDeviceScan();
            }
        }
    }

    /**
     * Leaves autoConnect unchanged, so the disconnect that follows schedules a new scan if
     * autoConnect is still true.
     */
    public void disconnect() {
        ble.disconnect();
    }

    /**
     * Callbacks are cleared first, and their handlers revert to the main thread. autoConnect is
     * turned off before disconnecting, so the resulting onDisconnect does not start a new scan.
     * After stop(), connect() no longer scans unless setAutoConnect(true) is called.
     */
    public void stop() {
        setConnectionCallback(null);
        setHandshakeCallback(null);
        setGetDeviceInfoCallback(null);
        setSetDeviceInfoCallback(null);
        setSyncCallback(null);
        setRealTimeCallback(null);
        setSmartPadEventsCallback(null);

        autoConnect = false;
        // Dropping the scanner means a later reconnect builds a new one with its own callback and
        // scan period.
        if (internalSmartPadScanner != null) {
            internalSmartPadScanner.stopDeviceScan();
            internalSmartPadScanner = null;
        }
        // Every callback is already null here, so the onDisconnected that follows is posted but
        // finds nothing to call.
        disconnect();
    }

    /**
     * Runs on the thread that reports STATE_GATT_DISCONNECTED; the disconnected notice goes
     * through the connection handler.
     */
    private void onDisconnect() {
        connectionCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connectionCallback != null)
                    connectionCallback.onDisconnected();
            }
        });
        // new Handler() binds to the calling thread's Looper and throws if that thread has none.
        // reconnect reads autoConnect only when the delay ends, so a stop() within the delay
        // prevents the scan.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reconnect();
            }
        }, autoconnectDelayInMillis);
    }
}
