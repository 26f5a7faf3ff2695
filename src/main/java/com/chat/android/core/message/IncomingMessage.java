package com.chat.android.core.message;

import android.content.Context;

import com.chat.android.core.SessionManager;
import com.chat.android.core.model.MessageItemChat;

import org.json.JSONObject;

/** Turns an incoming chat message payload {from, to, type, payload, msgId, timestamp, ...} into a MessageItemChat. */
public class IncomingMessage {

    private final Context mContext;

    public IncomingMessage(Context context) {
        mContext = context;
    }

    public MessageItemChat loadSingleMessage(JSONObject obj) {
        String from = obj.optString("from");
        MessageItemChat item = new MessageItemChat();
        item.setMessageId(obj.optString("msgId", obj.optString("id")));
        item.setMessageType(obj.optString("type", "0"));
        item.setIsSelf(from.equalsIgnoreCase(SessionManager.getInstance(mContext).getCurrentUserID()));
        item.setTextMessage(obj.optString("payload"));
        item.setReceiverID(obj.optString("to"));
        item.setSenderMsisdn(obj.optString("ContactMsisdn", obj.optString("From_msisdn")));
        item.setSenderName(obj.optString("Name", obj.optString("msisdn")));
        item.setThumbnailData(obj.optString("thumbnail_data"));
        item.setTS(obj.optString("timestamp"));
        return item;
    }
}
