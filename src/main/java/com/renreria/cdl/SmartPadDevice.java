/*
 * Drives one smart pad through connection, handshake, property requests and three services.
 * connect builds the client for the pad type and wires the link, handshake and pad-event
 * callbacks; a link that comes up starts the authorization check, whose refusals turn into
 * user-action prompts and a one-second polling loop until the pad accepts and the status becomes
 * CONNECTED. Property gets and sets go through a PropertyManager with one request in flight, and
 * isBusy keeps them, mode switches and file rounds from overlapping. The file transfer and live
 * mode services share the client and switchMode and refuse to start while the other is on. A
 * dropped link ends any request, round or capture and marks the device RECONNECTING while the
 * client reconnects.
 */
package com.renreria.cdl;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.renreria.cdl.callbacks.AlertsCallback;
import com.renreria.cdl.callbacks.ConnectionCallback;
import com.renreria.cdl.callbacks.EventCallback;
import com.renreria.cdl.callbacks.FileTransferCallback;
import com.renreria.cdl.callbacks.GetPropertiesCallback;
import com.renreria.cdl.callbacks.LiveModeCallback;
import com.renreria.cdl.callbacks.OnCompleteCallback;
import com.renreria.cdl.callbacks.SetPropertyCallback;
import com.renreria.cdl.deviceservices.DeviceServiceType;
import com.renreria.cdl.deviceservices.EventDeviceService;
import com.renreria.cdl.deviceservices.FileTransferDeviceService;
import com.renreria.cdl.deviceservices.InkDeviceService;
import com.renreria.cdl.deviceservices.LiveModeDeviceService;
import com.renreria.cdl.enums.InkDeviceError;
import com.renreria.cdl.enums.InkDeviceEvent;
import com.renreria.cdl.enums.InkDeviceProperty;
import com.renreria.cdl.enums.InkDeviceStatus;
import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.cdl.enums.UserAction;
import com.renreria.cdl.exceptions.DeviceIsBusyException;
import com.renreria.cdl.exceptions.InvalidOperationException;
import com.renreria.cdl.exceptions.InvalidValueTypeException;
import com.renreria.cdlcore.InkDocument;
import com.renreria.cdlcore.PenId;
import com.renreria.cdlcore.ToolType;
import com.renreria.smartpad.SmartPadClient;
import com.renreria.smartpad.callbacks.HandshakeCallback;
import com.renreria.smartpad.callbacks.SetSmartPadInfoCallback;
import com.renreria.smartpad.callbacks.SmartPadEventsCallback;
import com.renreria.smartpad.callbacks.SmartPadRealTimeCallback;
import com.renreria.smartpad.callbacks.SmartPadSyncCallback;
import com.renreria.smartpad.clients.BarberaClient;
import com.renreria.smartpad.clients.ColumbiaConsumerClient;
import com.renreria.smartpad.clients.ColumbiaCreativeClient;
import com.renreria.smartpad.clients.DiscoveryClient;
import com.renreria.smartpad.clients.ViperClient;
import com.renreria.smartpad.enums.DeviceMode;
import com.renreria.smartpad.enums.DeviceType;
import com.renreria.smartpad.enums.PathPointPhase;
import com.renreria.smartpad.enums.PenType;
import com.renreria.smartpad.enums.SmartPadError;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * An {@link InkDevice} on a smart pad: the SmartPadClient of the pad's type does the protocol, this
 * class adds the handshake with its user actions, the property requests and the device services.
 * Every callback runs on the main thread.
 */
public class SmartPadDevice implements InkDevice {
    /**
     * How long to wait before asking again whether the user put the pad into confirmation mode, and
     * before retrying a file transfer the pad was too busy for.
     */
    private static final int RETRY_DELAY_MS = 1000;

