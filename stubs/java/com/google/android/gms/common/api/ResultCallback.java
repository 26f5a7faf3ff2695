/*
 * Stand-in for com.google.android.gms.common.api.ResultCallback (Google Play services).
 * API given: void onResult(R result).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
