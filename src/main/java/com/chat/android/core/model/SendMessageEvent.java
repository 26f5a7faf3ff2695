/*
 * A mutable carrier for an outgoing socket event: set the event name and an optional JSON payload,
 * then post the event.
 */
package com.chat.android.core.model;

import org.json.JSONObject;

/**
 * EventBus event: a socket event to emit to the server. The message object may be null.
 */
public class SendMessageEvent {

    private String eventName;
    /**
     * The setter stores the JSONObject reference it is given, so changes made to it afterwards are
     * seen by whoever reads the event.
     */
    private JSONObject messageObject;

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public JSONObject getMessageObject() {
        return messageObject;
    }

    public void setMessageObject(JSONObject messageObject) {
        this.messageObject = messageObject;
    }
}
