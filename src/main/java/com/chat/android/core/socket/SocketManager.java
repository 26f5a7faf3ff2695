/*
 * Owns one socket.io socket, created on the first connect and reused after that. Every public
 * method is synchronized on the manager, so connect, disconnect, state checks and sends never
 * interleave. Listeners are registered only when the socket is created, so reconnects reuse them
 * and no handler is added twice. Connection errors and disconnects are only logged. The connect
 * event and every incoming event go to the single callback.
 */
package com.chat.android.core.socket;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

/**
 * socket.io client for the chat server. Hands "connect" and every event the server emits (with
 * its raw args, args[0] the JSON payload) to the callback, on the socket's own thread.
 */
public class SocketManager {

    private static final String TAG = "SocketManager";
    public static final String SOCKET_URL = "https://chat.example/";

    private final SocketCallBack mCallBack;
    private Socket mSocket;

    public interface SocketCallBack {
        void onSuccessListener(String event, Object... args);
    }

    public SocketManager(Context context, SocketCallBack callBack) {
        mCallBack = callBack;
    }

    public synchronized void connect() {
        try {
            if (mSocket == null) {
                IO.Options options = new IO.Options();
                // forceNew makes IO.socket build its own manager instead of sharing one cached for
                // the URL.
                options.forceNew = true;
                mSocket = IO.socket(SOCKET_URL, options);
                mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "connected");
                        // Fires on every connect, including reconnects, so MessageService's
                        // connect routine runs again each time.
                        mCallBack.onSuccessListener(Socket.EVENT_CONNECT, args);
                    }
                });
                mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.e(TAG, "connect error: " + (args.length > 0 ? args[0] : ""));
                    }
                });
                mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        Log.d(TAG, "disconnected: " + (args.length > 0 ? args[0] : ""));
                    }
                });
                // Incoming server events arrive here as [eventName, arg0, arg1, ...].
                mSocket.onAnyIncoming(new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // An incoming packet with no event name is ignored.
                        if (args.length == 0) return;
                        String event = String.valueOf(args[0]);
                        Log.d(TAG, "received: " + event);
                        // The event name is split off so the callback gets only the payload. For
                        // example, ["changeName", {...}] becomes event "changeName" with args
                        // [{...}].
                        mCallBack.onSuccessListener(event, Arrays.copyOfRange(args, 1, args.length));
                    }
                });
            } else if (mSocket.isActive()) {
                return; // connected or connecting already
            }
            // Reached on first creation and whenever an existing socket is inactive, such as after
            // disconnect(), which reuses the same socket and listeners.
            mSocket.connect();
        } catch (Exception e) {
            Log.e(TAG, "connect: ", e);
        }
    }

    public synchronized void disconnect() {
        if (mSocket != null) {
            // The socket object is kept after disconnecting so a later connect() reuses it.
            mSocket.disconnect();
        }
    }

    public synchronized boolean isConnected() {
        return mSocket != null && mSocket.connected();
    }

    /** Emits payload as eventName; byte[] values inside the JSONObject go as binary attachments. */
    public synchronized void send(JSONObject payload, String eventName) {
        // Only a socket that was never created drops the payload. A created but disconnected
        // socket is still handed the emit.
        if (mSocket == null) {
            Log.e(TAG, "send: not connected, dropped " + eventName);
            return;
        }
        Log.d(TAG, "send: " + eventName);
        mSocket.emit(eventName, payload);
    }
}
