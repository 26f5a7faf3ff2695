/*
 * Builds a plain text message: getMessageObject sets the id and timestamp, and createMessageItem
 * then makes the local row with that same id and the text as its body.
 */
package com.chat.android.core.message;

import android.content.Context;

import com.chat.android.core.model.MessageItemChat;

/** Text chat message (type 0). */
public class TextMessage extends BaseMessage {

    public TextMessage(Context context) {
        super(context, 0);
    }

    public Object getMessageObject(String to, String text, boolean isSecretChat) {
        return newMessageObject(to, text, isSecretChat);
    }

    public MessageItemChat createMessageItem(boolean isSelf, String text, String status, String receiverUserId, String name) {
        return newMessageItem(isSelf, text, status, receiverUserId, name);
    }
}
