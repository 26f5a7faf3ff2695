/*
 * Keeps the signed-in user's session in one private preferences file behind a singleton bound to
 * the application context. Strings go through get and put, so a stored null becomes "" and every
 * String getter gives "" when nothing is stored. Flags default to false and the two time stamps
 * hold System.currentTimeMillis of the moment they were set.
 */
package com.chat.android.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's session (ids, profile fields, login and backup settings) in one
 * SharedPreferences file. Every String getter returns "" when nothing is stored.
 */
public class SessionManager {

    private static final String PREFS_NAME = "chat_session_manager";
    private static final String KEY_USER_ID = "current_user_id";
    private static final String KEY_NAME = "current_user_name";
    private static final String KEY_AVATAR = "user_profile_pic";
    private static final String KEY_IC_IMAGE = "ic_image";
    private static final String KEY_PAYMENT_IMAGE = "payment_receipt";
    private static final String KEY_AREA = "user_area";
    private static final String KEY_STATE = "user_state";
    private static final String KEY_DOB = "user_dob";
    private static final String KEY_MAIL = "user_mail";
    private static final String KEY_PROFILE_UPDATED = "profile_updated";
    private static final String KEY_NUMBER_VERIFIED = "number_verified";
    private static final String KEY_BACKUP_RESTORED = "backup_restored";
    private static final String KEY_LOGIN_COUNT = "login_count";
    private static final String KEY_OTP_TIME = "otp_countdown_time";
    private static final String KEY_OTP = "login_otp";
    private static final String KEY_TWILIO_MODE = "twilio_mode";
    private static final String KEY_PHONE = "phone_number";
    private static final String KEY_PHONE_NO_CODE = "phone_without_code";
    private static final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_USER_STATUS = "user_status";
    private static final String KEY_BACKUP_OVER = "backup_over";
    private static final String KEY_BACKUP_DURATION = "backup_duration";
    private static final String KEY_BACKUP_MAIL = "backup_mail";
    private static final String KEY_BACKUP_STARTED_AT = "backup_started_at";

    /**
     * Replaced when getInstance is called with a different application context.
     */
    private static SessionManager instance;
    private final Context context;
    private final SharedPreferences prefs;

    private SessionManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SessionManager getInstance(Context context) {
        // The application context, when present, keeps the singleton from holding an activity.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new application object (a new run in the same JVM) gets its own session.
        if (instance == null || instance.context != app) {
            instance = new SessionManager(app);
        }
        return instance;
    }

    private String get(String key) {
        // "" rather than null, so callers can use isEmpty() without a null check.
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        // Stores null as "", so a cleared value reads back as empty.
        prefs.edit().putString(key, value == null ? "" : value).apply();
    }

    /**
     * The signed-in user's id; "" means no user is stored yet.
     */
    public String getCurrentUserID() { return get(KEY_USER_ID); }
    public void setCurrentUserID(String id) { put(KEY_USER_ID, id); }

    public String getnameOfCurrentUser() { return get(KEY_NAME); }
    public void setnameOfCurrentUser(String name) { put(KEY_NAME, name); }

    /** Avatar: server-relative path + "?id=&lt;millis&gt;". */
    public String getUserProfilePic() { return get(KEY_AVATAR); }
    public void setUserProfilePic(String path) { put(KEY_AVATAR, path); }

    /** IC image path (not the avatar). */
    public String getKeyProfilePic() { return get(KEY_IC_IMAGE); }
    public void setKeyProfilePic(String path) { put(KEY_IC_IMAGE, path); }

    public String getKeyPaymentPic() { return get(KEY_PAYMENT_IMAGE); }
    public void setKeyPaymentPic(String path) { put(KEY_PAYMENT_IMAGE, path); }

    public String getKey_userArea() { return get(KEY_AREA); }
    public void setKey_userArea(String area) { put(KEY_AREA, area); }

    public String getKeyUserState() { return get(KEY_STATE); }
    public void setKeyUserStat(String state) { put(KEY_STATE, state); }

