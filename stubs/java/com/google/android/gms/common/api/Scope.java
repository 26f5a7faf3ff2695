/*
 * Stand-in for com.google.android.gms.common.api.Scope (Google Play services): an OAuth scope
 * string. API given: new Scope(String).
 */
package com.google.android.gms.common.api;

public class Scope {

    /**
     * The scope string is dropped in this stub, unlike the real Scope, which keeps it and returns
     * it from getScopeUri().
     */
    public Scope(String scopeUri) {
    }
}