    private final Context context;
    private final DeviceType deviceType;
    /**
     * The polling, round retry and next-property runnables are posted here; dispose removes all of
     * them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on every connect and set to null by dispose; posted runnables and startRound check
     * for null before using it.
     */
    private SmartPadClient client;
    /**
     * Created in connect around the current client, so each new client gets its own manager
     * reporting to propertyCallback.
     */
    private PropertyManager propertyManager;
    /**
     * Stays DISCONNECTED from construction until the pad first accepts, so a link drop before that
     * raises no alert and no RECONNECTING.
     */
    private InkDeviceStatus status = InkDeviceStatus.DISCONNECTED;
    private ConnectionCallback connectionCallback;
    /**
     * Both subscriber lists are copied before each dispatch, so a callback may subscribe during a
     * dispatch without breaking the loop.
     */
    private final List<AlertsCallback> alertsCallbacks = new ArrayList<>();
    private final List<EventCallback> eventCallbacks = new ArrayList<>();
    /**
     * The pad accepted this application once; a later refusal means the pairing was lost.
     */
    private boolean authorized;
    /**
     * The prompt currently announced to event subscribers, or null; completeUserAction reports it
     * at most once and clears it.
     */
    private UserAction expectedAction;
    /**
     * True from switchMode until the pad answers the switch; isBusy counts it and disable and
     * startRound wait for it.
     */
    private boolean modeSwitching;

    /**
     * Walks a copy of the requested list; each answer or error moves it one step.
     */
    private Iterator<InkDeviceProperty> pendingProperties;
    /**
     * Enum keys keep the map in the enum's declaration order, not the order the properties were
     * asked in.
     */
    private TreeMap<InkDeviceProperty, Object> propertyValues;
    private GetPropertiesCallback getPropertiesCallback;
    /**
     * The property the caller asked to set; it, not the one named in the pad's answer, is reported
     * back.
     */
    private InkDeviceProperty propertyToSet;
    private SetPropertyCallback setPropertyCallback;
    /**
     * True while exactly one get or set is out; answers arriving while it is false are ignored, so
     * a second or late answer cannot advance the walk.
     */
    private boolean awaitingProperty;

    private final FileTransferService fileTransferService = new FileTransferService();
    private final LiveModeService liveModeService = new LiveModeService();
    private final EventService eventService = new EventService();

    /**
     * The device type is taken once from the constructor's info and only feeds the data
     * processors; the client is chosen from the info passed to connect.
     */
    public SmartPadDevice(Context context, InkDeviceInfo deviceInfo) {
        this.context = context;
        this.deviceType = toDeviceType(deviceInfo.getDeviceType());
    }

    /**
     * Connects with the application id as the handshake's signature. A pad that does not know the
     * application asks the user to confirm the pairing on the pad (see {@link UserAction}).
     */
    @Override
    public void connect(InkDeviceInfo inkDeviceInfo, byte[] signature, ConnectionCallback callback) {
        // Replaced on each connect; onAccepted calls it on every acceptance, reconnects included.
        connectionCallback = callback;
        // a new session: the pad has not accepted this application in it yet
        authorized = false;
        // A prompt left from an earlier session is dropped without telling subscribers it
        // completed.
        expectedAction = null;
        if (client != null) {
            // The old client is stopped first so only one client holds the link and reconnects.
            client.stop();
        }
        client = createClient(inkDeviceInfo.getDeviceType(), signature);
        // All callbacks and the property manager are in place before client.connect, so no early
        // answer reaches an unwired client.
        client.setConnectionCallback(linkCallback);
        client.setHandshakeCallback(handshakeCallback);
        client.setSmartPadEventsCallback(padEventsCallback);
        propertyManager = new PropertyManager(client, propertyCallback);
        // The handshake follows from linkCallback.onConnected once the link is up.
        client.connect(inkDeviceInfo.getAddress());
    }

    /**
     * Asks for the properties one after another; the callback gets all values at once. Properties
     * the pad does not support are left out.
     */
    @Override
    public void getProperties(List<InkDeviceProperty> inkDeviceProperties, GetPropertiesCallback callback) throws DeviceIsBusyException {
        // Throws before any field changes, so a refused call leaves a running request untouched.
        checkNotBusy();
        getPropertiesCallback = callback;
        propertyValues = new TreeMap<>();
        // Example: asking for A and B where the pad lacks B: A's value is stored and the walk
        // advances, B's error only advances it, and the callback gets a map holding A alone.
        pendingProperties = new ArrayList<>(inkDeviceProperties).iterator();
        // With an empty list the callback runs with an empty map before getProperties returns.
        requestNextProperty();
    }

    @Override
    public void setProperty(InkDeviceProperty property, Object value, SetPropertyCallback callback) throws UnsupportedEncodingException, InvalidValueTypeException, DeviceIsBusyException {
        checkNotBusy();
        propertyToSet = property;
        setPropertyCallback = callback;
        // Set before the request goes out so propertyCallback accepts its answer.
        awaitingProperty = true;
        try {
            propertyManager.setProperty(property, value);
        } catch (UnsupportedEncodingException | InvalidValueTypeException | RuntimeException e) {
            setPropertyCallback = null;
            awaitingProperty = false;
            throw e;
        }
    }

