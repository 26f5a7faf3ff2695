/*
 * Keeps the unread count of each conversation in the "chat_badges" preferences file, with the
 * conversation id itself as the key.
 */
package com.chat.android.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Unread-message counts per conversation id.
 */
public class ShortcutBadgeManager {

    private static final String PREFS_NAME = "chat_badges";
    private final SharedPreferences prefs;

    public ShortcutBadgeManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Unread count of one conversation, 0 when none. */
    public int getSingleBadgeCount(String convId) {
        // A null id reads as 0 and, in the setter, writes nothing.
        return convId == null ? 0 : prefs.getInt(convId, 0);
    }

    public void setSingleBadgeCount(String convId, int count) {
        if (convId != null) prefs.edit().putInt(convId, count).apply();
    }
}
