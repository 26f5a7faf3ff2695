/*
 * An empty holder: the constructor ignores its context, and the class has no state or methods.
 */
package com.chat.android.core.message;

import android.content.Context;

/** Held by MyFirebaseMessagingService, which only creates it; no message is read through it. */
public class IncomingMessage {

    public IncomingMessage(Context context) {
    }
}
