/*
 * Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services).
 * API given: new GoogleApiClient.Builder(Context).addApi(Api).addScope(Scope).setAccountName(String)
 * .addConnectionCallbacks(ConnectionCallbacks).addOnConnectionFailedListener(OnConnectionFailedListener)
 * .build(); connect(), isConnected(), disconnect(), getContext().
 * connect() works synchronously: it makes the local Drive folder (see Drive.getRootDir) and calls
 * onConnected(null) on every callback, or onConnectionFailed(INTERNAL_ERROR) when the folder cannot
 * be made.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.drive.Drive;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new ArrayList<>(builder.callbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected) {
            return;
        }
        if (Drive.getRootDir(context) == null) {
            for (OnConnectionFailedListener l : failedListeners) {
                l.onConnectionFailed(new ConnectionResult(ConnectionResult.INTERNAL_ERROR));
            }
            return;
        }
        connected = true;
        for (ConnectionCallbacks c : callbacks) {
            c.onConnected(null);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The API, scope and account name are all ignored in this stub, so Drive access depends
         * only on the local folder rather than on sign-in or granted scopes.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * Builds even when addApi was never called, whereas the Play services builder refuses to
         * build without at least one API.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
