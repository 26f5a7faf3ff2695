/*
 * Wraps one Volley string request that sends form parameters to a URL through the shared queue
 * held by CoreController. The outcome reaches the listener as either the response body or a
 * numeric error code. Volley delivers both callbacks on the main thread.
 */
package com.chat.android.core.service;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.chat.android.core.CoreController;

import java.util.HashMap;
import java.util.Map;

/**
 * A form-encoded HTTP request through the app's Volley queue; the answer comes back on the main thread.
 */
public class ServiceRequest {

    private static final String TAG = "ServiceRequest";
    private static final int TIMEOUT_MS = 30000;

    /**
     * Exactly one of the two methods is called per request.
     */
    public interface ServiceListener {
        void onCompleteListener(String response);

        void onErrorListener(int errorCode);
    }

    /** Requests go through the application's queue, whatever the context. */
    public ServiceRequest(Context context) {
    }

    /** errorCode is the HTTP status of the failed reply, or -1 when no reply came. */
    public void makeServiceRequest(String url, int method, final HashMap<String, String> params, final ServiceListener listener) {
        StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.onCompleteListener(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts and connection failures have no network response, so they arrive as -1.
                // A reply such as 404 arrives as 404.
                int code = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                Log.e(TAG, "onErrorResponse: " + code, error);
                listener.onErrorListener(code);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley reads this while building the request body. Null params become an empty
                // form instead of failing.
                return params != null ? params : new HashMap<String, String>();
            }
        };
        // No retry: a repeated Login would make a new code.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching is off so every call reaches the server rather than returning a stored reply.
        request.setShouldCache(false);
        // Adding the request to the queue starts it, and the method returns at once.
        CoreController.getInstance().addToRequestQueue(request);
    }
}
