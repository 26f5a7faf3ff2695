/*
 * Stand-in for com.google.android.exoplayer2.ExoPlaybackException (ExoPlayer 2.x).
 * API given: new ExoPlaybackException(String message, Throwable cause), getMessage(), getCause().
 */
package com.google.android.exoplayer2;

/**
 * Holds no error type, unlike ExoPlayer's.
 */
public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
