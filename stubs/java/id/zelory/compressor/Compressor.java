/*
 * Stand-in for id.zelory.compressor.Compressor, 1.x API (the served 2.x has another API).
 * API given: static Compressor getDefault(Context); Bitmap compressToBitmap(File) (no checked
 * exception): decodes the image with inSampleSize so it fits 612x816 (rotated per its EXIF
 * orientation), scales it to fit, re-encodes it as JPEG quality 80 and returns the decoded result;
 * null when the file cannot be decoded.
 */
package id.zelory.compressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class Compressor {

    private static final String TAG = "Compressor";
    private static final int MAX_WIDTH = 612;
    private static final int MAX_HEIGHT = 816;
    private static final int QUALITY = 80;
    private static Compressor instance;

    private Compressor() {
    }

    /**
     * The context is unused here, whereas the real 1.x Compressor keeps it to find its cache
     * folder.
     */
    public static synchronized Compressor getDefault(Context context) {
        if (instance == null) {
            instance = new Compressor();
        }
        return instance;
    }

    public Bitmap compressToBitmap(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int sample = 1;
            while (options.outWidth / (sample * 2) >= MAX_WIDTH && options.outHeight / (sample * 2) >= MAX_HEIGHT) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (decoded == null) {
                return null;
            }
            float scale = Math.min(1f, Math.min((float) MAX_WIDTH / decoded.getWidth(), (float) MAX_HEIGHT / decoded.getHeight()));
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postRotate(rotationOf(file));
            Bitmap scaled = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            byte[] jpeg = out.toByteArray();
            Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            return result != null ? result : scaled;
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "compressToBitmap: " + file, e);
            return null;
        }
    }

    private static int rotationOf(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
