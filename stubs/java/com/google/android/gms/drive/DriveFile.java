/*
 * Stand-in for com.google.android.gms.drive.DriveFile (Google Drive Android API): a file in the
 * local Drive folder. API given: what DriveResource gives.
 */
package com.google.android.gms.drive;

import java.io.File;

/**
 * Has no open(), unlike the real DriveFile, which opens its contents.
 */
public class DriveFile extends DriveResource {

    DriveFile(File root, File file) {
        super(root, file);
    }
}
