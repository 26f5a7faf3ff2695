/*
 * Stand-in for com.google.android.gms.drive.Metadata (Google Drive Android API).
 * API given: getTitle() (the path under the Drive folder, i.e. the title given at createFile),
 * getDriveId().
 */
package com.google.android.gms.drive;

public class Metadata {

    private final DriveId driveId;

    Metadata(DriveId driveId) {
        this.driveId = driveId;
    }

    /**
     * Returns the whole relative path, whereas a real Drive title is the name alone.
     */
    public String getTitle() {
        return driveId.getResourceId();
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
