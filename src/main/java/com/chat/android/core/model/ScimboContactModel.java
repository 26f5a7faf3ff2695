/*
 * Holds one contact's server id, name, numbers, avatar URL and avatar update time, plus a
 * selection flag. Gson can fill it, and the setters let code build it by hand.
 */
package com.chat.android.core.model;

/**
 * A device contact that is a user of the server. "selected" is a UI flag only.
 */
public class ScimboContactModel {

    private String _id;
    private String firstName;
    private String msisdn;
    private String numberInDevice;
    private String avatarImageUrl;
    private String dpUpdatedTime;
    /**
     * Transient, so Gson neither writes nor reads it, and a deserialized contact always starts
     * unselected.
     */
    private transient boolean selected;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getNumberInDevice() {
        return numberInDevice;
    }

    public void setNumberInDevice(String numberInDevice) {
        this.numberInDevice = numberInDevice;
    }

    public String getAvatarImageUrl() {
        return avatarImageUrl;
    }

    public void setAvatarImageUrl(String avatarImageUrl) {
        this.avatarImageUrl = avatarImageUrl;
    }

    public String getDpUpdatedTime() {
        return dpUpdatedTime;
    }

    public void setDpUpdatedTime(String dpUpdatedTime) {
        this.dpUpdatedTime = dpUpdatedTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
