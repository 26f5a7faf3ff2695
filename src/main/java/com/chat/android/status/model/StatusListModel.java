/*
 * Plain bean for one row of a viewer list: an id, a name, a picture URL and a time, filled through
 * setters after the no-arg constructor.
 */
package com.chat.android.status.model;

/**
 * One row of the seen-by sheet.
 */
public class StatusListModel {

    private String id;
    private String name;
    private String profileUrl;
    /**
     * The capitalisation is part of getUpdatedTIme and setUpdatedTIme, so renaming the field means
     * renaming both accessors.
     */
    private long updatedTIme;

    public StatusListModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public long getUpdatedTIme() {
        return updatedTIme;
    }

    public void setUpdatedTIme(long updatedTIme) {
        this.updatedTIme = updatedTIme;
    }
}
