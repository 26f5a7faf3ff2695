/*
 * Callback that receives a flag saying whether the network is usable after a change.
 */
package com.chat.android.status.controller.interfaces;

/**
 * Told by NetworkChangeReceiver on every connectivity change.
 */
public interface MyInternetListener {

    void networkAvailable(boolean isNetworkAvailable);
}
