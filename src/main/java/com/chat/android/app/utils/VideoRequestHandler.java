/*
 * Lets Picasso load video thumbnails through its normal request path: canHandleRequest claims URIs
 * with the video scheme, and load turns the path into a bitmap through
 * AppUtils.getThumbnailFromVideo.
 */
package com.chat.android.app.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Picasso handler for "video:<local path>" URIs: loads a thumbnail frame of the video file.
 */
public class VideoRequestHandler extends RequestHandler {

    public static final String SCHEME_VIDEO = "video";

    @Override
    public boolean canHandleRequest(Request data) {
        return data.uri != null && SCHEME_VIDEO.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // The raw text after "video:", because a path may hold characters that Uri parsing splits.
        String path = request.uri.toString().substring(SCHEME_VIDEO.length() + 1);
        // Example: video:/sdcard/a.mp4 gives the path /sdcard/a.mp4 once the scheme and colon are
        // cut off.
        Bitmap bitmap = AppUtils.getThumbnailFromVideo(path);
        if (bitmap == null) {
            // Throwing makes Picasso treat the request as failed, so the error image is shown.
            throw new IOException("No thumbnail for " + path);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
