/*
 * Stand-in for com.google.android.gms.drive.Drive (Google Drive Android API, deprecated, not served).
 * A local folder plays the Drive: Drive.getRootDir(Context) =
 * context.getExternalFilesDir("drive"), or getFilesDir()/drive when there is no external storage.
 * API given: Drive.API, Drive.SCOPE_FILE, Drive.SCOPE_APPFOLDER, Drive.DriveApi, getRootDir(Context).
 */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {

    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }

    /** The folder that plays the Drive root (made if missing), or null when it cannot be made. */
    public static File getRootDir(Context context) {
        // Not in the real Drive class: files here live in a local app folder and are never sent to
        // the Drive service.
        File dir = context.getExternalFilesDir("drive");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "drive");
        }
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }
}
