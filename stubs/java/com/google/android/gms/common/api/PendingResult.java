/*
 * Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services).
 * The stand-in Drive works synchronously, so a PendingResult already holds its result:
 * API given: new PendingResult(R result); setResultCallback(cb) calls
 * cb.onResult(result) at once on the calling thread.
 */
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
