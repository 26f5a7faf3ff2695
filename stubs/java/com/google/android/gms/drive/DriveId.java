/*
 * Stand-in for com.google.android.gms.drive.DriveId (Google Drive Android API).
 * Here the id is the file's path relative to the Drive folder (e.g. "<userId>/Chat_db.zip").
 * API given: getResourceId(), encodeToString() (both that path), toString(), equals/hashCode.
 */
package com.google.android.gms.drive;

public class DriveId {

    private final String resourceId;

    public DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String encodeToString() {
        return resourceId;
    }

    @Override
    public String toString() {
        return resourceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && resourceId.equals(((DriveId) o).resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode();
    }
}