    @Override
    public InkDeviceService getDeviceService(DeviceServiceType deviceServiceType) {
        // The same service instances are returned every time, so their flags survive between
        // calls.
        switch (deviceServiceType) {
            case FILE_TRANSFER_DEVICE_SERVICE:
                return fileTransferService;
            case LIVE_MODE_DEVICE_SERVICE:
                return liveModeService;
            case EVENT_DEVICE_SERVICE:
                return eventService;
            default:
                return null;
        }
    }

    /**
     * Stops the client and its reconnection and turns the services off; the device is not used
     * afterwards.
     */
    @Override
    public void dispose() {
        // Cancels the authorization polling, round retries and a posted next-property step.
        handler.removeCallbacksAndMessages(null);
        if (client != null) {
            client.stop();
            client = null;
        }
        // Assigned directly rather than through setStatus, so no STATUS_CHANGED event is sent.
        status = InkDeviceStatus.DISCONNECTED;
        // Services are switched off without calling their callbacks.
        fileTransferService.enabled = false;
        fileTransferService.syncing = false;
        liveModeService.enabled = false;
        modeSwitching = false;
    }

    @Override
    public InkDeviceStatus getStatus() {
        return status;
    }

    @Override
    public ArrayList<DeviceServiceType> getAvailableDeviceServices() {
        // Lists every value of the enum whatever the pad type.
        return new ArrayList<>(Arrays.asList(DeviceServiceType.values()));
    }

    @Override
    public void subscribe(AlertsCallback callback) {
        // A callback already subscribed, by equals, is not added twice.
        if (!alertsCallbacks.contains(callback)) {
            alertsCallbacks.add(callback);
        }
    }

    // ~ Connection and handshake ******************************************************************

    private SmartPadClient createClient(InkDeviceType type, byte[] appId) {
        // Types without their own case, including augmented paper, get the first-level client;
        // toDeviceType still gives augmented paper its own DeviceType for the processors.
        switch (type) {
            case BAMBOO_SLATE:
                return new ColumbiaConsumerClient(context, appId);
            case SKETCHPAD_PRO:
                return new ColumbiaCreativeClient(context, appId);
            case INTUOS_PRO:
                return new ViperClient(context, appId);
            case PHU_111:
                return new BarberaClient(context, appId);
            default:
                // Bamboo Spark and Augmented Paper speak the first firmware level
                return new DiscoveryClient(context, appId);
        }
    }

    /**
     * Falls back to DISCOVERY just as createClient falls back to its first-level client.
     */
    private static DeviceType toDeviceType(InkDeviceType type) {
        switch (type) {
            case MB_AUGMENTED_PAPER:
                return DeviceType.MONT_BLANC;
            case BAMBOO_SLATE:
                return DeviceType.COLUMBIA_CONSUMER;
            case SKETCHPAD_PRO:
                return DeviceType.COLUMBIA_CREATIVE;
            case INTUOS_PRO:
                return DeviceType.VIPER;
            case PHU_111:
                return DeviceType.BARBERA;
            default:
                return DeviceType.DISCOVERY;
        }
    }

    private final com.renreria.smartpad.callbacks.ConnectionCallback linkCallback = new com.renreria.smartpad.callbacks.ConnectionCallback() {
        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnected() {
            // Every link-up, including after a reconnect, runs the handshake again; the status
            // returns to CONNECTED only when the pad accepts once more.
            client.checkAuthorization();
        }

        @Override
        public void onDisconnected() {
            // The client reconnects by itself; a property request, transfer or capture under way
            // has ended.
            dropPropertyRequest();
            // After dispose or before the first acceptance the status is DISCONNECTED, so nothing
            // further is reported or switched.
            if (status != InkDeviceStatus.DISCONNECTED) {
                setStatus(InkDeviceStatus.RECONNECTING);
                // Reports a failed transfer only if a round was running and switches the service
                // off.
                fileTransferService.onLinkLost();
                // Live mode is turned off without calling its callbacks; the status becomes
                // RECONNECTING.
                liveModeService.enabled = false;
                modeSwitching = false;
                alert(InkDeviceError.CONNECTION_LOST);
            }
        }

        @Override
        public void onConnectionFailed() {
            // Only an alert; the status is left as it is.
            alert(InkDeviceError.CONNECTION_FAILED);
        }
    };

