/*
 * A started, unbound service that stays idle until its task is removed from the recent apps. At
 * that point it starts MessageService again through AppUtils. START_STICKY asks the system to
 * recreate it after it is killed, so the watch goes on.
 */
package com.chat.android.core.socket;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.chat.android.app.utils.AppUtils;

/**
 * Sticky watcher (started by AlarmService): when the user swipes the app away, starts
 * MessageService again so the socket keeps running.
 */
public class IdentifyAppKilled extends Service {

    private static final String TAG = "IdentifyAppKilled";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved: restarting MessageService");
        AppUtils.startService(getApplicationContext(), MessageService.class);
    }
}
