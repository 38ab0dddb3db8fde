/*
 * Keeps one Android GATT link to a Smart Pad and runs one executable at a time on it: a single
 * write Command, a CommandChain, or a ReadCommand. Connecting, closing, descriptor writes, command
 * writes and reads are each posted to a main-looper Handler. mGattCallback feeds link events,
 * responses and confirmations back into the running executable and passes notifications to
 * EventSubscribers keyed by characteristic UUID. Every state change goes through setGattState to
 * the Callback. Commands and reads only go out in STATE_GATT_READY, which enableCharacteristics
 * sets after the last needed descriptor write is confirmed, or at once when no characteristic in
 * its list has descriptors. The command, commandChain and readCommand fields hold the running
 * work, and close clears all three.
 */
package com.renreria.smartpad.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.renreria.smartpad.core.commands.BleExecutable;
import com.renreria.smartpad.core.commands.Command;
import com.renreria.smartpad.core.commands.CommandChain;
import com.renreria.smartpad.core.commands.EventSubscriber;
import com.renreria.smartpad.core.commands.ReadCommand;
import com.renreria.smartpad.core.commands.SpecificEventSubscriber;
import com.renreria.smartpad.enums.SmartPadError;
import com.renreria.smartpad.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Manages the BLE connection to the Smart Pad
 */

public class BleClient {
    //command and characteristic types
    private static final int COMMAND_TYPE_WRITE_CMD = 0;
    /**
     * These commandType values, with WRITE_CMD above, are set by execute. onCharacteristicChanged
     * and onCharacteristicWrite read them to decide whether a response or acknowledgement belongs
     * to the single command or to the chain's current command.
     */
    private static final int COMMAND_TYPE_READ_CMD = 1;
    private static final int COMMAND_TYPE_CHAIN = 2;
    private static final int COMMAND_TYPE_QUEUE = 3;
    private static final int CHARACTERISTIC_TYPE_NOTIFY = 0;
    private static final int CHARACTERISTIC_TYPE_INDICATE = 1;

    //Smart pad fw connection states
    public static final int STATE_GATT_DISCONNECTED = 0;
    /**
     * Values passed through setGattState to Callback.onGattStateChanged. Only STATE_GATT_READY
     * lets execute, reads and writes proceed. connectionActionRunnable only starts a connection
     * from DISCONNECTED, DISCONNECT_REQUESTED or CONNECTION_FAILED.
     */
    public static final int STATE_GATT_CONNECTION_REQUESTED = 1;
    public static final int STATE_GATT_CONNECTING = 2;
    public static final int STATE_GATT_CONNECTED = 3;
    public static final int STATE_GATT_DISCONNECT_REQUESTED = 4;
    public static final int STATE_GATT_DISCONNECTING = 5;
    public static final int STATE_GATT_CONNECTION_FAILED = 6;
    public static final int STATE_GATT_READY = 7;
    public static final int STATE_GATT_SETUP_FAILED = 8;
    public static final int STATE_GATT_SERVICES_PROCESSED = 9;
    public static final int STATE_GATT_CHARACTERISTIC_NOTIFICATION_SUCCESS = 10;
    public static final int STATE_GATT_SERVICES_DISCOVERED = 11;
    public static final int STATE_GATT_SERVICES_DISCOVERED_FAILURE = 12;
    public static final int STATE_GATT_CONNECTION_REQUEST_FAILED = 13;
    public static final int STATE_GATT_DISCONNECTED_CLEANING = 14;
    public static final int STATE_GATT_ENABLING_CHARACTERISTICS = 15;

    //handlers
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    //BLE Components
    private BluetoothManager mBluetoothManager = null;
    /**
     * Obtained in the constructor from the BluetoothManager; processConnect, isBluetoothEnabled
     * and the read and write guards check it before use.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * The current GATT link, replaced by processConnect and set to null by processClose. It is
     * public, so outside code reaches the same object that the callbacks and the posted runnables
     * use.
     */
    public BluetoothGatt mBluetoothGatt = null;

    //connection vars
    private int autoConnectDelay;
    /**
     * Together with connected, this decides whether connect waits autoConnectDelay and whether
     * connectionActionRunnable starts a new attempt for an existing connection.
     */
    private boolean autoConnectFlag;
    private boolean disconnectRequested;
    /**
     * Assigned only through setGattState, so every change is also reported to callback.
     */
    private int gattState = STATE_GATT_DISCONNECTED;
    private boolean inDiscoverableMode;

    /**
     * Set by processConnect once connectGatt has returned a link object.
     */
    private String connectedDeviceAddress;
    /**
     * The last address passed to connect, which reconnect reuses. connectionActionRunnable reads
     * the field when it runs, so a second connect before the post fires changes the target of the
     * first post as well.
     */
    private String address;

    private boolean connecting;

    /**
     * Taken from the GATT service list on each successful discovery and returned by
     * getDiscoveredServices; it stays null until the first successful discovery.
     */
    private List<BluetoothGattService> discoveredServices;

    /**
     * Each execute call fills at most one of these slots, because execute refuses while
     * isDeviceBusy reports an unfinished one. commandType records which slot the GATT callbacks
     * should route to.
     */
    private Command command;
    private CommandChain commandChain;
    private ReadCommand readCommand;
    private int commandType;

    /**
     * Maps each characteristic UUID to its subscribers in subscription order;
     * onCharacteristicChanged walks the list for the notified UUID.
     */
    private HashMap<UUID, List<EventSubscriber>> eventSubscriberMap;
    private final BleClient.Callback callback;
    /**
     * Read by connect and connectionActionRunnable. processConnect receives it as connectGatt's
     * autoConnect argument.
     */
    private boolean connected;
    private final Context context;

