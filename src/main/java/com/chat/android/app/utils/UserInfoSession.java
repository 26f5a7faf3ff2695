/*
 * Stores one conversation id per chat key in private SharedPreferences, under convId_ plus the
 * chat key: chat key a-b is stored as convId_a-b.
 */
package com.chat.android.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Conversation ids by chat key (e.g. "<me>-<other>-secret"), kept in SharedPreferences.
 */
public class UserInfoSession {

    private static final String PREF_NAME = "UserInfoSession";
    private static final String KEY_CONV_ID_PREFIX = "convId_";

    private SharedPreferences pref;

    public UserInfoSession(Context context) {
        // Using the application context avoids holding on to an Activity.
        pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setChatConvId(String chatKey, String convId) {
        // apply writes to disk in the background, and a read right after it already sees the new
        // value.
        pref.edit().putString(KEY_CONV_ID_PREFIX + chatKey, convId).apply();
    }

    /**
     * The stored conversation id, or "" when none is known.
     */
    public String getChatConvId(String chatKey) {
        return pref.getString(KEY_CONV_ID_PREFIX + chatKey, "");
    }
}
