/*
 * Base activity with one lazily created progress dialog per activity and soft keyboard helpers.
 * The dialog methods may be called from any thread: each posts its work to the UI thread, and
 * because posted work runs in order, an initProgress posted before a show has already run when the
 * show runs. onDestroy dismisses a showing dialog so it does not outlive the activity's window.
 */
package com.chat.android.core;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base activity of the app's screens: one reusable progress dialog and keyboard helpers.
 * It registers nothing on EventBus; subclasses do that themselves.
 */
public class CoreActivity extends AppCompatActivity {

    /**
     * Created on the UI thread by initProgress and reused for every later message; never set back
     * to null.
     */
    private ProgressDialog progressDialog;

    /** Creates the single progress dialog, or updates it when it already exists. */
    public void initProgress(final String message, final boolean cancelable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(CoreActivity.this);
                }
                progressDialog.setMessage(message);
                progressDialog.setCancelable(cancelable);
                progressDialog.setCanceledOnTouchOutside(false);
            }
        });
    }

    /** Shows the progress dialog; without a prior initProgress a default "Loading..." one is made. */
    public void showProgressDialog() {
        if (progressDialog == null) {
            // From a worker thread this only posts the creation, and the show posted next runs
            // after it; on the UI thread it runs at once, so progressDialog is set either way.
            initProgress("Loading...", true);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Showing a dialog while the activity finishes would attach it to a window that is
                // going away, so a finishing activity shows nothing.
                if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
                    progressDialog.show();
                }
            }
        });
    }

    /** Dismisses the progress dialog if it shows; safe from any thread and when none was made. */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException ignored) {
                        // the window is already gone
                    }
                }
            }
        });
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // With nothing focused the decor view's window token still closes the keyboard.
        if (view == null && getWindow() != null) {
            view = getWindow().getDecorView();
        }
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // Without a focused view there is nothing to type into, so nothing is shown.
        if (imm != null && view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** True when audio may be recorded (and, before Android 10, written to shared storage). */
    public boolean checkAudioRecordPermission() {
        boolean audio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // From Android 10 (Q) storage is counted as granted, so only the audio permission decides.
        boolean storage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return audio && storage;
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog's window is gone before the activity's.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
