/*
 * Stand-in for the video-call module's room (outside code; the video service is not rebuilt):
 * a named room that is connected until it is disconnected.
 */
package com.gm.ocl.twiliofeature.utility;

public class Room {

    public enum State {
        CONNECTED,
        DISCONNECTED
    }

    private final String name;
    private State state = State.CONNECTED;

    public Room(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public State getState() {
        return state;
    }

    public void disconnect() {
        state = State.DISCONNECTED;
    }
}
