/*
 * Small stateless helpers that turn millisecond timestamps into day values and time strings.
 * getDateFormat is the shared step that cuts a time down to local midnight.
 */
package com.chat.android.app.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers for the chat list. Message timestamps are server milliseconds.
 */
public class TimeStampUtils {

    /**
     * The timestamp as a numeric string, or "0" when there is none.
     */
    public static String getServerTimeStamp(Context context, long timeStamp) {
        // Zero and negative values both become "0".
        return timeStamp > 0 ? String.valueOf(timeStamp) : "0";
    }

    /**
     * The day of the timestamp at midnight, so days can be compared with Date.equals.
     */
    public static Date getDateFormat(long timeStamp) {
        // A timestamp of 0 or less has no day, so callers get null.
        if (timeStamp <= 0) return null;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        // Example: 14:35:20.500 on some day becomes 00:00:00.000 of that same local day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getYesterdayDate(Date today) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        // The result is truncated again, so any time of day passed in still yields midnight of the
        // day before.
        return getDateFormat(calendar.getTimeInMillis());
    }

    public static String get12HrTimeFormat(Context context, String timeStamp) {
        long millis = AppUtils.parseLong(timeStamp);
        // Malformed or non-positive input parses to 0 and gives an empty string.
        if (millis <= 0) return "";
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(millis));
    }
}
