/*
 * Finds the activity the app declares for the launcher, starts it in Robolectric, and prints the
 * visible text of its screen as an indented outline. The recursive print walks the window's decor
 * view depth first and indents two spaces per level.
 */
package com.chat.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from its launcher activity in Robolectric and prints what the screen shows: mvn test -Dtest=LaunchApp */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Only the first match is used; if no launcher activity is declared, get(0) throws
        // IndexOutOfBoundsException and the test fails here.
        ResolveInfo info = pm.queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // decor view holds the laid-out screen before it is printed.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        System.out.println("Screen: " + launcher.getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View v, String indent) {
        // The return comes before the child loop, so a hidden or gone view is skipped together
        // with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Text wins over hint; an empty field with a hint prints as "field: [hint]", and a
            // view with neither prints nothing.
            String text = t.getText().length() > 0 ? t.getText().toString() : (t.getHint() != null ? "[" + t.getHint() + "]" : "");
            if (!text.isEmpty()) System.out.println(indent + (v instanceof EditText ? "field: " : "") + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