    public String getKeyUserDob() { return get(KEY_DOB); }
    public void setKeyUserDob(String dob) { put(KEY_DOB, dob); }

    public String getKeyUserMailid() { return get(KEY_MAIL); }
    public void setKeyUserMailid(String mail) { put(KEY_MAIL, mail); }

    /**
     * Stored as a boolean; isProfileUpdated reads it, false until set.
     */
    public void IsprofileUpdate(boolean value) { prefs.edit().putBoolean(KEY_PROFILE_UPDATED, value).apply(); }
    public boolean isProfileUpdated() { return prefs.getBoolean(KEY_PROFILE_UPDATED, false); }

    /**
     * isNumberVerified reads this flag, false until set.
     */
    public void IsnumberVerified(boolean value) { prefs.edit().putBoolean(KEY_NUMBER_VERIFIED, value).apply(); }
    public boolean isNumberVerified() { return prefs.getBoolean(KEY_NUMBER_VERIFIED, false); }

    public void IsBackupRestored(boolean value) { prefs.edit().putBoolean(KEY_BACKUP_RESTORED, value).apply(); }

    public String getLoginCount() { return get(KEY_LOGIN_COUNT); }
    /**
     * Kept as a String like the other text fields.
     */
    public void setLoginCount(String count) { put(KEY_LOGIN_COUNT, count); }

    /** Stores now (ms) as the start of the OTP resend window. */
    public void setOTPCountDownTime() { prefs.edit().putLong(KEY_OTP_TIME, System.currentTimeMillis()).apply(); }
    /**
     * 0 when no OTP window was ever started.
     */
    public long getOTPCountDownTime() { return prefs.getLong(KEY_OTP_TIME, 0L); }

    public String getLoginOTP() { return get(KEY_OTP); }
    public void setLoginOTP(String otp) { put(KEY_OTP, otp); }

    public String getTwilioMode() { return get(KEY_TWILIO_MODE); }

    /** Full msisdn, country code included. */
    public String getPhoneNumberOfCurrentUser() { return get(KEY_PHONE); }
    public void setPhoneNumberOfCurrentUser(String msisdn) { put(KEY_PHONE, msisdn); }

    public String getUserMobileNoWithoutCountryCode() { return get(KEY_PHONE_NO_CODE); }
    public void setUserMobileNoWithoutCountryCode(String number) { put(KEY_PHONE_NO_CODE, number); }

    public String getUserCountryCode() { return get(KEY_COUNTRY_CODE); }
    public void setUserCountryCode(String code) { put(KEY_COUNTRY_CODE, code); }

    /** The about text; until one is set here, the one the login reply stored in "global_settings". */
    public String getcurrentUserstatus() {
        // An empty about text here means none was set, so the value under "Status" in
        // "global_settings" is used, itself "" when missing.
        String status = get(KEY_USER_STATUS);
        if (status.isEmpty()) {
            status = context.getSharedPreferences("global_settings", Context.MODE_PRIVATE).getString("Status", "");
        }
        return status;
    }
    public void setcurrentUserstatus(String status) { put(KEY_USER_STATUS, status); }

    public String getBackUpOver() { return get(KEY_BACKUP_OVER); }
    /**
     * The network choice for backups, as the caller passes it.
     */
    public void setBackUpOver(String network) { put(KEY_BACKUP_OVER, network); }

    /** "Never", "Only when I tap backup", or a schedule such as "Daily". */
    public String getBackUpDuration() { return get(KEY_BACKUP_DURATION); }
    public void setBackUpDuration(String duration) { put(KEY_BACKUP_DURATION, duration); }

    public String getBackMailAccount() { return get(KEY_BACKUP_MAIL); }
    public void setBackMailAccount(String account) { put(KEY_BACKUP_MAIL, account); }

    /**
     * Records now, in milliseconds, as the start of the backup service.
     */
    public void setBackUpServiceStartedAt() { prefs.edit().putLong(KEY_BACKUP_STARTED_AT, System.currentTimeMillis()).apply(); }
}
