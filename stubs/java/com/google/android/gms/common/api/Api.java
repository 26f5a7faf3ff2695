/*
 * Stand-in for com.google.android.gms.common.api.Api (Google Play services): a named API token
 * passed to GoogleApiClient.Builder.addApi. API given: new Api(String name), getName().
 */
package com.google.android.gms.common.api;

public class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
