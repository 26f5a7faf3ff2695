/*
 * Stand-in for com.google.android.exoplayer2.Player (ExoPlayer 2.x, not served in this version).
 * API given: STATE_IDLE=1, STATE_BUFFERING=2, STATE_READY=3, STATE_ENDED=4;
 * Player.EventListener { onPlayerStateChanged(boolean playWhenReady, int playbackState);
 * onPlayerError(ExoPlaybackException error); }; addListener, setPlayWhenReady, release.
 */
package com.google.android.exoplayer2;

public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    void release();
}
