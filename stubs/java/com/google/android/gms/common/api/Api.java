/*
 * Stand-in for com.google.android.gms.common.api.Api (Google Play services): a named API token
 * passed to GoogleApiClient.Builder.addApi. API given: new Api(String name).
 */
package com.google.android.gms.common.api;

public class Api {

    /**
     * Unlike Play services, drops name.
     */
    public Api(String name) {
    }
}
