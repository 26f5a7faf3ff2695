/*
 * Maps a few app-level permission names to Android manifest permission strings. Given a list of
 * them, it either reports that all are granted or starts one system request for only the ungranted
 * ones. A false return means the answer will come later in the activity's permission result
 * callback under the given request code. It does not mean the permission was denied.
 */
package com.chat.android.core.scimbohelperclass;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a set of runtime permissions and asks for the missing ones.
 */
public class ScimboPermissionValidator {

    /**
     * Each constant carries the manifest string it stands for, and that string is what gets
     * checked and requested.
     */
    public enum Constants {
        PERMISSION_CAMERA(Manifest.permission.CAMERA),
        PERMISSION_READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
        Record_setting(Manifest.permission.RECORD_AUDIO),
        PERMISSION_WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        private final String permission;

        Constants(String permission) {
            this.permission = permission;
        }

        public String getPermission() {
            return permission;
        }
    }

    /** True when all are granted; otherwise requests the missing ones (result in onRequestPermissionsResult) and returns false. */
    public static boolean checkPermission(Activity activity, ArrayList<Constants> permissions, int requestCode) {
        // Only ungranted strings are collected. For example, with the camera granted and storage
        // not, only the storage string is requested. Duplicates in the input list are not merged.
        List<String> missing = new ArrayList<>();
        for (Constants constant : permissions) {
            if (ContextCompat.checkSelfPermission(activity, constant.getPermission()) != PackageManager.PERMISSION_GRANTED) {
                missing.add(constant.getPermission());
            }
        }
        // An empty input list also lands here and returns true without any prompt.
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }
}
