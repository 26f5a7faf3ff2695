/*
 * A thin alias for AppUtils.isNetworkAvailable that adds no check of its own.
 */
package com.chat.android.app.utils;

import android.content.Context;

public class ConnectivityInfo {

    public static boolean isInternetConnected(Context context) {
        return AppUtils.isNetworkAvailable(context);
    }
}
