/*
 * Returns a bitmap turned upright according to the EXIF orientation tag of the image file it was
 * decoded from.
 */
package com.chat.android.core.scimbohelperclass;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Image helpers.
 */
public class ScimboImageUtils {

    /** Rotates the bitmap as the EXIF orientation of the file says; returns src when no rotation is needed. */
    public static Bitmap getAlignedBitmap(Bitmap src, String filePath) throws IOException {
        // The file is opened again only to read its tag. A missing tag reads as normal, so it
        // reaches the default branch and src comes back unchanged. Flipped or transposed
        // orientations also take the default branch.
        int orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return src;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Builds a new bitmap and does not recycle src. For 90 or 270 degrees the width and height
        // swap, for example 4000x3000 becomes 3000x4000. The filter flag smooths the rotated
        // pixels.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }
}
