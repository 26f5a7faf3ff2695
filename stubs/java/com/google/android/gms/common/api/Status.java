/*
 * Stand-in for com.google.android.gms.common.api.Status (Google Play services).
 * API given: Status.SUCCESS, new Status(int code, String message), isSuccess(). Code 0 means success.
 */
package com.google.android.gms.common.api;

public class Status {

    public static final Status SUCCESS = new Status(0, null);

    private final int statusCode;

    /**
     * The message is dropped here, unlike the real Status, which returns it from
     * getStatusMessage().
     */
    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
