/*
 * Moves between the sign-in screens and home. Each method starts the next activity and then
 * finishes the calling one, so Back never returns to a finished sign-in step.
 */
package com.chat.android.core;

import android.app.Activity;
import android.content.Intent;

import com.chat.android.app.BackUpRestoreScreen;
import com.chat.android.app.HomeScreen;
import com.chat.android.app.ScimboProfileInfoScreen;
import com.chat.android.app.VerifyPhoneScreen;

/**
 * Navigation between the sign-in screens and home.
 */
public class ActivityLauncher {

    public static void launchVerifyPhoneScreen(Activity activity) {
        activity.startActivity(new Intent(activity, VerifyPhoneScreen.class));
        // Finishing the caller removes it from the back stack.
        activity.finish();
    }

    public static void launchProfileInfoScreen(Activity activity, String phoneNumber) {
        Intent intent = new Intent(activity, ScimboProfileInfoScreen.class);
        // The target screen gets the number under the extra key "phoneNumber".
        intent.putExtra("phoneNumber", phoneNumber);
        activity.startActivity(intent);
        activity.finish();
    }

    /** End of the sign-in flow: home becomes the only screen of the task. */
    public static void launchHomeScreen(Activity activity) {
        Intent intent = new Intent(activity, HomeScreen.class);
        // CLEAR_TASK needs NEW_TASK to take effect; together they remove every activity of the
        // task below home.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void launchBackUpRestoreScreen(Activity activity) {
        activity.startActivity(new Intent(activity, BackUpRestoreScreen.class));
        activity.finish();
    }
}
