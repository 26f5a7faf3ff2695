/*
 * Stand-in for com.google.android.gms.drive.DriveApi (Google Drive Android API).
 * API given: getRootFolder(GoogleApiClient) -> DriveFolder over Drive.getRootDir;
 * newDriveContents(GoogleApiClient) -> PendingResult<DriveContentsResult> whose DriveContents
 * buffer into a temp file in the cache dir. Results are ready at once (see PendingResult).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public class DriveApi {

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        File root = Drive.getRootDir(client.getContext());
        return root == null ? null : new DriveFolder(root, root);
    }

    /**
     * The real call completes later through Play services, but this result is ready at once, and
     * when the client is not connected the temp file is still made.
     */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        DriveContents contents = null;
        Status status;
        try {
            contents = new DriveContents(File.createTempFile("drive", ".tmp", client.getContext().getCacheDir()));
            status = client.isConnected() ? Status.SUCCESS : new Status(4, "not connected");
        } catch (IOException e) {
            status = new Status(8, e.getMessage());
        }
        final DriveContents finalContents = contents;
        final Status finalStatus = status;
        return new PendingResult<DriveContentsResult>(new DriveContentsResult() {
            @Override
            public DriveContents getDriveContents() {
                return finalContents;
            }

            @Override
            public Status getStatus() {
                return finalStatus;
            }
        });
    }
}
