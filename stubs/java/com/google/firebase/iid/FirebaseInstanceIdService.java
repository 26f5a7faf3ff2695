/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (removed from Firebase).
 * API given: a Service whose onTokenRefresh() subclasses override.
 * Each startService(...) on it calls onTokenRefresh() once and stops the service again;
 * FirebaseInstanceId.getInstance().getToken() then gives the (stable) token.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, whereas the real service was called only when the token changed.
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
