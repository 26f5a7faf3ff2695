/*
 * Handles a refreshed Firebase instance ID token by reading the new token and saving it under the
 * key "regId" in two separate preference files. It also keeps the token in a static field and
 * broadcasts it locally with the action "registrationComplete". getFCMToken reads back only the
 * copy in the file named after this class's simple name, so it returns an empty string until
 * onTokenRefresh has run once.
 */
package com.chat.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();
    /**
     * Holds the last refreshed token for this process only, and is null until onTokenRefresh runs.
     */
    public static String token;

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "onTokenRefresh: " + refreshedToken);
        // The token is saved and kept in the field before the broadcast, so a receiver of
        // "registrationComplete" can already read it through getFCMToken.
        storeRegIdInPref(refreshedToken);

        token = refreshedToken;
        storeToken(this, token);

        sendRegistrationToServer(refreshedToken);

        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", refreshedToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {

        Log.e(TAG, "sendRegistrationToServer: " + token);

    }

    private void storeRegIdInPref(String token) {
        // This file, "ah_firebase", is written here but never read by getFCMToken.
        SharedPreferences sp = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("regId", token);
        // commit writes synchronously, while storeToken uses apply, which writes to disk in the
        // background but updates memory at once.
        edit.commit();
    }

    private void storeToken(Context ctx, String token) {
        // The file name is TAG, so getFCMToken must use the same name to find this value.
        SharedPreferences pref = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);

        editor.apply();
    }

    public static String getFCMToken(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no token has been stored yet.
        return pref.getString("regId", "");
    }

}
