/*
 * Keeps the app's key-value settings in one private SharedPreferences file named after the
 * package, behind static typed read and write helpers. It adds status-specific values on top:
 * upload in progress, last upload start time, fetch-all completed and the pending privacy choice.
 * init must run before any other method, because every accessor uses the preferences instance that
 * init sets.
 */
package com.chat.android.status.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SharedPrefUtil {
    private static final String TAG = SharedPrefUtil.class.getSimpleName();

    private static final String KEY_STATUS_UPLOAD_IN_PROGRESS = "status_in_progress";

    private static final String KEY_STATUS_UPLOAD_TIMESTAMP = "status_upload_timestamp";

    private static final String KEY_IS_FETCH_ALL_COMPLETED = "fetch_all_completed";

    private static final String KEY_STATUS_PRIVACY_CONTACTS = "staus_privacy_contacts";

    private static final String KEY_STATUS_PRIVACY_TYPE = "status_privacy_type";
    private static final String KEY_STATUS_PRIVACY_IS_WAITING = "status_privacy_is_waiting";

    /**
     * Null until init runs, so any read or write before then throws NullPointerException.
     */
    private static SharedPreferences mSharedPref;

    private SharedPrefUtil() {

    }

    /**
     * Only the first call opens the file; later calls, even with another Context, keep the
     * existing instance.
     */
    public static void init(Context context) {
        if (mSharedPref == null)
            mSharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String read(String key, String defValue) {
        return mSharedPref.getString(key, defValue);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a read
     * straight after this call sees the new value.
     */
    public static void write(String key, String value) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString(key, value);
        prefsEditor.apply();
    }

    public static boolean read(String key, boolean defValue) {
        return mSharedPref.getBoolean(key, defValue);
    }

    public static long read(String key, long defValue) {
        return mSharedPref.getLong(key, defValue);
    }


    public static void write(String key, boolean value) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.apply();
    }

    public static Integer read(String key, int defValue) {
        return mSharedPref.getInt(key, defValue);
    }

    public static void writeInt(String key, Integer value) {
        mSharedPref.edit().putInt(key, value).apply();
    }

    public static void write(String key, long value) {
        mSharedPref.edit().putLong(key, value).apply();
    }

    public static boolean isStatusInProgress() {
        return read(KEY_STATUS_UPLOAD_IN_PROGRESS, false);
    }

    public static boolean isFetchAllCompleted() {
        return read(KEY_IS_FETCH_ALL_COMPLETED, false);
    }

    public static void setStatusRunning(boolean flag) {
        Log.d(TAG, "setStatusRunning: " + flag);
        write(KEY_STATUS_UPLOAD_IN_PROGRESS, flag);
    }

    public static void setFetchAllCompleted() {
        write(KEY_IS_FETCH_ALL_COMPLETED, true);
    }

    public static void setLastStatusStartTime(long time) {
        write(KEY_STATUS_UPLOAD_TIMESTAMP, time);
    }

    /**
     * The waiting flag is stored before the type and contacts, and each value is written by its
     * own apply, so the three keys are not saved as one unit.
     */
    public static void setStatusPrivacy(String privacyType, String contacts) {
        write(KEY_STATUS_PRIVACY_IS_WAITING, true);
        write(KEY_STATUS_PRIVACY_TYPE, privacyType);
        write(KEY_STATUS_PRIVACY_CONTACTS, contacts);
    }

    public static String getSelectedContactIds() {
        return read(KEY_STATUS_PRIVACY_CONTACTS, "");
    }

    /**
     * Falls back to my_contacts when no privacy type has been stored.
     */
    public static String getPrivacyType() {
        return read(KEY_STATUS_PRIVACY_TYPE, "my_contacts");
    }
}
