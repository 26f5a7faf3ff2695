/*
 * Builds a list dialog from labelsList through an ArrayAdapter whose getView creates plain
 * TextView rows in code, with no layout file, so the resource id given to the adapter is 0 and is
 * never used. The setters fill fields that onCreateDialog reads, so they must be called before the
 * dialog is created.
 */
package com.chat.android.app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.chat.android.core.model.MultiTextDialogPojo;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing one row (icon + label) per MultiTextDialogPojo, in list order, and a negative
 * button. A row tap dismisses the dialog and reports the row index.
 */
public class CustomMultiTextItemsDialog extends DialogFragment {

    private String titleText, negativeButtonText;
    /**
     * Starts empty, so a dialog built without a list shows only the title and the button;
     * setLabelsList stores the caller's list reference in its place.
     */
    private List<MultiTextDialogPojo> labelsList = new ArrayList<>();
    private DialogItemClickListener listener;

    public interface DialogItemClickListener {
        void onDialogItemClick(int position);
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public void setLabelsList(List<MultiTextDialogPojo> labelsList) {
        this.labelsList = labelsList;
    }

    public void setDialogItemClickListener(DialogItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final float density = getResources().getDisplayMetrics().density;
        ArrayAdapter<MultiTextDialogPojo> adapter = new ArrayAdapter<MultiTextDialogPojo>(getActivity(), 0, labelsList) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // A recycled row is reused only when it is a TextView. Its padding, size, text and
                // icon are set again below because they still hold the previous item's values.
                TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                MultiTextDialogPojo item = getItem(position);
                // 16dp in pixels: for example, density 2.0 gives 32 px of padding on every side
                // and between the icon and the text.
                int pad = (int) (16 * density);
                row.setPadding(pad, pad, pad, pad);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                row.setCompoundDrawablePadding(pad);
                row.setText(item.getLabelText());
                // The icon goes on the left only, and an image resource of 0 leaves the row
                // without an icon.
                row.setCompoundDrawablesWithIntrinsicBounds(item.getImageResource(), 0, 0, 0);
                return row;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleText);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the adapter position, that is, the index into labelsList.
                if (listener != null) listener.onDialogItemClick(which);
            }
        });
        // A null click listener means the button only dismisses the dialog, and with no text set
        // the button reads Cancel.
        builder.setNegativeButton(negativeButtonText != null ? negativeButtonText : "Cancel", null);
        return builder.create();
    }
}