    private final HandshakeCallback handshakeCallback = new HandshakeCallback() {
        @Override
        public void onAuthorizationSuccess() {
            onAccepted();
        }

        @Override
        public void onUserConfirmationSuccess() {
            onAccepted();
        }

        @Override
        public void onError(SmartPadError smartPadError) {
            switch (smartPadError) {
                case ERROR_CENTRAL_IS_NOT_RECOGNIZED:
                case ERROR_DEVICE_NOT_RECOGNIZED_AND_IN_USER_CONFIRMATION:
                    // the pad does not know this application and can be paired now
                    if (authorized) {
                        alert(InkDeviceError.PAIRING_LOST);
                    } else {
                        // Closes a HOLD prompt as done, since the pad is now in confirmation mode;
                        // with no prompt open nothing is reported.
                        completeUserAction(true);
                        expectUserAction(UserAction.TAP_BUTTON_TO_CONFIRM_CONNECTION);
                        client.authorize();
                    }
                    break;
                case ERROR_NOT_AUTH_FOR_DATA_SESSION:
                case ERROR_DEVICE_NOT_IN_USER_CONFIRMATION:
                    // the pad does not know this application and is not in confirmation mode
                    if (authorized) {
                        alert(InkDeviceError.PAIRING_LOST);
                    } else {
                        // Announced once; the repeated checks every second do not prompt
                        // subscribers again.
                        if (expectedAction != UserAction.HOLD_BUTTON_TO_ENTER_USER_CONFIRMATION_MODE) {
                            expectUserAction(UserAction.HOLD_BUTTON_TO_ENTER_USER_CONFIRMATION_MODE);
                        }
                        // Polling continues until the pad answers otherwise; dispose cancels it
                        // and checkAgain skips a null client.
                        handler.postDelayed(checkAgain, RETRY_DELAY_MS);
                    }
                    break;
                case ERROR_DEVICE_IN_USER_CONFIRMATION:
                    // the pad knows this application but waits for a tap to take it back
                    expectUserAction(UserAction.TAP_BUTTON_TO_RESTORE_CONNECTION);
                    client.authorize();
                    break;
                case ERROR_USER_CONFIRMATION_TIMEOUT:
                    // Closes the open prompt as failed; no further check is scheduled here.
                    completeUserAction(false);
                    sendEvent(InkDeviceEvent.CONNECTION_CONFIRMATION_TIMEOUT, null);
                    break;
                default:
                    alert(InkDeviceError.CONNECTION_FAILED);
            }
        }
    };

    private final Runnable checkAgain = new Runnable() {
        @Override
        public void run() {
            if (client != null) {
                client.checkAuthorization();
            }
        }
    };

    private void onAccepted() {
        // From now on refusals count as a lost pairing instead of a new one.
        authorized = true;
        // Closes a TAP prompt as successful before subscribers see the new status.
        completeUserAction(true);
        setStatus(InkDeviceStatus.CONNECTED);
        if (connectionCallback != null) {
            connectionCallback.onConnected();
        }
    }

    private void expectUserAction(UserAction action) {
        expectedAction = action;
        for (EventCallback callback : new ArrayList<>(eventCallbacks)) {
            callback.onUserActionExpected(action);
        }
    }

    private void completeUserAction(boolean success) {
        // Cleared before notifying, so each prompt is completed at most once even if a callback
        // triggers another completion.
        UserAction action = expectedAction;
        expectedAction = null;
        if (action != null) {
            for (EventCallback callback : new ArrayList<>(eventCallbacks)) {
                callback.onUserActionCompleted(action, success);
            }
        }
    }

    private void setStatus(InkDeviceStatus newStatus) {
        // Setting the current status again sends no event.
        if (status != newStatus) {
            status = newStatus;
            sendEvent(InkDeviceEvent.STATUS_CHANGED, newStatus);
        }
    }

    private void sendEvent(InkDeviceEvent event, Object eventInfo) {
        for (EventCallback callback : new ArrayList<>(eventCallbacks)) {
            callback.onEvent(event, eventInfo);
        }
    }

