/*
 * Broadcast receiver that works out on each connectivity change whether the active network is
 * connected and passes that to one static listener.
 */
package com.chat.android.core.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.chat.android.status.controller.interfaces.MyInternetListener;

/**
 * Tells the registered listener whether the device is online each time connectivity changes.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkChangeReceiver";
    /**
     * Only one listener at a time; setListener replaces it, and null stops the notices.
     */
    private static MyInternetListener listener;

    public static void setListener(MyInternetListener internetListener) {
        listener = internetListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager or no active network counts as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean connected = info != null && info.isConnected();
        Log.d(TAG, "onReceive: connected " + connected);
        if (listener != null) {
            listener.networkAvailable(connected);
        }
    }
}
