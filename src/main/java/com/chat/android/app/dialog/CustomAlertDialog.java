/*
 * Callers set text and a listener through the setters and then show the fragment, and
 * onCreateDialog reads those fields to build the AlertDialog. The setters must therefore run
 * before the dialog is created, because later changes do not reach a built dialog.
 */
package com.chat.android.app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

/**
 * Message dialog with a positive and an optional negative button. Either button dismisses it and
 * then tells the close listener. Title and negative button are shown only when set.
 */
public class CustomAlertDialog extends DialogFragment {

    /**
     * All are null until set; message and positiveButtonText go to the builder even when null.
     */
    private String title, message, positiveButtonText, negativeButtonText;
    private OnCustomDialogCloseListener listener;

    public interface OnCustomDialogCloseListener {
        void onPositiveButtonClick();

        void onNegativeButtonClick();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public void setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public void setCustomDialogCloseListener(OnCustomDialogCloseListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An empty or null title leaves the dialog without a title area.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null listener is allowed, and the button then only closes the dialog.
                if (listener != null) listener.onPositiveButtonClick();
            }
        });
        // With no negative text only the positive button exists. The back key or an outside tap
        // closes the dialog without calling either listener method.
        if (!TextUtils.isEmpty(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) listener.onNegativeButtonClick();
                }
            });
        }
        return builder.create();
    }
}