    private void alert(InkDeviceError alert) {
        for (AlertsCallback callback : new ArrayList<>(alertsCallbacks)) {
            callback.onAlert(alert);
        }
    }

    private final SmartPadEventsCallback padEventsCallback = new SmartPadEventsCallback() {
        @Override
        public void onButtonPressedEventReceived() {
            sendEvent(InkDeviceEvent.BUTTON_PRESSED_EVENT, null);
            // a press saves the page written on the pad: a continuous transfer fetches it
            fileTransferService.startRound();
        }

        @Override
        public void onBatteryStateChanged(int level, boolean isCharging) {
            // One battery update sends two events, the level and then the charging flag.
            sendEvent(InkDeviceEvent.BATTERY_LEVEL_EVENT, level);
            sendEvent(InkDeviceEvent.IS_CHARGING_EVENT, isCharging);
        }
    };

    // ~ Properties *******************************************************************************

    private boolean isBusy() {
        // An enabled file transfer between rounds is not busy, so properties can be read or set
        // while it waits for the next button press.
        return getPropertiesCallback != null || setPropertyCallback != null || modeSwitching || fileTransferService.syncing;
    }

    private void checkNotBusy() throws DeviceIsBusyException {
        if (isBusy()) {
            throw new DeviceIsBusyException("The device is busy, try again later.");
        }
    }

    /**
     * A get under way is dropped, a set under way reports the lost connection.
     */
    private void dropPropertyRequest() {
        // Taken and cleared before reporting, so the set callback sees a free device and may start
        // a new request.
        SetPropertyCallback callback = setPropertyCallback;
        getPropertiesCallback = null;
        setPropertyCallback = null;
        awaitingProperty = false;
        if (callback != null) {
            callback.onError(InkDeviceError.CONNECTION_LOST);
        }
    }

    private void requestNextProperty() {
        if (pendingProperties.hasNext()) {
            awaitingProperty = true;
            // The answer arrives through propertyCallback, which stores it and advances the walk.
            propertyManager.getProperty(pendingProperties.next());
        } else {
            // Cleared before the call so the callback can call getProperties again without hitting
            // the busy check.
            GetPropertiesCallback callback = getPropertiesCallback;
            getPropertiesCallback = null;
            callback.onPropertiesRetrieved(propertyValues);
        }
    }

    /**
     * Takes the first answer to each request; the next property is asked for once the current
     * request has returned.
     */
    private final PropertyManager.Callback propertyCallback = new PropertyManager.Callback() {
        @Override
        public void onPropertyValueReceived(InkDeviceProperty property, Object value) {
            // The value is filed under the property named in the answer.
            if (awaitingProperty && getPropertiesCallback != null) {
                awaitingProperty = false;
                propertyValues.put(property, value);
                // Posting also lets dispose cancel the next step.
                handler.post(nextProperty);
            }
        }

        @Override
        public void onPropertySet(InkDeviceProperty property) {
            if (awaitingProperty && setPropertyCallback != null) {
                awaitingProperty = false;
                SetPropertyCallback callback = setPropertyCallback;
                setPropertyCallback = null;
                // Reports propertyToSet, the property the caller asked for.
                callback.onPropertySet(propertyToSet);
            }
        }

        @Override
        public void onError(InkDeviceError error) {
            // Errors with no request out, such as a late second error, are ignored.
            if (!awaitingProperty) {
                return;
            }
            awaitingProperty = false;
            // A set and a get never run together, since both start through checkNotBusy, so at
            // most one branch has a caller.
            if (setPropertyCallback != null) {
                SetPropertyCallback callback = setPropertyCallback;
                setPropertyCallback = null;
                callback.onError(error);
            } else if (getPropertiesCallback != null) {
                // A failed get skips that property and moves on, which is how unsupported
                // properties stay out of the map.
                handler.post(nextProperty);
            }
        }
    };

    private final Runnable nextProperty = new Runnable() {
        @Override
        public void run() {
            // A disconnect between posting and running may have dropped the get; then nothing more
            // is asked.
            if (getPropertiesCallback != null) {
                requestNextProperty();
            }
        }
    };

    // ~ Services *********************************************************************************

    private boolean isConnected() {
        // SYNCING, CAPTURING_REALTIME_INK and RECONNECTING all count as not connected, so neither
        // service can start in those states.
        return client != null && status == InkDeviceStatus.CONNECTED;
    }

