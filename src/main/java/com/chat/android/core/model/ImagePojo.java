/*
 * Holds a picked image's raw bytes and its extension; the setter stores the array reference it is
 * given, and the extension has no getter.
 */
package com.chat.android.core.model;

/**
 * A picked image's bytes (null = not chosen yet) and its file extension.
 */
public class ImagePojo {

    private byte[] imagebytearray;
    private String extension;

    public byte[] getImagebytearray() {
        return imagebytearray;
    }

    public void setImagebytearray(byte[] imagebytearray) {
        this.imagebytearray = imagebytearray;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
