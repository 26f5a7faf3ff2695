/*
 * Stand-in for com.google.android.gms.common.api.Scope (Google Play services): an OAuth scope
 * string. API given: new Scope(String), getScopeUri().
 */
package com.google.android.gms.common.api;

public class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }
}
