/*
 * Plain serializable bean for one viewer of a status: who viewed it, when, and their display name
 * and picture URL. It has no logic; the no-arg constructor and setters let it be filled field by
 * field.
 */
package com.chat.android.status.model;

import java.io.Serializable;

/**
 * One viewer of an own status (nested in StatusModel's JSON).
 */
public class StatusHistoryModel implements Serializable {

    /**
     * Kept fixed so serialized copies stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String userId;
    /**
     * The viewing time is held as a long; nothing in this class fixes its unit.
     */
    private long viewedAt;
    private String name;
    private String profileUrl;

    public StatusHistoryModel() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getViewedAt() {
        return viewedAt;
    }

    public void setViewedAt(long viewedAt) {
        this.viewedAt = viewedAt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }
}
