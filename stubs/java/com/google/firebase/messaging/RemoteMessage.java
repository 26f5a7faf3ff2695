/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging).
 * API given: new RemoteMessage(String from, Map<String,String> data, Notification notification)
 * (notification may be null), getFrom(), getData() (never null), getNotification(), and
 * RemoteMessage.Notification(String title, String body) with getBody().
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data != null ? data : new HashMap<String, String>();
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + from + ", data=" + data + "}";
    }

    public static class Notification {
        private final String body;

        /**
         * The title is dropped here, whereas the real Notification also returns it from
         * getTitle().
         */
        public Notification(String title, String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
