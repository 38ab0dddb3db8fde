package com.renreria.smartpad.core.commands;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Base class for all BLE read commands executed through the SDK.
 */
public abstract class ReadCommand implements BleExecutable {
    /**
     * Default execution mode.
     */
    public static final int MODE_COMMAND = 0;
    /**
     * Mode used when recording strokes.
     */
    public static final int MODE_RECORDING = 1;

    /**
     * Idle state.
     */
    public static final int STATE_IDLE = 0;
    /**
     * Execution started state.
     */
    public static final int STATE_STARTED = 1;
    /**
     * Command sent state.
     */
    public static final int STATE_SENT = 2;
    /**
     * Characteristic received state.
     */
    public static final int STATE_CHARACTERISTIC_RECEIVED = 3;
    /**
     * Command completed successfully state.
     */
    public static final int STATE_COMPLETE_SUCCESS = 4;
    /**
     * Command failed state.
     */
    public static final int STATE_COMPLETE_FAILED = 5;

    /**
     * Read commands do not return UUID-tagged responses through Command; the result comes back as
     * a full GATT characteristic.
     */
    private Callback commandCallback;
    private int state;
    private String uid;

    /**
     * Interface for command responses.
     */
    public interface Callback {

        /**
         * Notifies the executor that the command execution failed.
         */
        public void onError();
    }

    /**
     * ReadCommand class constructor.
     *
     * @param commandCallback
     *            Callback used to notify executor about the result of the command.
     */
    public ReadCommand(Callback commandCallback) {
        this.commandCallback = commandCallback;
        this.state = STATE_IDLE;
    }

    /**
     * This method will be implemented by subclasses to return the unique command ID.
     *
     * @return Unique command ID.
     */
    protected abstract String getUID();

    public abstract UUID getServiceUUID();

    public abstract UUID createCommand();

    public abstract void onCommandSent();

    public abstract void onCommandSendFailed();

    /**
     * The state is marked before the subclass handler so the handler can replace it with a
     * terminal state. It returns whether that happened.
     */
    public boolean processOnCharacteristicRead(BluetoothGattCharacteristic characteristic) {
        setState(STATE_CHARACTERISTIC_RECEIVED);
        onCharacteristicRead(characteristic);

        return isFinished();
    }

    public abstract void onCharacteristicRead(BluetoothGattCharacteristic characteristic);

    /**
     * Used by the command executor to set the command's internal state.
     *
     * @param state
     *            State of the command.
     */
    public void setState(final int state) {
        // There is no terminal-state guard here, so a finished read command can be moved back to a
        // non-terminal state.
        this.state = state;
    }

    /**
     * This method returns the internal state of the command.
     *
     * @return Command state.
     */
    public int getState() {
        return this.state;
    }

    /**
     * Returns if the command is finished - if it's either successfully completed or failed.
     *
     * @return true if the command is finished, false if it's not.
     */
    public boolean isFinished() {
        return (state == STATE_COMPLETE_SUCCESS || state == STATE_COMPLETE_FAILED);
    }

    /**
     * This method returns callback used to notify executor about the result of the command.
     *
     * @return Command callback instance which will be notified when the command is finished.
     */
    public Callback getCallback() {
        return this.commandCallback;
    }
}
