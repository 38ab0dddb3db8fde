/*
 * Stand-in for the video-call module's background service (outside code; the video service is
 * not rebuilt): it keeps a joined call running and is stopped when the call ends.
 */
package com.gm.ocl.twiliofeature.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class VideoService extends Service {

    public static final Companion Companion = new Companion();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static final class Companion {

        private Companion() {
        }

        public void startService(Context context) {
            context.startService(new Intent(context, VideoService.class));
        }

        public void stopService(Context context) {
            context.stopService(new Intent(context, VideoService.class));
        }
    }
}
