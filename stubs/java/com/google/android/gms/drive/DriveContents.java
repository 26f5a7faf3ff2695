/*
 * Stand-in for com.google.android.gms.drive.DriveContents (Google Drive Android API).
 * API given: getOutputStream() (writes into a temp file until DriveFolder.createFile moves it into
 * the Drive folder), discard().
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DriveContents {

    private final File file;

    DriveContents(File file) {
        this.file = file;
    }

    File getFile() {
        return file;
    }

    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public void discard() {
        file.delete();
    }
}
