/*
 * Pairs an icon resource id with its label for one option of a chooser dialog; imageResource is 0
 * and labelText is null until they are set.
 */
package com.chat.android.core.model;

/**
 * One option of the multi-item chooser dialog: an icon and its label.
 */
public class MultiTextDialogPojo {

    private int imageResource;
    private String labelText;

    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public String getLabelText() {
        return labelText;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }
}
