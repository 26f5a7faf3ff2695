/*
 * Stand-in for com.google.android.exoplayer2.source.ExtractorMediaSource (ExoPlayer 2.x): a
 * progressive media file, local or over http(s).
 * API given: new ExtractorMediaSource(Uri) (e.g. Uri.fromFile(file) or Uri.parse(httpUrl)),
 * new ExtractorMediaSource(Uri, String userAgent) (sends a User-Agent header).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class ExtractorMediaSource implements MediaSource {

    private final Uri uri;
    private final Map<String, String> headers = new HashMap<>();

    public ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    /**
     * ExoPlayer's class lacks this constructor; there a data source factory supplies the user
     * agent.
     */
    public ExtractorMediaSource(Uri uri, String userAgent) {
        this(uri);
        if (userAgent != null) {
            headers.put("User-Agent", userAgent);
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }
}
