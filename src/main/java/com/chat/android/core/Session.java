/*
 * Settings kept in the "chat_session" preferences file: notification light for single and group
 * chats, vibration, gallery choice and the set of archived chat keys. Each instance reads and
 * writes the same file, and every write uses apply, so it is saved in the background.
 */
package com.chat.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Per-instance wrapper over the app's settings preferences: notification light and vibration,
 * gallery preference and the archived chats (keys "&lt;fromUserId&gt;-&lt;toUserId&gt;").
 */
public class Session {

    private static final String PREFS_NAME = "chat_session";
    private static final String KEY_LIGHT = "light_single";
    private static final String KEY_LIGHT_GROUP = "light_group";
    private static final String KEY_VIBRATE = "vibrate";
    private static final String KEY_GALLERY = "gallery";
    private static final String KEY_ARCHIVE = "archived_chats";

    private final SharedPreferences prefs;

    public Session(Context context) {
        // Every instance opens the same private file, so values written through one instance are
        // seen by all the others.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** "None", "White", "Red", "Yellow", "Green", "Cyan", "Blue" or "Purple". */
    public String getlightPrefsName() {
        // "White" is the light until another value is stored.
        return prefs.getString(KEY_LIGHT, "White");
    }

    public void putlightPrefsName(String value) {
        prefs.edit().putString(KEY_LIGHT, value).apply();
    }

    public String getlightPrefsNamegroup() {
        return prefs.getString(KEY_LIGHT_GROUP, "White");
    }

    public void putlightPrefsNamegroup(String value) {
        prefs.edit().putString(KEY_LIGHT_GROUP, value).apply();
    }

    /** "Default", "Short", "Long" or anything else for no vibration. */
    public String getvibratePrefsName() {
        return prefs.getString(KEY_VIBRATE, "Default");
    }

    public void putvibratePrefsName(String value) {
        prefs.edit().putString(KEY_VIBRATE, value).apply();
    }

    public void putgalleryPrefs(String value) {
        prefs.edit().putString(KEY_GALLERY, value).apply();
    }

    private Set<String> archived() {
        // The set returned by getStringSet must not be changed, so a copy is made; an absent key
        // gives an empty copy.
        return new HashSet<>(prefs.getStringSet(KEY_ARCHIVE, new HashSet<String>()));
    }

    public int getarchivecount() {
        return archived().size();
    }

    public boolean getarchive(String chatKey) {
        return archived().contains(chatKey);
    }

    public void removearchive(String chatKey) {
        Set<String> set = archived();
        set.remove(chatKey);
        // A new set object is stored; the count and lookups read it back through archived().
        prefs.edit().putStringSet(KEY_ARCHIVE, set).apply();
    }
}
