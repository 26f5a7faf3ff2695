/*
 * Wraps one SimpleExoPlayer. loadPlayer must run first because it creates the player;
 * setMediaSource then prepares a source, and play, pausePlayer and resumePlayer toggle
 * playWhenReady. Until loadPlayer has run, those calls do nothing. Player events pass through
 * onStateChanged, which turns raw states into the listener's higher-level callbacks using three
 * flags kept on this object.
 */
package com.chat.android.app.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.io.File;

/**
 * One video player shown in a SimpleExoPlayerView, with its events passed to a
 * MyExoPlayerListener: every state change, onStartPlaying when playback first starts,
 * onVideoChanged when it starts or stops, onCompleted once at the end, onError on failure.
 */
public class MyExoPlayer {

    private static final String TAG = MyExoPlayer.class.getSimpleName();

    private SimpleExoPlayer player;
    private MyExoPlayerListener listener;
    /**
     * started and completed make onStartPlaying and onCompleted fire once per source. playing
     * holds the last reported playing state, so onVideoChanged fires only when it changes.
     */
    private boolean started, completed, playing;

    /**
     * Attaches a new player to the view, releasing the one the view held before. The view always
     * fits the video keeping its aspect ratio, so resizeMode is only logged.
     */
    public void loadPlayer(Context context, int resizeMode, SimpleExoPlayerView playerView, MyExoPlayerListener listener) {
        Log.d(TAG, "loadPlayer: resizeMode " + resizeMode);
        SimpleExoPlayer oldPlayer = playerView.getPlayer();
        if (oldPlayer != null) {
            playerView.setPlayer(null);
            oldPlayer.release();
        }
        this.listener = listener;
        player = ExoPlayerFactory.newSimpleInstance(context);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                onStateChanged(playWhenReady, playbackState);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.e(TAG, "onPlayerError: ", error);
                if (MyExoPlayer.this.listener != null) MyExoPlayer.this.listener.onError();
            }
        });
        playerView.setPlayer(player);
    }

    /**
     * Example: prepare and then play gives READY with playWhenReady true, so the listener gets
     * onPlayerStateChanged, then onStartPlaying, then onVideoChanged(true, true). A pause gives
     * onVideoChanged(false, false), and buffering while still set to play gives
     * onVideoChanged(false, true).
     */
    private void onStateChanged(boolean playWhenReady, int playbackState) {
        if (listener == null) return;
        listener.onPlayerStateChanged(playWhenReady, playbackState);
        boolean nowPlaying = playWhenReady && playbackState == Player.STATE_READY;
        if (nowPlaying && !started) {
            started = true;
            listener.onStartPlaying();
        }
        if (nowPlaying != playing) {
            playing = nowPlaying;
            listener.onVideoChanged(playing, playWhenReady);
        }
        // Reaching ENDED also makes nowPlaying false, so if playback was on, onVideoChanged(false,
        // ...) comes before onCompleted.
        if (playbackState == Player.STATE_ENDED && !completed) {
            completed = true;
            listener.onCompleted();
        }
    }

    public MediaSource getMediaSourceFromLocalFile(Context context, String path) {
        return new ExtractorMediaSource(Uri.fromFile(new File(path)));
    }

    public MediaSource getMediaSourceFromUrl(Context context, String url) {
        return new ExtractorMediaSource(Uri.parse(url), context.getPackageName());
    }

    public void setMediaSource(MediaSource mediaSource) {
        if (player == null) return;
        // These are reset so the new source gets its own onStartPlaying and onCompleted. playing
        // is not reset, so it carries the last state into the new source.
        started = false;
        completed = false;
        player.prepare(mediaSource);
    }

    public void play() {
        if (player != null) player.setPlayWhenReady(true);
    }

    public void pausePlayer() {
        if (player != null) player.setPlayWhenReady(false);
    }

    public void resumePlayer() {
        if (player != null) player.setPlayWhenReady(true);
    }
}