    /**
     * Checks run in a fixed order, and the first failure throws IllegalStateException: no BLE
     * feature, no BluetoothManager, no adapter, then Bluetooth switched off. No GATT link is
     * opened here; connect starts one later.
     */
    public BleClient(Context context, Callback callback) throws IllegalStateException {
        this.eventSubscriberMap = new HashMap<>();
        this.connected = false;
        this.autoConnectFlag = false;

        this.context = context;
        this.callback = callback;

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Logger.e(this, Logger.LogType.BLE_INITIALIZATION, "This device does not support Bluetooth Low Energy!");
            throw new IllegalStateException("Device does not support Bluetooth Low Energy");
        }

        Logger.i(this, Logger.LogType.BLE_INITIALIZATION, "Creating BluetoothManager & BluetoothAdapter...");
        this.mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (this.mBluetoothManager == null) {
            Logger.e(this, Logger.LogType.BLE_INITIALIZATION, "BluetoothManager failed!");
            throw new IllegalStateException("BluetoothManager failed to initialize.");
        } else {
            Logger.i(this, Logger.LogType.BLE_INITIALIZATION, "BluetoothManager initialized.");
        }

        this.mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (this.mBluetoothAdapter == null) {
            Logger.e(this, Logger.LogType.BLE_INITIALIZATION, "BluetoothAdapter failed!");
            throw new IllegalStateException("BluetoothAdapter failed to initialize.");
        } else {
            Logger.i(this, Logger.LogType.BLE_INITIALIZATION, "BluetoothAdapter obtained.");
        }

        // Bluetooth must already be switched on; the constructor does not ask the system to enable
        // it.
        if (!this.isBluetoothEnabled()) {
            throw new IllegalStateException("Bluetooth is not enabled.");
        }

