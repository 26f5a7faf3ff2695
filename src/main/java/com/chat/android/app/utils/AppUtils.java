/*
 * Static helpers shared across the app: status time labels, a MediaStore scan for the gallery,
 * Picasso image loading with placeholders, network and service checks, number parsing and small UI
 * helpers. No state is kept apart from the log tag, so each call works on its own. Every loader
 * returns early with the placeholder on an empty path or URL, so Picasso never gets an empty
 * request.
 */
package com.chat.android.app.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.ImageView;

import com.chat.android.R;
import com.chat.android.core.SessionManager;
import com.chat.android.status.model.StatusModel;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Label for a status time: "Just now", "N minutes ago", "Today, h:mm a", "Yesterday, h:mm a",
     * else "dd MMM yyyy, h:mm a". Returns "" for a time of 0 or less.
     */
    public static String getStatusTime(Context context, long timeMillis) {
        // A time of zero or less means no time is known, so no label is shown.
        if (timeMillis <= 0) return "";
        // A time in the future gives a negative diff and so reads Just now.
        long diff = System.currentTimeMillis() - timeMillis;
        if (diff < 60 * 1000L) return "Just now";
        if (diff < 60 * 60 * 1000L) {
            // Minutes are whole and rounded down: 90 s ago gives "1 minute ago", and 59 min 59 s
            // ago gives "59 minutes ago".
            long minutes = diff / (60 * 1000L);
            return minutes == 1 ? "1 minute ago" : minutes + " minutes ago";
        }
        // Locale.ENGLISH keeps AM/PM and month names in English whatever the device language is.
        String time = new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(timeMillis);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(timeMillis);
        Calendar today = Calendar.getInstance();
        if (isSameDay(day, today)) return "Today, " + time;
        // Stepping today back one day and then comparing year plus day-of-year also works across a
        // year boundary, because add rolls the year back too.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, today)) return "Yesterday, " + time;
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(timeMillis) + ", " + time;
    }

    /**
     * Matches the calendar day in the device time zone and ignores the time of day.
     */
    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Every image and video of the device (MediaStore), newest first, one StatusModel each with the
     * local path, the image or video flag and the current user id. The order is stable between
     * calls, because the list position is the selection key of the gallery.
     */
    public static List<StatusModel> getAllShownImagesPath(Context context) {
        List<StatusModel> list = new ArrayList<>();
        // Holds DATE_ADDED for each model, keyed by identity, so two models with equal paths still
        // keep their own dates. It is used only by the sort below.
        final Map<StatusModel, Long> dates = new IdentityHashMap<>();
        String userId = SessionManager.getInstance(context).getCurrentUserID();
        Uri[] uris = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED};
        // Index 0 is the image store and index 1 the video store, which sets the image and video
        // flags below.
        for (int i = 0; i < uris.length; i++) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uris[i], projection, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    // Rows without a file path are skipped, so the list can be shorter than the
                    // stores' row counts.
                    if (TextUtils.isEmpty(path)) continue;
                    StatusModel model = new StatusModel();
                    model.setLocalPath(path);
                    model.setImage(i == 0);
                    model.setVideo(i == 1);
                    model.setSelected(false);
                    model.setUserId(userId);
                    list.add(model);
                    dates.put(model, cursor.getLong(1));
                }
            } catch (Exception e) {
                Log.e(TAG, "getAllShownImagesPath: ", e);
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        Collections.sort(list, new Comparator<StatusModel>() {
            @Override
            public int compare(StatusModel a, StatusModel b) {
                // Newest DATE_ADDED comes first, and equal dates fall back to path order: two
                // files added in the same second as /b.mp4 and /a.jpg sort as /a.jpg, then /b.mp4.
                int byDate = Long.compare(dates.get(b), dates.get(a));
                return byDate != 0 ? byDate : a.getLocalPath().compareTo(b.getLocalPath());
            }
        });
        return list;
    }

    public static void loadLocalImage(Context context, String path, ImageView imageView) {
        // With no path there is nothing to load, so the placeholder is set directly.
        if (TextUtils.isEmpty(path)) {
            imageView.setImageResource(R.drawable.placeholder_icon);
            return;
        }
        // fit() sizes the decode to the view, so Picasso waits until the view has been laid out.
        Picasso.with(context).load(new File(path)).fit().centerCrop()
                .placeholder(R.drawable.placeholder_icon).error(R.drawable.placeholder_icon).into(imageView);
    }

    public static Bitmap getThumbnailFromVideo(String path) {
        try {
            // MINI_KIND asks for the small thumbnail. A null result or an exception both give null
            // to the caller.
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (Exception e) {
            Log.e(TAG, "getThumbnailFromVideo: ", e);
            return null;
        }
    }

    public static void loadImage(Context context, String url, ImageView imageView) {
        // The same default frame serves as the empty-URL image and the error image, and no
        // placeholder shows while loading.
        int errorRes = R.mipmap.chat_attachment_profile_default_image_frame;
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(errorRes);
            return;
        }
        Picasso.with(context).load(url).error(errorRes).into(imageView);
    }

    public static void loadImage(Context context, String url, ImageView imageView, int size, int placeholderRes) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(placeholderRes);
            return;
        }
        // Resizes to a square of size px, cropped to the centre.
        Picasso.with(context).load(url).resize(size, size).centerCrop()
                .placeholder(placeholderRes).error(placeholderRes).into(imageView);
    }

    /**
     * Like loadImage, but keeps the current picture on screen until the new one is loaded.
     */
    public static void loadImageSmooth(Context context, String url, ImageView imageView, int size, int placeholderRes) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(placeholderRes);
            return;
        }
        // The drawable already on screen becomes the placeholder, and noFade stops the new image
        // from fading in over it. Only an empty view falls back to placeholderRes.
        Drawable current = imageView.getDrawable();
        RequestCreator request = Picasso.with(context).load(url).resize(size, size).centerCrop().noFade().error(placeholderRes);
        if (current != null) {
            request.placeholder(current);
        } else {
            request.placeholder(placeholderRes);
        }
        request.into(imageView);
    }

    /**
     * Loads at full size with no resize, unlike the sized loadImage overload.
     */
    public static void LoadImage(Context context, String url, ImageView imageView, int placeholderRes) {
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(placeholderRes);
            return;
        }
        Picasso.with(context).load(url).placeholder(placeholderRes).error(placeholderRes).into(imageView);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline.
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null info, which also counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * Long.parseLong that returns 0 for null or malformed input.
     */
    public static long parseLong(String value) {
        if (value == null) return 0;
        try {
            // Surrounding spaces are trimmed first: " 42 " gives 42, while "4.2" or "" gives 0.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static RecyclerView.LayoutManager getDefaultLayoutManger(Context context) {
        // A vertical list that is not reversed.
        return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    }

    public static void errorEdit(Context context, EditText editText, String message) {
        // setError shows the message on the field, and requesting focus moves the user to it.
        editText.setError(message);
        editText.requestFocus();
    }

    public static void alert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        // Matches on the fully qualified class name of each running service, and the first match
        // ends the search.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the service; on Android O+ a start from the background is refused, which is logged.
     */
    public static void startService(Context context, Class<?> serviceClass) {
        try {
            // Only IllegalStateException is caught; other failures reach the caller.
            context.startService(new Intent(context, serviceClass));
        } catch (IllegalStateException e) {
            Log.e(TAG, "startService: " + serviceClass.getSimpleName(), e);
        }
    }
}
