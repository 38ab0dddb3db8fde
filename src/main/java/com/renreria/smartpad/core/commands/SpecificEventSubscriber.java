package com.renreria.smartpad.core.commands;

import java.util.UUID;

/**
 * Receives only the notifications of one characteristic whose first byte is its tag.
 */
public abstract class SpecificEventSubscriber extends EventSubscriber {

    /**
     * Compared with the first byte of each notification; frames with another first byte are not
     * meant for this subscriber.
     */
    private final byte tag;

    public SpecificEventSubscriber(UUID characteristic, byte tag) {
        super(characteristic);
        this.tag = tag;
    }

    public byte getTag() {
        return tag;
    }
}
