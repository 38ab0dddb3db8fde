/*
 * Stand-in for the video-call module's room manager (outside code; the video service is not
 * rebuilt): one manager for the app, holding the room that was joined.
 */
package com.gm.ocl.twiliofeature.utility;

import android.content.Context;

public class RoomManager {

    public static final Companion Companion = new Companion();

    private static RoomManager instance;

    private Room room;

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public static final class Companion {

        private Companion() {
        }

        public RoomManager getInstance(Context context) {
            if (instance == null) {
                instance = new RoomManager();
            }
            return instance;
        }

        public void setInstance(RoomManager manager) {
            instance = manager;
        }
    }
}
