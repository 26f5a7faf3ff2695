/*
 * Shows a standard two-button AlertDialog and maps its three ways of closing onto the two
 * DialogListener callbacks, so callers handle only confirm or reject. Nothing is stored between
 * calls, and each showDialog call builds and shows a new dialog.
 */
package com.chat.android.app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Two-button confirmation dialog. The positive button hands the caller's data object back; the
 * negative button, back key and outside tap all report onNegativeBtnClick.
 */
public class CommonAlertDialog {

    public interface DialogListener {
        void onPositiveBtnClick(Object data);

        void onNegativeBtnClick();
    }

    /**
     * The listener is called without a null check, so it must be non-null. data is passed back
     * untouched, so one listener can tell several dialogs apart.
     */
    public static void showDialog(Context context, final DialogListener listener, String title, String message,
                                  String positiveText, String negativeText, final Object data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onPositiveBtnClick(data);
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onNegativeBtnClick();
            }
        });
        // A button click dismisses rather than cancels the dialog, so onNegativeBtnClick fires
        // once per close.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onNegativeBtnClick();
            }
        });
        builder.show();
    }
}
