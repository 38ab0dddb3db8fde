package com.renreria.smartpad.core.commands;

/**
 * Base class for command chains executed through the SDK.<br>
 * A command chain is a ordered list of commands that should be sent sequentially to the Intuos Pro Paper Edition device.<br>
 * Every command is sent only when the previous command in the chain is finished.
 */
public abstract class CommandChain implements BleExecutable {

    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_FINISHED = 2;

    private static final boolean DEBUG = false;

    private int state;

    protected Command currentCommand;
    protected Command nextCommand;

    /**
     * The slots are cleared before reset() so the subclass can queue the first command through
     * setNextCommand. nextCommand() then promotes it.
     */
    public void start() {
        setCurrentCommand(null);
        setNextCommand(null);
        setState(STATE_STARTED);
        reset();

        nextCommand();
    }

    /**
     * Unlike Command, chain state is never locked once set, so a finished chain can be started
     * again.
     */
    public void setState(int state) {
        this.state = state;
    }

    public Command getCurrentCommand() {
        return this.currentCommand;
    }

    protected Command getNextCommand() {
        return this.nextCommand;
    }

    private void setCurrentCommand(Command command) {
        this.currentCommand = command;
    }

    protected void setNextCommand(Command command) {
        this.nextCommand = command;
    }

    public boolean hasNextCommand() {
        return this.nextCommand != null;
    }

    public boolean isRunning() {
        return this.state == STATE_STARTED;
    }

    public void finish() {
        setCurrentCommand(null);
        setNextCommand(null);
        setState(STATE_FINISHED);
    }

    /**
     * Moves the queued command into the current slot. It returns false when the chain is not
     * running or nothing is queued, and the current command is then left as it was.
     */
    public boolean nextCommand() {
        if (!isRunning()) {
            return false;
        }

        if (getNextCommand() != null) {
            setCurrentCommand(getNextCommand());
            setNextCommand(null);

            return true;
        }

        return false;
    }

    public boolean isCurrentCommandFinished() {
        // A chain with no current command counts as finished, which lets the first command be
        // dispatched.
        return (getCurrentCommand() == null || getCurrentCommand().isFinished());
    }

    protected abstract void reset();
}
