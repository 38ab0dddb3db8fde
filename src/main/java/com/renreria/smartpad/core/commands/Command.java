package com.renreria.smartpad.core.commands;

import com.renreria.smartpad.enums.SmartPadError;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Base class for all BLE commands executed through the SDK.
 */
public abstract class Command implements BleExecutable {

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
     * Response received state.
     */
    public static final int STATE_RESPONSE_RECEIVED = 3;
    /**
     * Command completed successfully state.
     */
    public static final int STATE_COMPLETE_SUCCESS = 4;
    /**
     * Command failed state.
     */
    public static final int STATE_COMPLETE_FAILED = 5;

    /**
     * Default time to wait for the device's response.
     */
    public static final int DEFAULT_DISCARD_AFTER = 10000;


    private UUID serviceUUID;
    private UUID commandUUID;
    private UUID responseUUID;

    private int state;

    private int discardTimeout;
    private TimerTask discardTask;
    // One daemon timer thread serves the timeouts of every command.
    private static final Timer timer = new Timer(true);

    private Callback commandCallback;

    /**
     * Command class constructor.
     *
     * @param serviceUUID   GATT service UUID.
     * @param commandUUID   Write characteristic UUID.
     * @param responseUUID  Response characteristic UUID.
     * @param commandCallback Callback used to notify executor about the result of the command.
     */
    public Command(UUID serviceUUID, UUID commandUUID, UUID responseUUID, Callback commandCallback) {
        this.serviceUUID = serviceUUID;
        this.commandUUID = commandUUID;
        this.responseUUID = responseUUID;
        this.commandCallback = commandCallback;

        this.state = STATE_IDLE;
        this.discardTimeout = DEFAULT_DISCARD_AFTER;
    }

    /**
     * Returns the GATT service UUID.
     *
     * @return GATT service UUID.
     */
    public UUID getService() {
        return serviceUUID;
    }

    /**
     * Returns the write characteristic UUID.
     *
     * @return Write characteristic UUID.
     */
    public UUID getWriteCharacteristic() {
        return commandUUID;
    }

    /**
     * Returns the response characteristic UUID.
     *
     * @return Response characteristic UUID.
     */
    public UUID getResponseCharacteristic() {
        return responseUUID;
    }

    /**
     * The state is marked before onResponse so the subclass can move it on to a terminal state.
     * The timer reset comes after, so a finished command gets no new timeout.
     */
    public synchronized boolean processResponse(byte[] responseBytes) {
        setState(STATE_RESPONSE_RECEIVED);
        onResponse(responseBytes);
        resetDiscardTimer();

        return isFinished();
    }

    /**
     * This method can be used to set the command's internal state.
     *
     * @param state
     *            State of the command.
     */
    public void setState(final int state) {
        // Terminal states are sticky: once success or failure is set, later calls, including a
        // late discard timeout, cannot change it.
        if (!isFinished()) {
            this.state = state;
        }
    }

    public int getState() {
        return this.state;
    }

    public boolean isFinished() {
        return (state == STATE_COMPLETE_SUCCESS || state == STATE_COMPLETE_FAILED);
    }

    public Callback getCallback() {
        return commandCallback;
    }

    public abstract byte[] getCommandBytes(int packetIndex);

    public abstract int getCommandPacketsCount();

    public abstract void onResponse(byte[] responseBytes);

    protected abstract String getUID();

    public abstract void onCommandSendFailed();

    public abstract void onCommandSent();

    /**
     * Interface for command responses.
     */
    public interface Callback {

        /**
         * Notifies the executor that the command execution failed with provided error.
         *
         * @param error Error which caused the command to fail.
         */
        public void onError(SmartPadError error);
    }

    /**
     * Cancels any pending timeout and, only while unfinished, schedules a new one. Each received
     * response therefore restarts the full discardTimeout window.
     */
    public void resetDiscardTimer() {
        if (discardTask != null) {
            discardTask.cancel();
        }

        if (!isFinished()) {
            discardTask = new TimerTask() {
                @Override
                public void run() {
                    processDiscard();
                }
            };

            // The Timer runs its tasks on its own thread, so processDiscard and its callback run
            // outside the caller's thread.
            timer.schedule(discardTask, discardTimeout);
        }
    }

    public int getDiscardTimeout() {
        return discardTimeout;
    }

    /**
     * This takes effect only when the next timer is scheduled; a task that is already pending
     * keeps its old delay.
     */
    public void setDiscardTimeout(int discardTimeout) {
        this.discardTimeout = discardTimeout;
    }

    public void startDiscardTimer() {
        resetDiscardTimer();
    }

    /**
     * Runs on the timer thread; a command a response finished in the meantime is left alone.
     */
    private synchronized void processDiscard() {
        if (isFinished()) {
            return;
        }
        setState(STATE_COMPLETE_FAILED);
        commandCallback.onError(SmartPadError.ERROR_NO_RESPONSE_RECEIVED);
    }
}
