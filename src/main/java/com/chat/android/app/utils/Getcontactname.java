/*
 * Resolves a user id to a display name or an avatar, reading the contacts database through
 * CoreController on each call. Both methods catch database errors, log them and fall back to the
 * caller's value or a default image.
 */
package com.chat.android.app.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.chat.android.core.CoreController;
import com.chat.android.core.model.ScimboContactModel;
import com.squareup.picasso.Picasso;

/**
 * Contact name and picture lookups for a user id, from the contacts database.
 */
public class Getcontactname {

    private static final String TAG = Getcontactname.class.getSimpleName();
    /**
     * Avatar URLs are this base, followed by the user id and .jpg.
     */
    private static final String PROFILE_URL = "https://chat.example/uploads/users/";

    private Context mContext;

    public Getcontactname(Context context) {
        mContext = context;
    }

    /**
     * The saved contact name of the user, else the msisdn.
     */
    public String getSendername(String userId, String msisdn) {
        try {
            // Any database error is logged and treated like an unknown contact.
            ScimboContactModel contact = CoreController.getContactSqliteDBintstance(mContext).getUserOpponenetDetails(userId);
            // A contact whose first name is empty also falls back to msisdn.
            if (contact != null && !TextUtils.isEmpty(contact.getFirstName())) {
                return contact.getFirstName();
            }
        } catch (Exception e) {
            Log.e(TAG, "getSendername: ", e);
        }
        return msisdn;
    }

    /**
     * Loads the user's avatar into the view, with defaultRes as placeholder and error image. Groups
     * have no avatar on the server, so they show defaultRes.
     */
    public void configProfilepic(ImageView imageView, String userId, boolean isGroupChat, boolean isSecretChat, int defaultRes) {
        if (isGroupChat || TextUtils.isEmpty(userId)) {
            imageView.setImageResource(defaultRes);
            return;
        }
        String dpUpdatedTime = null;
        try {
            dpUpdatedTime = CoreController.getContactSqliteDBintstance(mContext).getDpUpdatedTime(userId);
        } catch (Exception e) {
            Log.e(TAG, "configProfilepic: ", e);
        }
        // With no stored update time the id becomes "1": user u1 then loads the base followed by
        // u1.jpg?id=1.
        if (TextUtils.isEmpty(dpUpdatedTime)) dpUpdatedTime = "1";
        // The id query changes whenever the stored update time changes, so Picasso, which caches
        // by URL, fetches the new picture instead of reusing a cached old one.
        String url = PROFILE_URL + userId + ".jpg?id=" + dpUpdatedTime;
        Picasso.with(mContext).load(url).placeholder(defaultRes).error(defaultRes).into(imageView);
    }
}
