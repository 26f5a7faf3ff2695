/*
 * Gives socket event handlers one entry point: handleJSONObjectResponse writes a debug log entry
 * and then passes the event name and JSON payload unchanged to execute, which each subclass
 * implements with its own handling.
 */
package com.chat.android.core.socket;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SocketResponseHandler {

    private Context context;

    public SocketResponseHandler(Context context) {
        this.context = context;
    }

    public void handleJSONObjectResponse(String eventName, JSONObject jsonObject) throws Exception {
        Log.d("app controller 7", "");
        execute(eventName, jsonObject);
    }

    /**
     * Executes the response handling logic
     */
    public abstract void execute(String eventName, JSONObject jsonObject) throws JSONException;
}
