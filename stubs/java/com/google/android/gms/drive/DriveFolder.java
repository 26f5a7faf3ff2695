/*
 * Stand-in for com.google.android.gms.drive.DriveFolder (Google Drive Android API): a folder in
 * the local Drive folder. API given: createFile(GoogleApiClient, MetadataChangeSet, DriveContents)
 * -> PendingResult<DriveFileResult>: moves the written contents to <folder>/<title> (a "/" in the
 * title makes sub-folders; an existing file of that title is replaced) and reports success.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveFolder extends DriveResource {

    public interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    DriveFolder(File root, File file) {
        super(root, file);
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        DriveFile created = null;
        Status status = Status.SUCCESS;
        try {
            if (client == null || !client.isConnected() || changeSet.getTitle() == null || contents == null) {
                throw new IOException("bad createFile request");
            }
            // A slash in the title makes sub-folders here, whereas in Drive a title is only a
            // name.
            File target = new File(file, changeSet.getTitle());
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot make " + parent);
            }
            // Drive keeps several files with one title and would add another, but here the earlier
            // file is replaced.
            if (target.exists()) {
                target.delete();
            }
            if (!contents.getFile().renameTo(target)) {
                copy(contents.getFile(), target);
                contents.discard();
            }
            created = new DriveFile(root, target);
        } catch (IOException e) {
            status = new Status(8, e.getMessage());
        }
        final DriveFile driveFile = created;
        final Status finalStatus = status;
        return new PendingResult<DriveFileResult>(new DriveFileResult() {
            @Override
            public DriveFile getDriveFile() {
                return driveFile;
            }

            @Override
            public Status getStatus() {
                return finalStatus;
            }
        });
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }
}
