/*
 * The constructor sets the view's tag, so it must run on the UI thread, and the task is started
 * afterwards. The view is held only weakly, so a task that outlives its screen does not keep the
 * view in memory.
 */
package com.chat.android.app.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Makes a video thumbnail off the UI thread and shows it, unless the view was rebound to another
 * path in the meantime (the view's tag holds the path it waits for).
 */
public class LoadVideoThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

    private final String path;
    private final WeakReference<ImageView> imageViewRef;

    public LoadVideoThumbnailTask(String path, ImageView imageView) {
        this.path = path;
        this.imageViewRef = new WeakReference<>(imageView);
        imageView.setTag(path);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        return AppUtils.getThumbnailFromVideo(path);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = imageViewRef.get();
        // A failed thumbnail (null) leaves whatever the view already shows.
        if (bitmap != null && imageView != null && path != null && path.equals(imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
