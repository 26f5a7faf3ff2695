/*
 * Stand-in for com.google.android.gms.drive.DriveId (Google Drive Android API).
 * Here the id is the file's path relative to the Drive folder (e.g. "<userId>/Chat_db.zip").
 * API given: getResourceId(), toString() (both that path).
 */
package com.google.android.gms.drive;

public class DriveId {

    private final String resourceId;

    /**
     * Holds a relative path here, not a Drive resource id made by the server.
     */
    public DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    @Override
    public String toString() {
        return resourceId;
    }
}
