/*
 * Holds a conversation's mute flag as the string "1" or "0", starting at "0" (not muted).
 */
package com.chat.android.core.model;

/**
 * Mute state of a conversation: "1" muted, "0" not.
 */
public class MuteStatusPojo {

    private String muteStatus = "0";

    public String getMuteStatus() {
        return muteStatus;
    }

    public void setMuteStatus(String muteStatus) {
        this.muteStatus = muteStatus;
    }
}
