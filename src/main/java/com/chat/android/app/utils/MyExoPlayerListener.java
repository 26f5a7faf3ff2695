/*
 * Each state change calls onPlayerStateChanged first, then any of onStartPlaying, onVideoChanged
 * and onCompleted.
 */
package com.chat.android.app.utils;

/**
 * Player events reported by MyExoPlayer.
 */
public interface MyExoPlayerListener {

    void onError();

    void onCompleted();

    void onStartPlaying();

    void onVideoChanged(boolean playing, boolean playWhenReady);

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);
}
