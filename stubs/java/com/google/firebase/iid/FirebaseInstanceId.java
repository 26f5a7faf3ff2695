/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID), which no
 * registry serves in the old API the app uses. API given:
 *   static FirebaseInstanceId getInstance();  String getToken();
 * The token is a random UUID generated once and kept in the shared preferences file
 * "firebase_iid_stub" (key "token") of the context handed over by FirebaseInstanceIdService /
 * FirebaseMessagingService when they are created (or by init(Context)); with no context yet it is
 * kept in memory only.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private Context context;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Hands over the application context so the token survives restarts. */
    public static void init(Context context) {
        synchronized (INSTANCE) {
            if (INSTANCE.context == null) {
                INSTANCE.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            }
        }
    }

    /**
     * Never null here: a random hex id is made at once, whereas the real getToken() could return
     * null while a token was still being fetched.
     */
    public synchronized String getToken() {
        if (token != null) {
            return token;
        }
        SharedPreferences prefs = context != null ? context.getSharedPreferences("firebase_iid_stub", Context.MODE_PRIVATE) : null;
        token = prefs != null ? prefs.getString("token", null) : null;
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            if (prefs != null) {
                prefs.edit().putString("token", token).apply();
            }
        }
        return token;
    }
}
