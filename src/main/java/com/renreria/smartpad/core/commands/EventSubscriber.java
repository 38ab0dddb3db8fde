/*
 * Binds a subscriber to one characteristic UUID, fixed at construction; subclasses implement
 * onData to handle each notification's raw bytes.
 */
package com.renreria.smartpad.core.commands;

import java.util.UUID;

/**
 * Receives every notification of one characteristic.
 */
public abstract class EventSubscriber {

    private final UUID characteristic;

    public EventSubscriber(UUID characteristic) {
        this.characteristic = characteristic;
    }

    public UUID getCharacteristic() {
        return characteristic;
    }

    public abstract void onData(byte[] data);
}