    /**
     * Accepts a null callback, so callers may pass none.
     */
    private static void complete(OnCompleteCallback callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Switches the pad's mode; one of the two runnables follows.
     */
    private void switchMode(final DeviceMode mode, final Runnable onSwitched, final Runnable onFailed) {
        modeSwitching = true;
        // Replaces the previous info callback, so only the latest switch's runnables can run; the
        // other info answers are ignored.
        client.setSetDeviceInfoCallback(new SetSmartPadInfoCallback() {
            @Override
            public void onModeSwitched(DeviceMode deviceMode) {
                modeSwitching = false;
                onSwitched.run();
            }

            @Override
            public void onError(SmartPadError smartPadError) {
                modeSwitching = false;
                onFailed.run();
            }

            @Override
            public void onDeviceNameSet() {
            }

            @Override
            public void onDateTimeSet() {
            }

            @Override
            public void onAllFilesDeleted() {
            }

            @Override
            public void onResetToDefaultsCompleted() {
            }

            @Override
            public void onParamSet() {
            }
        });
        // Any mode other than file transfer or real time goes to ready.
        if (mode == DeviceMode.FILETRANSFER) {
            client.switchStateToFileTransfer();
        } else if (mode == DeviceMode.REALTIME) {
            client.switchStateToRealTime();
        } else {
            client.switchStateToReady();
        }
    }

    private static ToolType toToolType(PenType penType) {
        // Pen types other than ball and gel become UNKNOWN.
        switch (penType) {
            case BALL_PEN:
                return ToolType.BALL_PEN;
            case GEL_PEN:
                return ToolType.GEL_PEN;
            default:
                return ToolType.UNKNOWN;
        }
    }

    /**
     * Transfers the pages stored on the pad, each as an InkDocument. Continuous (first argument of
     * enable true): after the stored pages, every press of the pad's button, which saves the page
     * written on it, fetches the new pages, until disable(). Otherwise the pad goes back to ready
     * after the stored pages. A round with pages sets the status to SYNCING until it ends.
     */
    private class FileTransferService implements FileTransferDeviceService {
        private boolean enabled;
        /**
         * Fixed at enable; when false the service turns itself off after its first round.
         */
        private boolean continuous;
        /**
         * True only between the start of a round and endRound or onLinkLost; isBusy counts it.
         */
        private boolean syncing;
        private FileTransferCallback callback;
        private OnCompleteCallback disableCallback;
        /**
         * Read once per round in startRound, so a matrix set during a round applies from the next
         * round.
         */
        private Matrix matrix = new Matrix();
        private SmartPadDataProcessor processor;
        /**
         * total is set by onSyncStarted; transferred counts files in this round from 1, both
         * passed to the stream callback.
         */
        private int total;
        private int transferred;

        @Override
        public void enable(boolean continuous, FileTransferCallback streamCallback, final OnCompleteCallback callback) throws InvalidOperationException {
            // Refused while already on, while live mode is on, while busy, or when the status is
            // not CONNECTED, for example while reconnecting.
            if (enabled || liveModeService.enabled || isBusy() || !isConnected()) {
                throw new InvalidOperationException("File transfer cannot start now.");
            }
            enabled = true;
            this.continuous = continuous;
            this.callback = streamCallback;
            // Drops a disable left from an earlier session so it is not reported now.
            disableCallback = null;
            switchMode(DeviceMode.FILETRANSFER, new Runnable() {
                @Override
                public void run() {
                    // The caller's completion comes first, then the first round fetches the pages
                    // already stored.
                    complete(callback);
                    startRound();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // The service goes off and the stream callback hears of the failure; the
                    // enable's completion never runs.
                    enabled = false;
                    FileTransferService.this.callback.onFileTransferFailed();
                }
            });
        }

        @Override
        public void disable(OnCompleteCallback callback) throws InvalidOperationException {
            if (!enabled) {
                throw new InvalidOperationException("File transfer is not enabled.");
            }
            // enabled goes false at once so a button press or retry no longer starts a round.
            enabled = false;
            disableCallback = callback;
            // A running round or mode switch finishes first; endRound, or startRound after the
            // switch, then sends the pad to ready.
            if (!syncing && !modeSwitching) {
                toReady();
            }
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public Matrix getTransformationMatrix() {
            // The same instance is returned, so changing it in place affects the next round.
            return matrix;
        }

        @Override
        public void setTransformationMatrix(Matrix mtx) {
            matrix = mtx;
        }

        /**
         * The service is off whether or not the pad has a ready mode (level 1 has none). A pending
         * disable is done then and is not reported again.
         */
        private void toReady() {
            Runnable done = new Runnable() {
                @Override
                public void run() {
                    // Cleared before completing, so each disable is reported once.
                    OnCompleteCallback callback = disableCallback;
                    disableCallback = null;
                    complete(callback);
                }
            };
            // Success and failure run the same completion, so the disable always completes.
            switchMode(DeviceMode.READY, done, done);
        }

        void startRound() {
            // A press during a round, or after dispose, is ignored.
            if (syncing || client == null) {
                return;
            }
            if (!enabled) {
                // Reached after the enable switch when a disable came in meanwhile, so the pending
                // disable is completed here.
                if (!modeSwitching && disableCallback != null) {
                    toReady();
                }
                return;
            }
            // Busy here means a property request or mode switch; the round is retried every
            // second, and a retry after disable falls into the branch above.
            if (isBusy()) {
                handler.postDelayed(retryRound, RETRY_DELAY_MS);
                return;
            }
            syncing = true;
            total = 0;
            transferred = 0;
            // A fresh processor per round keeps pages from earlier rounds out of this round's
            // documents.
            processor = new SmartPadDataProcessor(deviceType);
            processor.setTransformationMatrix(matrix);
            client.setSyncCallback(syncCallback);
            client.sync(true);
        }

        private final Runnable retryRound = new Runnable() {
            @Override
            public void run() {
                startRound();
            }
        };

        private void endRound(boolean success) {
            syncing = false;
            // A round that never reported a start left the status untouched, so it is not changed
            // back.
            if (status == InkDeviceStatus.SYNCING) {
                setStatus(InkDeviceStatus.CONNECTED);
            }
            if (success) {
                callback.onFileTransferComplete();
            } else {
                callback.onFileTransferFailed();
            }
            // Example: enable(false, ...) runs one round; here enabled goes false, then toReady
            // switches the pad back with no disable callback to report.
            if (!continuous) {
                enabled = false;
            }
            if (!enabled) {
                toReady();
            }
        }

        void onLinkLost() {
            // The flag is read before clearing, so only a round that was running reports failure;
            // the pad is not switched to ready, the link being gone.
            boolean wasSyncing = syncing;
            syncing = false;
            enabled = false;
            if (wasSyncing) {
                callback.onFileTransferFailed();
            }
        }

        private final SmartPadSyncCallback syncCallback = new SmartPadSyncCallback() {
            @Override
            public void onPathDescriptor(long pathPointer, PenType penType, byte[] data, boolean flag) {
                // the flag marks the first path of a layer
                if (flag) {
                    processor.notifyNewLayerCreated();
                }
                // The pen's id is built from the descriptor's bytes for the following points.
                processor.setToolType(toToolType(penType), new PenId(data));
            }

            @Override
            public void onPathPoint(int x, int y, int pressure, PathPointPhase phase, long pathPointer) {
                // stored pages hold no time per point
                processor.addPoint(x, y, pressure, phase, 0);
            }

            @Override
            public void onSyncStarted(int totalFileCount) {
                total = totalFileCount;
                // Only a round that reports a start sets SYNCING, which endRound then undoes.
                setStatus(InkDeviceStatus.SYNCING);
                callback.onFileTransferStarted(totalFileCount);
            }

            @Override
            public void onSyncInterrupted(SmartPadError smartPadError) {
                endRound(false);
            }

            @Override
            public void onSyncComplete() {
                endRound(true);
            }

            /**
             * The client passes the file's index, the files still on the pad, the file size and
             * the file's date.
             */
            @Override
            public boolean onFileTransferred(int fileIndex, int filesRemaining, int fileSize, long smartPadTime) {
                // The document is taken before notifyNewDocument so the next file starts a new
                // one.
                processor.setDocumentCreationDate(smartPadTime);
                InkDocument document = processor.getDocument();
                processor.notifyNewDocument();
                transferred++;
                // Example: with three files in the round, the last one reaches the callback as
                // (document, 3, 3); its boolean goes back to the client unchanged.
                return callback.onFileTransferred(document, transferred, total);
            }

            /**
             * A damaged transfer is dropped and the file downloaded again.
             */
            @Override
            public boolean onCRCFailed() {
                processor.notifyNewDocument();
                return true;
            }

            @Override
            public void onInvalidFileReceived(int fileIndex, int filesCount) {
                processor.notifyNewDocument();
            }

            @Override
            public void onFileDeleted() {
            }

            @Override
            public void onError(SmartPadError smartPadError) {
                // Any sync error ends the round as failed, which turns a non-continuous service
                // off.
                endRound(false);
            }
        };
    }

    /**
     * Streams what is written on the pad as it is written.
     */
    private class LiveModeService implements LiveModeDeviceService {
        private boolean enabled;
        private LiveModeCallback callback;
        private Matrix matrix = new Matrix();
        private SmartPadDataProcessor processor;

        @Override
        public void enable(LiveModeCallback callback, final OnCompleteCallback completeCallback) throws InvalidOperationException {
            // Mutually exclusive with file transfer; the same busy and connection checks apply.
            if (enabled || fileTransferService.enabled || isBusy() || !isConnected()) {
                throw new InvalidOperationException("Live mode cannot start now.");
            }
            enabled = true;
            this.callback = callback;
            // A fresh processor per enable, given the current matrix before any point arrives.
            processor = new SmartPadDataProcessor(deviceType);
            processor.setTransformationMatrix(matrix);
            // Wired before the switch so points sent right after it are caught.
            client.setRealTimeCallback(realTimeCallback);
            switchMode(DeviceMode.REALTIME, new Runnable() {
                @Override
                public void run() {
                    // The status changes only once the pad confirms real-time mode.
                    setStatus(InkDeviceStatus.CAPTURING_REALTIME_INK);
                    complete(completeCallback);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // A failed switch only turns the service off; neither callback hears of it.
                    enabled = false;
                }
            });
        }

        @Override
        public void disable(final OnCompleteCallback callback) throws InvalidOperationException {
            // Also refused during any mode switch, including the one started by enable.
            if (!enabled || modeSwitching) {
                throw new InvalidOperationException("Live mode is not enabled.");
            }
            enabled = false;
            // Points stop being delivered before the switch back starts.
            client.setRealTimeCallback(null);
            Runnable done = new Runnable() {
                @Override
                public void run() {
                    // Either outcome of the switch leaves the status CONNECTED and completes the
                    // disable.
                    setStatus(InkDeviceStatus.CONNECTED);
                    complete(callback);
                }
            };
            switchMode(DeviceMode.READY, done, done);
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public Matrix getTransformationMatrix() {
            return matrix;
        }

        @Override
        public void setTransformationMatrix(Matrix mtx) {
            matrix = mtx;
            // Unlike file transfer, a new matrix applies at once to the running capture.
            if (processor != null) {
                processor.setTransformationMatrix(mtx);
            }
        }

        private final SmartPadRealTimeCallback realTimeCallback = new SmartPadRealTimeCallback() {
            @Override
            public void onPathPoint(int x, int y, int pressure, PathPointPhase phase, long timestamp) {
                // Added before the callbacks so the current path already holds this point.
                processor.addPoint(x, y, pressure, phase, timestamp);
                switch (phase) {
                    case BEGIN:
                        callback.onStrokeStart(processor.getCurrentPath());
                        break;
                    case MOVE:
                        callback.onStrokeMove(processor.getCurrentPath());
                        break;
                    case END:
                        callback.onStrokeEnd(processor.getCurrentPath(), processor.getCurrentStroke());
                        break;
                    default:
                }
            }

            @Override
            public void onHover(int x, int y) {
                callback.onHover(x, y);
            }

            @Override
            public void onNewLayerCreated() {
                // The processor starts the layer before the callback so later points belong to it.
                processor.notifyNewLayerCreated();
                callback.onNewLayerCreated();
            }

            @Override
            public void onError(SmartPadError smartPadError) {
            }
        };
    }

    /**
     * Battery level and charging, button presses, status changes and the confirmation timeout, and
     * the user actions of the handshake.
     */
    private class EventService implements EventDeviceService {
        @Override
        public void subscribe(EventCallback callback) {
            // Duplicate subscriptions, by equals, are ignored; subscribers get events, status
            // changes and the handshake prompts.
            if (!eventCallbacks.contains(callback)) {
                eventCallbacks.add(callback);
            }
        }
    }
}
