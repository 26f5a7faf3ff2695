/*
 * Carries one received socket event: its name and its raw argument array, fixed at construction.
 */
package com.chat.android.core.model;

/**
 * EventBus event: a socket event received from the server, with its raw arguments.
 */
public class ReceviceMessageEvent {

    private final String eventName;
    private final Object[] objectsArray;

    public ReceviceMessageEvent(String eventName, Object[] args) {
        this.eventName = eventName;
        // The array is stored as given, not copied, so later changes to it show through
        // getObjectsArray.
        this.objectsArray = args;
    }

    public String getEventName() {
        return eventName;
    }

    public Object[] getObjectsArray() {
        return objectsArray;
    }
}
