/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging).
 * API given: a Service whose onMessageReceived(RemoteMessage) subclasses override.
 * Delivery: startService with an Intent carrying String extras calls onMessageReceived with a
 * RemoteMessage whose data are those extras; the extra "from" (if any) becomes getFrom() and the
 * extra "gcm.notification.body" (if any) becomes getNotification().getBody(). A start without
 * extras delivers nothing. The service stops itself after each start.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_NOTIFICATION_BODY = "gcm.notification.body";

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        // Messages come only from startService extras here, not from the FCM servers, and any
        // extra that is not a String is turned into its string form.
        if (extras != null && !extras.isEmpty()) {
            Map<String, String> data = new HashMap<>();
            String from = null;
            String body = null;
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (EXTRA_FROM.equals(key)) {
                    from = String.valueOf(value);
                } else if (EXTRA_NOTIFICATION_BODY.equals(key)) {
                    body = String.valueOf(value);
                } else if (value != null) {
                    data.put(key, String.valueOf(value));
                }
            }
            onMessageReceived(new RemoteMessage(from, data, body != null ? new RemoteMessage.Notification(null, body) : null));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
