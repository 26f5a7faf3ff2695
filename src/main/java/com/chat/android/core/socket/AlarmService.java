/*
 * Checks whether the IdentifyAppKilled service is among the running services and starts it only
 * when it is absent, so repeated alarm intents never start a second copy.
 */
package com.chat.android.core.socket;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Intent;

public class AlarmService extends IntentService {

    public AlarmService() {
        super("Alarm");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        boolean isAppRunning = false;
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit asks for every running service, so the match by class
        // name can't be missed because of a cap on the list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (IdentifyAppKilled.class.getName().equals(service.service.getClassName())) {
                isAppRunning = true;
                break;
            }
        }
        if (!isAppRunning) {
            startService(new Intent(getApplicationContext(), IdentifyAppKilled.class));
        }
    }
}
