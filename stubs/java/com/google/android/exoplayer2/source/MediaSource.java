/*
 * Stand-in for com.google.android.exoplayer2.source.MediaSource (ExoPlayer 2.x): what to play.
 * API given: Uri getUri() and Map<String,String> getHeaders() (HTTP request headers, may be empty).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.util.Map;

public interface MediaSource {

    /**
     * ExoPlayer's MediaSource has no such getters.
     */
    Uri getUri();

    Map<String, String> getHeaders();
}
