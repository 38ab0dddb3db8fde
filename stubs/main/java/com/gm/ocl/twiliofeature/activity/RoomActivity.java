/*
 * Stand-in for the video-call module's room screen (outside code; the video service is not
 * rebuilt): opening it joins the room of its meeting code and starts the background service.
 */
package com.gm.ocl.twiliofeature.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.gm.ocl.twiliofeature.service.VideoService;
import com.gm.ocl.twiliofeature.utility.Room;
import com.gm.ocl.twiliofeature.utility.RoomManager;

public class RoomActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String meetingCode = getIntent().getStringExtra("meetingCode");
        RoomManager.Companion.getInstance(this).setRoom(new Room(meetingCode));
        VideoService.Companion.startService(this);
        TextView title = new TextView(this);
        title.setText("Video call " + meetingCode + " with " + getIntent().getStringExtra("doctorName"));
        setContentView(title);
    }
}