        Logger.i(this, Logger.LogType.BLE_INITIALIZATION, "Initialization completed | SUCCCESS");
    }

    /**
     * Connects with the SmartPad and inits the ready state
     * @param address - address of the Smart Pad
     */
    public void connect(String address) {
        // Stored before the post because connectionActionRunnable reads the address field when it
        // runs instead of receiving it as an argument.
        this.address = address;
        //the auto connect delay is only applied when auto connecting to an already connected device
        int delay = 0;

        // Example: with autoConnectFlag true and connected true the runnable waits
        // autoConnectDelay ms. In the other three combinations it runs on the next main-looper
        // turn with delay 0.
        if (this.autoConnectFlag && this.connected) {
            delay = this.autoConnectDelay;
        }

        Logger.i(this, Logger.LogType.CONNECTION, "connectionActionRunnable | delay=" + delay);
        // The same connectionActionRunnable instance is posted each time, so
        // cleanupMainThreadHandler can cancel any pending connect by removing that one object.
        mainThreadHandler.postDelayed(connectionActionRunnable, delay);
    }

    /**
     * Reconnect with the last connected Smart Pad, if there is a previous connection
     * @return - true if there is a previous connection, false - otherwise
     */
    public boolean reconnect() {
        // A null or empty stored address posts nothing and returns false.
        if (this.address != null && !this.address.isEmpty()) {
            this.connect(this.address);
            return true;
        }
        return false;
    }

    /**
     * Disconnects with the current connected Smart Pad
     */
    public void disconnect() {
        // The state becomes DISCONNECTED_CLEANING right away. close then drops the executables,
        // and processClose later moves the state to DISCONNECTED on the main looper.
        this.disconnectRequested = true;
        setGattState(STATE_GATT_DISCONNECTED_CLEANING);
        this.close();
    }

    /**
     * Subscribe the given EventSubscriber if it isn't already subscribed.
     *
     * @return True, if the subscription was successful.
     *         False, otherwise.
     */
    @SuppressWarnings("unused")
    public boolean subscribeForEvents(EventSubscriber eventSubscriber) {
        // The first subscriber for a UUID creates that UUID's list. Later ones are appended unless
        // List.contains, which compares by equals, already finds them, in which case false is
        // returned and nothing changes.
        if (!this.eventSubscriberMap.containsKey(eventSubscriber.getCharacteristic())) {
            List<EventSubscriber> subscribers = new ArrayList<>();

            subscribers.add(eventSubscriber);

            this.eventSubscriberMap.put(eventSubscriber.getCharacteristic(), subscribers);
        } else if (this.eventSubscriberMap.get(eventSubscriber.getCharacteristic()).contains(eventSubscriber)) {
            return false;
        } else {
            this.eventSubscriberMap.get(eventSubscriber.getCharacteristic()).add(eventSubscriber);
        }

        return true;
    }

    /**
     * Unsubscribe the given EventSubscriber if it IS currently subscribed.
     *
     * @return True, if the un-subscription was successful.
     *         False, otherwise.
     */
    @SuppressWarnings("unused")
    public boolean unsubscribeForEvents(EventSubscriber eventSubscriber) {
        // Removing the last subscriber leaves an empty list under its UUID.
        // onCharacteristicChanged then iterates nothing for that characteristic, and a later
        // subscribe appends to the existing list.
        if (this.eventSubscriberMap.containsKey(eventSubscriber.getCharacteristic()) &&
                this.eventSubscriberMap.get(eventSubscriber.getCharacteristic()).contains(eventSubscriber)) {
            this.eventSubscriberMap.get(eventSubscriber.getCharacteristic()).remove(eventSubscriber);
            return true;
        }

        return false;
    }

    /**
     * Triggers the connection data cleanup.
     */
    public void close() {
        // The three slots are cleared synchronously. isDeviceBusy therefore turns false at once,
        // and a pending processReadCharacteristic returns early, before processClose itself runs.
        this.commandChain = null;
        this.command = null;
        this.readCommand = null;

        // A fresh runnable is stored in closeActionRunnable so cleanupMainThreadHandler removes
        // this one if it is still queued. processClose then finishes the chain, tears down the
        // GATT link and reports DISCONNECTED.
        closeActionRunnable = new Runnable() {
            @Override
            public void run() {
                processClose();
            }
        };

        mainThreadHandler.postDelayed(closeActionRunnable, 0);
    }

    /**
     * Returns if the Bluetooth is enabled on the current Device
     * @return - true if it is, false otherwise
     */
    public boolean isBluetoothEnabled() {
        return (this.mBluetoothAdapter != null && this.mBluetoothAdapter.isEnabled());
    }

    /**
     * Only the chain is finished and cleared here. A single command or read command keeps its
     * slot, and close clears those separately.
     */
    public void resetState() {
        if (this.commandChain != null) {
            this.commandChain.finish();
            this.commandChain = null;
        }
    }

    /**
     * Writes the characteristic to the given service
     * @param serviceUuid - UUID of the given service to write characteristic to
     * @param characteristicUuid - UUID of the characteristic to be written
     * @param value - bytes representing the characteristic
     * @return - true if the characteristic was successfully written
     * false - otherwise
     */
    public boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        // A direct single-packet write outside the command machinery. It does not check gattState
        // and does not touch any command state, so false means there is no link, the service or
        // characteristic is missing, or the stack did not queue the write.
        if(this.mBluetoothGatt == null) return false;
        BluetoothGattService service = this.mBluetoothGatt.getService(serviceUuid);
        if (service == null) { return false; }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) { return false; }

        characteristic.setValue(value);

        return this.mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Checks the Gatt state and return accordingly (if the device is ready for sending data or commands)
     * @return - true if the device is ready for sending data or commands
     * false - otherwise
     */
    public boolean isDeviceReady() {
        return this.gattState == STATE_GATT_READY;
    }

    /**
     * Checks if any of the possible device actions is in progress at the moment
     * (either sending command chain write commands, single write command or read command
     * @return - true if there is an action in progress for the device
     * false - otherwise
     */
    public boolean isDeviceBusy() {
        // Busy means at least one slot holds work in progress: a running chain, an unfinished
        // command or an unfinished read; an empty slot counts as idle. Example: command is
        // finished but readCommand has started and is not finished, so the result is true.
        if (this.commandChain == null || !this.commandChain.isRunning()) {
            if (this.command == null || this.command.isFinished()) {
                if (this.readCommand == null || this.readCommand.isFinished()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Executes a Smart Pad command/command chain/read command
     * @param executable - command, command chain of read command
     * @return - true if it executed with success
     * false - otherwise
     */
    public boolean execute(BleExecutable executable) {
        // The call is logged, then the ready and busy checks can reject it. Both checks come
        // before any field is assigned, so a rejected executable never replaces the one in
        // progress.
        Logger.i(this, Logger.LogType.COMMAND_EXECUTION, "executeCommand (" +
                executable.getClass().getSimpleName() + ") | " + executable);

        if (!this.isDeviceReady()) {
            Logger.e(this, Logger.LogType.COMMAND_EXECUTION, "executeCommand (chain) failed | There is no device connected!");
            return false;
        }

        if (this.isDeviceBusy()) {
            Logger.e(this, Logger.LogType.COMMAND_EXECUTION, "executeCommand (chain) failed | The old command chain is still running. Device is busy!");
            return false;
        }

        // The command is stored, marked STARTED and its packets are posted for writing with no
        // delay. A true result means only that the write was scheduled, not that it reached the
        // pad.
        if (executable instanceof Command) {
            this.commandType = COMMAND_TYPE_WRITE_CMD;
            this.command = (Command)executable;

            if (this.command != null) {
                this.command.setState(Command.STATE_STARTED);

                this.sendWriteCommand(this.command, 0);

                return true;
            } else {
                Logger.w(this, Logger.LogType.COMMAND_EXECUTION, "executeCommand failed | No command to execute!");
                return false;
            }
        } else if (executable instanceof CommandChain) {
            // start() runs before getCurrentCommand so the first command comes from the started
            // chain. Later commands are sent by executeNextCommand as responses finish the current
            // one.
            this.commandChain = (CommandChain)executable;
            this.commandType = COMMAND_TYPE_CHAIN;
            this.commandChain.start();
            this.sendWriteCommand(this.commandChain.getCurrentCommand(), 0);
            return true;
        } else if (executable instanceof ReadCommand) {
            // A read refreshes the GATT cache first (refreshCache true) and runs after a fixed 100
            // ms delay in readCharacteristic.
            this.commandType = COMMAND_TYPE_READ_CMD;
            this.readCommand = (ReadCommand)executable;

            if (this.readCommand != null) {
                this.readCommand.setState(ReadCommand.STATE_STARTED);

                this.sendReadCommand(this.readCommand, true);

                return true;
            } else {
                Logger.w(this, Logger.LogType.COMMAND_EXECUTION, "executeCommand failed | No command to execute!");
            }
        }

        // Reached for an executable that is none of the three handled types, so nothing starts and
        // no field changes.
        return false;
    }

    /**
     * Sends read command having as params the service and command IDs
     * @param command - ReadCommand that should be send to the Smart Pad
     * @param refreshCache - boolean var indicating the need for clearing the cache or not before executing this method
     */
    private void sendReadCommand(ReadCommand command, boolean refreshCache) {
        // The ReadCommand supplies its service UUID and, through createCommand, the characteristic
        // UUID to read. onCharacteristicRead matches replies against the same createCommand value.
        Logger.i(this, Logger.LogType.COMMAND_EXECUTION, "sendReadCommand | cmd: " + command);

        readCharacteristic(command.getServiceUUID(), command.createCommand(), refreshCache);
    }

    /**
     * Initializes the read command
     * @param serviceUuid - UUID of the service the characteristic belongs to
     * @param characteristicUuid - UUID of the characteristic that should be read
     * @param refreshCache - boolean var indicating the need for clearing the cache or not before executing this method
     */
    private void readCharacteristic(final UUID serviceUuid, final UUID characteristicUuid, final boolean refreshCache) {
        // The UUIDs and refresh flag are captured when the read is posted. The read command itself
        // is looked up in the readCommand field only when the runnable runs after 100 ms.
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                processReadCharacteristic(serviceUuid, characteristicUuid, refreshCache);
            }
        }, 100);
    }

    /**
     * Reads the characteristic for the given service
     * @param serviceUuid - UUID of the service the characteristic belongs to
     * @param characteristicUuid - UUID of the characteristic that should be read
     * @param refreshCache - boolean var indicating the need for clearing the cache or not before executing this method
     */
    private void processReadCharacteristic(UUID serviceUuid, UUID characteristicUuid, boolean refreshCache) {
        // close() within the delay dropped the read command along with the link.
        if (this.readCommand == null) {
            return;
        }

        // A missing adapter or link, or any state other than READY, fails the read through
        // onCommandSendFailed instead of touching the GATT.
        if (mBluetoothAdapter == null || mBluetoothGatt == null || gattState != STATE_GATT_READY) {
            Logger.w(this, Logger.LogType.COMMAND_EXECUTION, "processReadCharacteristic | " +
                    "BluetoothAdapter: " + (mBluetoothAdapter == null) + " | BluetoothGatt: " + (mBluetoothGatt == null) +
                    " | State: " + Logger.getBleStateAsString(gattState));

            this.readCommand.onCommandSendFailed();

            return;
        }

        // The refresh is best effort: refreshDeviceCache catches and logs its own failures, so the
        // lookup below runs either way.
        if (refreshCache) {
            this.refreshDeviceCache();
        }

        BluetoothGattService service = this.mBluetoothGatt.getService(serviceUuid);
        if (service == null) {
            // When the service is missing, a new discovery is started and this read is still
            // failed now. Nothing in this method retries it after discovery completes.
            this.mBluetoothGatt.discoverServices();
            this.readCommand.onCommandSendFailed();

            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        // A missing characteristic and a readCharacteristic call that returns false share the same
        // failure path.
        if (characteristic == null || !this.mBluetoothGatt.readCharacteristic(characteristic)) {
            Logger.e(this, Logger.LogType.COMMAND_EXECUTION, "processReadCharacteristic | Read characteristic failed | " +
                    "Service: " + serviceUuid + " | Characteristic: " + characteristicUuid);

            this.readCommand.onCommandSendFailed();

            return;
        }

        // onCommandSent only means the read was queued. The value arrives later through
        // onCharacteristicRead.
        this.readCommand.onCommandSent();
    }

    /**
     * The chain advances only when its current command is finished and another one remains;
     * otherwise this only logs. Calling it after each response therefore leaves an unfinished
     * command in place. Each next command is posted with no delay.
     */
    public void executeNextCommand() {
        if (this.commandChain != null && this.commandChain.isCurrentCommandFinished() && this.commandChain.hasNextCommand() ) {
            this.commandChain.nextCommand();
            Logger.i(this, Logger.LogType.COMMAND_EXECUTION, "Execute next command in CC: " + this.commandChain.getCurrentCommand());
            this.sendWriteCommand(this.commandChain.getCurrentCommand(), 0);
        } else {
            Logger.w(this, Logger.LogType.COMMAND_EXECUTION, "No new commands in CC: " + this.commandChain);
        }
    }

    /**
     * Position in the list given to enableCharacteristics. Both the initial scan and the
     * descriptor-write callback read and move it, and both skip characteristics that have no
     * descriptors.
     */
    private int currentCharacteristicIndex = 0;
    /**
     * Lets the single mGattCallback forward descriptor-write results to the closure built by the
     * latest enableCharacteristics call.
     */
    private interface EnableCharacteristicsCallback {
        void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }

    /**
     * Replaced on every enableCharacteristics call; mGattCallback.onDescriptorWrite hands each
     * descriptor write result to it.
     */
    private EnableCharacteristicsCallback enableCharacteristicsCallback;
    /**
     * Turns on notifications or indications one characteristic at a time, writing only the first
     * descriptor of each. The next write starts only from the confirmation of the previous one.
     * The state is ENABLING_CHARACTERISTICS until the sequence reaches READY.
     */
    public void enableCharacteristics(final List<BluetoothGattCharacteristic> characteristics) {
        setGattState(STATE_GATT_ENABLING_CHARACTERISTICS);

        this.currentCharacteristicIndex = 0;

        // This callback advances currentCharacteristicIndex after each confirmed write. For example,
        // with three characteristics where the second has no descriptors, the writes go to index 0
        // and then 2, and READY is set after the confirmation for index 2.
        this.enableCharacteristicsCallback = new EnableCharacteristicsCallback() {
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                Logger.i(this, Logger.LogType.CONNECTION, "onDescriptorWrite | Characteristic: " + characteristics.get(currentCharacteristicIndex).getUuid() +
                        " | Gatt: " + gatt + " | Descriptor: " + descriptor + " | Status: " + status);

                // A non-success status only logs the characteristic that failed. The index does
                // not move and no next write is started, so the state stays
                // ENABLING_CHARACTERISTICS.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Both branches are empty, so a confirmation that enabled and one that
                    // disabled both advance the sequence the same way.
                    if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        // bluetooth_le_event - notification in characteristic successfully activated
                    } else {
                        // bluetooth_le_event - notification in characteristic successfully deactivated
                    }

                    currentCharacteristicIndex++;

                    //enable the other characteristics
                    if (currentCharacteristicIndex < characteristics.size()) {
                        while (currentCharacteristicIndex < characteristics.size()){
                            if (characteristics.get(currentCharacteristicIndex).getDescriptors().size() > 0) {
                                enableCharacteristic(characteristics.get(currentCharacteristicIndex), characteristics.get(currentCharacteristicIndex).getDescriptors().get(0));
                                break;
                            }

                            currentCharacteristicIndex++;
                        }

                        // A write was just started, so the method returns and waits for that
                        // write's own confirmation.
                        if (currentCharacteristicIndex < characteristics.size()) {
                            return;
                        } else {
                            Logger.i(this, Logger.LogType.CONNECTION, "onDescriptorWrite | SUCCESS");

                            setGattState(STATE_GATT_READY);

                            // bluetooth_le_event - all requested characteristics successfully activated
                            return;
                        }
                    }

                    // Reached when the confirmed write belonged to the last characteristic in the
                    // list.
                    Logger.i(this, Logger.LogType.CONNECTION, "onDescriptorWrite | SUCCESS");

                    setGattState(STATE_GATT_READY);

                    // bluetooth_le_event - all requested characteristics successfully activated
                } else {
                    String characteristicUUID = characteristics.get(currentCharacteristicIndex).getUuid().toString();

                    Logger.w(this, Logger.LogType.CONNECTION, "onDescriptorWrite | Failed for: " + characteristicUUID);
                }
            }
        };

        //enable the first characteristic
        while (currentCharacteristicIndex < characteristics.size()){
            // Initial scan: the first characteristic that has descriptors gets its write, and any
            // characteristic without descriptors before it is skipped.
            if(characteristics.get(currentCharacteristicIndex).getDescriptors().size() > 0){
                this.enableCharacteristic(characteristics.get(currentCharacteristicIndex), characteristics.get(currentCharacteristicIndex).getDescriptors().get(0));
                break;
            }
            currentCharacteristicIndex++;
        }
        // Example: an empty list, or one in which no characteristic has descriptors, leaves the
        // index at size() and sets READY without any descriptor write.
        if (currentCharacteristicIndex >= characteristics.size()) {
            Logger.i(this, Logger.LogType.CONNECTION, "onDescriptorWrite | SUCCESS");

            setGattState(STATE_GATT_READY);

            // bluetooth_le_event - all requested characteristics successfully activated
        }
    }

    /**
     * Always enables (passes true). Posting to the main looper means the write starts after the
     * current callback has returned, not inside it.
     */
    void enableCharacteristic(final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                processSetCharacteristicNotification(characteristic, descriptor, true);
            }
        });
    }

    public List<BluetoothGattService> getDiscoveredServices() {
        return this.discoveredServices;
    }

    /**
     * setCharacteristicNotification turns on local delivery, then the descriptor write tells the
     * pad to start sending. When a characteristic has both NOTIFY and INDICATE, NOTIFY is chosen.
     */
    private void processSetCharacteristicNotification(final BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, boolean enabled) {
        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

            byte[] value = null;
            int properties = characteristic.getProperties();
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                // A disable value exists only for NOTIFY. An INDICATE-only characteristic with
                // enabled false leaves value null and stops at the check below.
                value = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            } else if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE) {
                if (enabled) {
                    value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                }
            }

            // A null descriptor, or a characteristic with neither property, writes nothing, so no
            // descriptor-write confirmation follows for it.
            if (descriptor == null || value == null) {
                Logger.w(this, Logger.LogType.CONNECTION, "processSetCharacteristicNotification | Can't read descriptor for " + characteristic.getUuid());
                return;
            }

            descriptor.setValue(value);

            // Only a write that was queued leads to the onDescriptorWrite confirmation that
            // advances enableCharacteristics.
            if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                Logger.w(this, Logger.LogType.CONNECTION, "processSetCharacteristicNotification | Can't write descriptor for " + characteristic.getUuid());
                // bluetooth_le_event - Enabling descriptor failed for characteristic
            } else {
                // bluetooth_le_event - Enabled descriptor write successfully for characteristic
                Logger.i(this, Logger.LogType.CONNECTION, "processSetCharacteristicNotification | Notifications enabled for " + characteristic.getUuid());
            }
        } else {
            Logger.e(this, Logger.LogType.CONNECTION, "processSetCharacteristicNotification | BluetoothAdapter not initialized => mBluetoothAdapter: " + mBluetoothAdapter + " | mBluetoothGatt: " + mBluetoothGatt);
        }
    }

    /**
     * The new state is reported synchronously on whichever thread called this, including the
     * thread that delivers mGattCallback events.
     */
    void setGattState(int state) {
        this.gattState = state;
        this.callback.onGattStateChanged(state);
    }

    /**
     * In order: removes an existing bond, finishes and closes any previous link, then opens a new
     * one with connectGatt and reports CONNECTING. false means either no new link was requested or
     * connectGatt returned null.
     */
    private boolean processConnect(String address, boolean autoConnect) {
        Logger.d(this, Logger.LogType.CONNECTION, "processConnect | Auto: " + autoConnect);

        if (mBluetoothAdapter == null) {
            Logger.e(this, Logger.LogType.CONNECTION, "processConnect | FAILED => no mBluetoothAdapter");
            return false;
        }

        if (address == null) {
            Logger.e(this, Logger.LogType.CONNECTION, "SP_SERVICE::processConnect | FAILED => no device address");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.e(this,Logger.LogType.CONNECTION, "SP_SERVICE::processConnect | FAILED => device not found");
            return false;
        }

        Logger.e(this, Logger.LogType.CONNECTION, "processConnect | Device Bond State: " + device.getBondState());
        // A bonded pad is unbonded before connecting. removeBond is not public API, so it is
        // invoked through reflection; any failure is only logged and the connect continues.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            try	{
                Logger.d(this, Logger.LogType.CONNECTION, "processConnect | remove bond");
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (Exception e) {
                Logger.w(this, Logger.LogType.CONNECTION, "processConnect | can't remove device bond!");
            }
        }

        // The old link is finished off first: the running chain is finished, then disconnect and
        // close are called. If either throws, the field is cleared and this attempt returns false
        // without connecting.
        if (mBluetoothGatt != null) {
            Logger.d(this, Logger.LogType.CONNECTION, "processConnect | Reset mBluetoothGatt");

            this.resetState();

            try {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            } catch (Exception e) {
                Logger.d(this, Logger.LogType.CONNECTION, "processConnect | Exception occurred while destroying mBluetoothGatt:\n" + e.getStackTrace());
                mBluetoothGatt = null;
                return false;
            }
        }

        // mGattCallback receives every event for the new link. The cache refresh below then runs
        // against this new link object.
        mBluetoothGatt = device.connectGatt(this.context, autoConnect, mGattCallback);
        if (mBluetoothGatt != null) {
            this.refreshDeviceCache();

            Logger.d(this, Logger.LogType.CONNECTION, "processConnect | mBluetoothGatt created");

            this.connectedDeviceAddress = address;
            // CONNECTING is reported here. connectionActionRunnable reports CONNECTION_REQUESTED
            // right after a true return, unless a GATT callback has already changed the state.
            setGattState(STATE_GATT_CONNECTING);

            return true;
        }

        return false;
    }

    /**
     * Runs on the main looper. It first cancels pending connect and close runnables, so a queued
     * connect cannot reopen the link. Then it finishes the chain, refreshes the cache, disconnects
     * and closes the link, and reports DISCONNECTED.
     */
    private void processClose() {
        this.cleanupMainThreadHandler();

        this.resetState();

        if (this.mBluetoothGatt != null) {
            try	{
                Logger.d(this, Logger.LogType.CONNECTION, "processClose");
                this.refreshDeviceCache();
                this.mBluetoothGatt.disconnect();
                this.mBluetoothGatt.close();
            } catch (Exception e) {
                Logger.w(this, Logger.LogType.CONNECTION, "processClose | Failed with exception:\n" + e.getStackTrace());
            }

            // Cleared even when disconnect or close threw, so later calls see no link.
            this.mBluetoothGatt = null;
        }

        this.setGattState(STATE_GATT_DISCONNECTED);
    }

    /**
     * Only these two runnables are removed. Posted read, write and descriptor runnables stay
     * queued and rely on their own state checks when they run.
     */
    private void cleanupMainThreadHandler() {
        this.mainThreadHandler.removeCallbacks(this.connectionActionRunnable);
        this.mainThreadHandler.removeCallbacks(this.closeActionRunnable);
    }

    /**
     * The command supplies its service and write characteristic UUIDs. With delayMs 0 the write
     * runs on the next main-looper turn.
     */
    private void sendWriteCommand(Command command, long delayMs) {
        Logger.d(this, Logger.LogType.COMMAND_EXECUTION, "sendWriteCommand | Command: " + command);

        writeCharacteristic(command.getService(), command.getWriteCharacteristic(), command, delayMs);
    }

    /**
     * Both branches run processWriteCharacteristic on the main looper. A positive delay uses
     * postDelayed; zero or a negative value posts at once.
     */
    private void writeCharacteristic(final UUID serviceUuid, final UUID characteristicUuid, final Command cmd, long delayInMs) {
        if (delayInMs > 0) {
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    processWriteCharacteristic(serviceUuid, characteristicUuid, cmd);
                }
            }, delayInMs);
        } else {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    processWriteCharacteristic(serviceUuid, characteristicUuid, cmd);
                }
            });
        }
    }

    /**
     * All packets of a command are written in order to the same characteristic, with a 30 ms pause
     * after every packet except the last. For example, three packets add 60 ms of blocking on the
     * main thread. The first failed write reports ERROR_COMMAND_SEND_FAILED and stops the command.
     */
    private void processWriteCharacteristic(UUID serviceUuid, UUID characteristicUuid, Command cmd) {
        // When canWriteCommands is false the method returns without calling onCommandSendFailed or
        // the command's error callback; canWriteCommands only logs a warning.
        if (this.canWriteCommands()) {
            BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
            // A missing service starts a new discovery and returns, leaving the command unsent and
            // without any failure callback.
            if (service == null) {
                mBluetoothGatt.discoverServices();
                return;
            }
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            // Packets are taken by index from 0 to getCommandPacketsCount() - 1. A count of 0
            // writes nothing but still reaches onCommandSent.
            for (int index = 0; index < cmd.getCommandPacketsCount(); ++index) {
                byte[] value = cmd.getCommandBytes(index);
                // A service without the command's characteristic fails the command like a refused write.
                if (characteristic != null) {
                    characteristic.setValue(value);
                }
                if (characteristic == null || !mBluetoothGatt.writeCharacteristic(characteristic)) {
                    Logger.i(this, Logger.LogType.CHARACTERISTIC_CHANGE, "processWriteCharacteristic | FAILED | Characteristic: " + characteristicUuid + " | Bytes: " + Logger.bytesToHex(value));
                    cmd.onCommandSendFailed();
                    cmd.getCallback().onError(SmartPadError.ERROR_COMMAND_SEND_FAILED);
                    return;
                }
                Logger.i(this, Logger.LogType.CHARACTERISTIC_CHANGE, "processWriteCharacteristic | Characteristic: " + characteristicUuid + " | Bytes: " + Logger.bytesToHex(value));

                //sleep to allow for the characteristic to complete the write procedure before the next packet
                if(index < cmd.getCommandPacketsCount() - 1) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached only after every packet was queued without a refusal.
            cmd.onCommandSent();

            //continue the chain if the command is done, otherwise start the timer that discards it when no response arrives
            if (cmd.isFinished()) {
                this.executeNextCommand();
            } else {
                cmd.startDiscardTimer();
            }
        }
    }

    /**
     * The one callback object given to connectGatt. Its methods route link state, discovery
     * results, notifications, reads, write acknowledgements and descriptor confirmations back into
     * this client.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.i(this, Logger.LogType.CONNECTION, "onConnectionStateChange | New State: " + Logger.getBluetoothProfileStateAsString(newState) + " | Success: " + (status == BluetoothGatt.GATT_SUCCESS));

            switch(newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Only a successful connect starts discovery. Discovery is posted to the main
                    // looper and uses whatever mBluetoothGatt holds when the runnable runs.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        setGattState(STATE_GATT_CONNECTED);
                        synchronized (BleClient.this) {
                            mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt.discoverServices();
                                }
                            });
                        }
                    } else {
                        // A failed connect cancels pending connect and close runnables and reports
                        // CONNECTION_FAILED. From that state, the next posted
                        // connectionActionRunnable will try again.
                        cleanupMainThreadHandler();
                        setGattState(STATE_GATT_CONNECTION_FAILED);
                    }
                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    setGattState(STATE_GATT_CONNECTING);
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    // A dropped link takes the same path as disconnect, through
                    // DISCONNECTED_CLEANING to DISCONNECTED once processClose runs.
                    setGattState(STATE_GATT_DISCONNECTED_CLEANING);
                    close();
                    break;

                case BluetoothProfile.STATE_DISCONNECTING:
                    setGattState(STATE_GATT_DISCONNECTING);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.i(this, Logger.LogType.CONNECTION, "onServicesDiscovered | Status: " + status);

            // On success only the services are recorded and SERVICES_DISCOVERED is reported;
            // nothing here starts enableCharacteristics.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                discoveredServices = mBluetoothGatt.getServices();
                setGattState(STATE_GATT_SERVICES_DISCOVERED);
            } else {
                setGattState(STATE_GATT_SERVICES_DISCOVERED_FAILURE);
                Logger.w(this, Logger.LogType.CONNECTION, "onServicesDiscovered | Failed | Status: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Byte 0 of the value is the tag that the subscriber loop below compares with
            // SpecificEventSubscriber.getTag.
            byte tag = characteristic.getValue()[0];
            Logger.d(this, Logger.LogType.CHARACTERISTIC_CHANGE, "onCharacteristicChanged | Gatt: " + gatt + " | Characteristic: " + characteristic.getUuid() + " | Value: " + Logger.bytesToHex(characteristic.getValue()) + " | Tag: " + Logger.bytesToHex(new byte[] { tag }));

            // In chain mode, only a notification on the current command's response characteristic
            // is passed to that command. In write mode, a notification reaches the single command
            // only while it is unfinished and the UUIDs match.
            if (commandType == COMMAND_TYPE_CHAIN) {
                if (commandChain != null && commandChain.getCurrentCommand() != null &&
                            characteristic.getUuid().equals(commandChain.getCurrentCommand().getResponseCharacteristic())) {

                    Logger.d(this, Logger.LogType.DATA_PROCESSING, "Processing response for " + commandChain.getCurrentCommand() + " | Bytes: " + Logger.bytesToHex(characteristic.getValue()));

                    boolean commandFinished = commandChain.getCurrentCommand().processResponse(characteristic.getValue());

                    Logger.d(this, Logger.LogType.DATA_PROCESSING, "Processing response for " + commandChain.getCurrentCommand() +
                                " | Command finished: " + commandFinished);

                        // Called after every matched response. It moves on only when
                        // isCurrentCommandFinished is true, so a response split over several
                        // notifications stays with the same command.
                        executeNextCommand();
                }
            } else {
                if (command != null && !command.isFinished() &&
                        characteristic.getUuid().equals(command.getResponseCharacteristic()) &&
                        commandType == COMMAND_TYPE_WRITE_CMD) {
                    command.processResponse(characteristic.getValue());
                }
            }

            // Subscribers are served for every notification, after any command processing and
            // whether or not a command matched. A SpecificEventSubscriber only gets values whose
            // first byte equals its tag; other subscribers get every value for the UUID.
            if (eventSubscriberMap.containsKey(characteristic.getUuid())) {
                for (EventSubscriber eventSubscriber : eventSubscriberMap.get(characteristic.getUuid())) {
                    if (eventSubscriber instanceof SpecificEventSubscriber &&
                            ((SpecificEventSubscriber) eventSubscriber).getTag() != characteristic.getValue()[0]) {
                        continue;
                    }

                    eventSubscriber.onData(characteristic.getValue());
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.d(this, Logger.LogType.CHARACTERISTIC_CHANGE, "onCharacteristicRead | Gatt: " + gatt + " | Characteristic: " + characteristic.getUuid() + " | Status: " + status);

            // A reply is routed only while a read command is held and the UUID matches its
            // createCommand value. The status is logged here but not passed to the command.
            if (BleClient.this.readCommand != null && characteristic.getUuid().equals(BleClient.this.readCommand.createCommand())) {
                BleClient.this.readCommand.onCharacteristicRead(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.d(this, Logger.LogType.CHARACTERISTIC_CHANGE, "onCharacteristicWrite | Gatt: " + gatt + " | Characteristic: " + characteristic.getUuid() + " | Status: " + status);
            // A failed status is only logged. STATE_SENT is not set, so the command keeps its
            // earlier state.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID writeCharacteristic;

                // The kind of the running executable decides which write characteristic is matched.
                if (commandType == COMMAND_TYPE_WRITE_CMD && command != null) {
                   writeCharacteristic  = command.getWriteCharacteristic();
                } else if (commandChain != null) {
                    writeCharacteristic = commandChain.getCurrentCommand().getWriteCharacteristic();
                } else {
                    return;
                }

                // Example: in chain mode, an acknowledgement for a different UUID, such as one
                // from the public writeCharacteristic, matches nothing and leaves all states
                // unchanged.
                if (characteristic.getUuid().equals(writeCharacteristic)) {
                    switch (commandType) {
                        case BleClient.COMMAND_TYPE_CHAIN:
                            if (commandChain.getCurrentCommand() != null) {
                                // STATE_STARTED and STATE_SENT are set by this client: STATE_STARTED when a command is
                                // started in execute, and STATE_SENT when its write has been acknowledged.
                                commandChain.getCurrentCommand().setState(Command.STATE_SENT);
                            }
                            break;

                        case BleClient.COMMAND_TYPE_WRITE_CMD:
                            command.setState(Command.STATE_SENT);
                            break;

                        default:
                            break;

                    }
                }
            } else {
                Logger.e(this, Logger.LogType.COMMAND_EXECUTION, "Error sending command to the device: " + status);

            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.i(this, Logger.LogType.CONNECTION, "onDescriptorWrite | Gatt: " + gatt + " | Status: " + status + " | Descriptor: " + descriptor);

            // The result goes to whichever closure the last enableCharacteristics call installed.
            super.onDescriptorWrite(gatt, descriptor, status);

            enableCharacteristicsCallback.onDescriptorWrite(gatt, descriptor, status);
        }
    };

    /** Receives the GATT state changes. */
    public interface Callback {
        /**
         * Called from setGattState on the thread that changed the state, which may be the main
         * looper or the GATT callback thread.
         */
        void onGattStateChanged(int state);
    }

    /**
     * Acts only from DISCONNECTED, DISCONNECT_REQUESTED or CONNECTION_FAILED, so a connect while a
     * link is being set up or is ready does nothing. It connects when not yet connected, or when
     * connected with autoConnectFlag set.
     */
    Runnable connectionActionRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.i(this, Logger.LogType.CONNECTION, "connectionActionRunnable | State: " + Logger.getBleStateAsString(gattState));

            if (gattState == BleClient.STATE_GATT_DISCONNECTED ||
                    gattState == BleClient.STATE_GATT_DISCONNECT_REQUESTED ||
                    gattState == BleClient.STATE_GATT_CONNECTION_FAILED) {
                boolean connectionStarted = false;

                if (!connected || autoConnectFlag) {
                    if (!connected) {
                        Logger.d(this, Logger.LogType.CONNECTION, "connectionActionRunnable | First Connect");
                    } else if (autoConnectFlag) {
                        Logger.d(this, Logger.LogType.CONNECTION, "connectionActionRunnable | Auto Connect");
                    }

                    inDiscoverableMode = false;

                    Logger.d(this, Logger.LogType.CONNECTION, "connectionActionRunnable | Address: " + address);

                    if (processConnect(address, connected)) {
                        Logger.i(this, Logger.LogType.CONNECTION, "connectionActionRunnable | SUCCESS");
                        connectionStarted = true;
                    } else {
                        Logger.w(this, Logger.LogType.CONNECTION, "connectionActionRunnable | FAILED");
                    }

                    // Example: a successful processConnect reports CONNECTING and then
                    // CONNECTION_REQUESTED. A failure reports CONNECTION_REQUEST_FAILED, which is
                    // not one of the states checked above, so a later connect does nothing until
                    // the state changes.
                    if (connectionStarted) {
                        setGattState(STATE_GATT_CONNECTION_REQUESTED);
                    } else {
                        setGattState(STATE_GATT_CONNECTION_REQUEST_FAILED);
                    }
                }
            }
        }
    };

    /**
     * Initial value only; each close call replaces it with a fresh runnable that also runs
     * processClose.
     */
    Runnable closeActionRunnable = new Runnable() {
        @Override
        public void run() {
            processClose();
        }
    };

    private void refreshDeviceCache(){
        Logger.d(this, Logger.LogType.BLE_INITIALIZATION, "refreshDeviceCache");

        try {
            // Android's BLE API offers no public way to clear the cache, so the hidden refresh method is invoked
            Method cacheRefreshMethod = mBluetoothGatt.getClass().getMethod("refresh");
            if (cacheRefreshMethod != null) {
                cacheRefreshMethod.invoke(mBluetoothGatt);
            }
        } catch (Exception exception) {
            // Any reflection failure, including one caused by a null mBluetoothGatt, is only
            // logged, so callers continue as if the refresh had happened.
            Logger.d(this, Logger.LogType.BLE_INITIALIZATION, "refreshDeviceCache | An exception occured while refreshing device:\n" + exception.getStackTrace());
        }
    }

    /**
     * Verify if the client is in a state in which writing commands is possible.
     *
     * @return True, if writing commands is possible.
     *         False otherwise.
     */
    public boolean canWriteCommands() {
        // Uses the same three conditions as the read path. The warning is logged on every false
        // return, including each write that processWriteCharacteristic skips.
        if (mBluetoothAdapter != null && mBluetoothGatt != null && gattState == STATE_GATT_READY) {
            return true;
        } else {
            Logger.w(this, Logger.LogType.COMMAND_EXECUTION, "canWriteCommands | BluetoothAdapter not initialized | mBluetoothAdapter: " +
                    mBluetoothAdapter + " | mBluetoothGatt: " + mBluetoothGatt + " | State:" + Logger.getBleStateAsString(gattState));
            return false;
        }
    }
}
