/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services).
 * API given: new ConnectionResult(int errorCode), getErrorCode(), isSuccess(), SUCCESS / INTERNAL_ERROR.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int INTERNAL_ERROR = 8;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
