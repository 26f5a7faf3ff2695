/*
 * Two modal alert dialogs shown over the given activity. One is a plain notice with a single
 * dismiss button. The other has a Settings button that opens the system's details page for this
 * app. Both return without showing anything when the activity is already finishing, so no dialog
 * is attached to a window that is going away.
 */
package com.chat.android.core.scimbohelperclass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Common alert dialogs.
 */
public class ScimboDialogUtils {

    public static void showCheckInternetDialog(Activity activity) {
        if (activity.isFinishing()) return;
        // The null listener only closes the dialog, and the caller is never told that it was
        // dismissed.
        new AlertDialog.Builder(activity)
                .setTitle("No connection")
                .setMessage("Please check your internet connection and try again.")
                .setPositiveButton("OK", null)
                .show();
    }

    /** For a permission denied with "don't ask again": explains and offers the app's settings. */
    public static void showPermissionDeniedDialog(final Activity activity) {
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle("Permission needed")
                .setMessage("The app needs this permission to go on. Please allow it in the app settings.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "package" URI with this app's own package name makes the settings
                        // screen open on this app's page. Nothing reports whether the user changed
                        // anything there, so the caller has to check the permission again after
                        // returning.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
