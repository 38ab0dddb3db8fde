/*
 * Drives the module's video call join and its background call disconnect, reached through
 * PrescriptionReaderFixture on a MainActivity, and checks the activity that gets started and the
 * RoomManager singleton. join() fills the meeting code into a fixed call JSON and returns the next
 * started activity, or null if nothing was started. Because RoomManager keeps one shared instance,
 * tearDown resets it so that a room set in one test cannot refuse or alter calls in the next.
 */
package com.dorlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.gm.ocl.twiliofeature.activity.RoomActivity;
import com.gm.ocl.twiliofeature.service.VideoService;
import com.gm.ocl.twiliofeature.utility.Room;
import com.gm.ocl.twiliofeature.utility.RoomManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J12 joinVideoCallUsingTwilio and J13 disconnectBackgroundCall through the registered module. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    /**
     * The %s takes the meeting code; baseUrl has no trailing path, and the join test shows the
     * fixed API path the app appends to it.
     */
    private static final String CALL = "{\"baseUrl\":\"https://video.example\",\"meetingCode\":\"%s\",\"clientId\":\"c-1\","
            + "\"token\":\"t-1\",\"id\":\"va-9\",\"participantCode\":\"p-3\"}";
    private MainActivity activity;
    private PresReaderCallBack module;

    @Before
    public void setUp() {
        activity = PrescriptionReaderFixture.mainActivity();
        module = PrescriptionReaderFixture.module(activity);
    }

    @After
    public void tearDown() {
        // Drops the shared manager, so every test starts with no room.
        RoomManager.Companion.setInstance(null);
    }

    private Intent join(String meetingCode) {
        module.joinVideoCallUsingTwilio(String.format(CALL, meetingCode));
        // Null when the module started no activity, which the refusal test relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void joinOpensTheRoomWithTheCallExtras() {
        Intent intent = join("room-1");
        assertEquals(RoomActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://video.example/twilio/api/", intent.getStringExtra("base_url"));
        assertEquals("room-1", intent.getStringExtra("meetingCode"));
        assertEquals("c-1", intent.getStringExtra("clientId"));
        assertEquals("t-1", intent.getStringExtra("token"));
        assertEquals("va-9", intent.getStringExtra("virtualappointmentid"));
        assertEquals("p-3", intent.getStringExtra("participantCode"));
        // doctorName is a fixed value, not a field of the call JSON.
        assertEquals("Patient", intent.getStringExtra("doctorName"));
        // Setting up the room activity makes the manager hold a room named after the meeting code.
        Robolectric.buildActivity(RoomActivity.class, intent).setup();
        assertEquals("room-1", RoomManager.Companion.getInstance(activity).getRoom().getName());
    }

    @Test
    public void anotherConnectedRoomRefusesTheCallAndTheSameRoomRejoins() {
        // A room is already set, standing for a call that is already under way.
        RoomManager.Companion.getInstance(activity).setRoom(new Room("room-1"));
        // A different meeting code starts nothing and shows the already-connected toast.
        assertNull(join("room-2"));
        assertEquals(activity.getString(R.string.unable_to_join_call_already_connected), ShadowToast.getTextOfLatestToast());
        // The same meeting code still opens the room.
        assertEquals("room-1", join("room-1").getStringExtra("meetingCode"));
    }

    @Test
    public void disconnectEndsTheRoomStopsTheServiceAndClearsTheManager() {
        RoomManager manager = RoomManager.Companion.getInstance(activity);
        Room room = new Room("room-1");
        manager.setRoom(room);
        // Disconnect marks the room DISCONNECTED and stops VideoService.
        module.disconnectBackgroundCall();
        assertEquals(Room.State.DISCONNECTED, room.getState());
        assertEquals(VideoService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNull(manager.getRoom());
        // The manager is cleared and dropped, so the next getInstance builds a new one.
        assertNotSame(manager, RoomManager.Companion.getInstance(activity));
    }
}
