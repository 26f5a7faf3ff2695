/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services).
 * API given: new ConnectionResult(int errorCode), INTERNAL_ERROR.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int INTERNAL_ERROR = 8;

    /**
     * Ignores errorCode, unlike Play services.
     */
    public ConnectionResult(int errorCode) {
    }
}
