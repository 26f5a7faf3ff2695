package com.chat.android.core.message;

import android.content.Context;

/** Audio message (type 3); sending a recorded clip is still a TODO of its caller. */
public class AudioMessage extends BaseMessage {

    public AudioMessage(Context context) {
        super(context, 3);
    }
}
