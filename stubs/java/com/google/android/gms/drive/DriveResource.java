/*
 * Stand-in for com.google.android.gms.drive.DriveResource (Google Drive Android API): a file or
 * folder under the local Drive folder. API given: getDriveId(),
 * getMetadata(GoogleApiClient) -> PendingResult<MetadataResult> (ready at once; fails when the
 * file is gone).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveResource {

    public interface MetadataResult extends Result {
        Metadata getMetadata();
    }

    final File root;
    final File file;

    DriveResource(File root, File file) {
        this.root = root;
        this.file = file;
    }

    public DriveId getDriveId() {
        String path = file.getAbsolutePath().substring(root.getAbsolutePath().length());
        return new DriveId(path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * The real call completes later through Play services; here the file's existence is checked at
     * once, and a missing file gives a failing status with null metadata.
     */
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        final boolean exists = file.exists();
        final Metadata metadata = exists ? new Metadata(getDriveId()) : null;
        return new PendingResult<MetadataResult>(new MetadataResult() {
            @Override
            public Metadata getMetadata() {
                return metadata;
            }

            @Override
            public Status getStatus() {
                return exists ? Status.SUCCESS : new Status(1502, "resource not found");
            }
        });
    }
}
