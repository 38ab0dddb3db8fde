package com.renreria.smartpad.core.commands;

/**
 * Anything BleClient can execute: a command, a command chain or a read command.
 */
public interface BleExecutable {
}
