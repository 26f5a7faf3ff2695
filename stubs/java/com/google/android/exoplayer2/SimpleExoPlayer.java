/*
 * Stand-in for com.google.android.exoplayer2.SimpleExoPlayer (ExoPlayer 2.x): the player, with
 * android.media.MediaPlayer doing the decoding and rendering.
 * API given (besides Player/ExoPlayer): new SimpleExoPlayer(Context) (or
 * ExoPlayerFactory.newSimpleInstance(Context)); prepare(MediaSource) starts loading (state
 * BUFFERING, then READY, ENDED at the end; an error calls onPlayerError and goes back to IDLE);
 * setPlayWhenReady(true/false) plays/pauses; listeners hear onPlayerStateChanged on every change
 * of playWhenReady or state. setVideoSurfaceHolder(SurfaceHolder) picks the surface (done by
 * SimpleExoPlayerView.setPlayer), addVideoListener(VideoListener) reports the video size.
 * Callbacks come on the thread that called prepare (the main thread in the app).
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {

    private static final String TAG = "SimpleExoPlayer";

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private final Context context;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private boolean playWhenReady;
    private int state = STATE_IDLE;

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(null);
            }
        }
    };

    public SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        releaseMediaPlayer();
        final MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                if (p != mediaPlayer) return;
                if (playWhenReady) p.start();
                setState(STATE_READY);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (p == mediaPlayer) setState(STATE_ENDED);
            }
        });
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer p, int what, int extra) {
                if (p == mediaPlayer && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) setState(STATE_BUFFERING);
                if (p == mediaPlayer && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) setState(STATE_READY);
                return false;
            }
        });
        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer p, int width, int height) {
                // Rotation is always passed as 0 and pixel ratio as 1, because MediaPlayer reports
                // only width and height, whereas ExoPlayer passes the track's own values.
                for (VideoListener l : videoListeners) l.onVideoSizeChanged(width, height, 0, 1f);
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                if (p == mediaPlayer) fail(new ExoPlaybackException("MediaPlayer error " + what + "/" + extra, null));
                return true;
            }
        });
        try {
            mp.setDataSource(context, mediaSource.getUri(), mediaSource.getHeaders());
            if (surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
                mp.setDisplay(surfaceHolder);
            }
            setState(STATE_BUFFERING);
            mp.prepareAsync();
        } catch (Exception e) {
            // A source that cannot be opened reaches onPlayerError before prepare returns, on the
            // caller's stack, whereas ExoPlayer delivers errors later through its event handler.
            fail(new ExoPlaybackException("Cannot open " + mediaSource.getUri() + ": " + e.getMessage(), e));
        }
    }

    private void fail(ExoPlaybackException error) {
        Log.e(TAG, "playback error", error);
        releaseMediaPlayer();
        // The drop to IDLE is set directly, so listeners get no onPlayerStateChanged for it,
        // whereas ExoPlayer does report the IDLE state after an error.
        state = STATE_IDLE;
        for (EventListener l : listeners) l.onPlayerError(error);
    }

    private void setState(int newState) {
        if (newState != state) {
            state = newState;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        for (EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            MediaPlayer mp = mediaPlayer;
            mediaPlayer = null;
            mp.release();
        }
    }

    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        if (surfaceHolder != null) surfaceHolder.removeCallback(surfaceCallback);
        surfaceHolder = holder;
        if (holder != null) {
            holder.addCallback(surfaceCallback);
            if (mediaPlayer != null && holder.getSurface() != null && holder.getSurface().isValid()) {
                mediaPlayer.setDisplay(holder);
            }
        } else if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean play) {
        // Outside READY the MediaPlayer is not touched, so a pause during BUFFERING leaves it
        // playing once buffering ends, whereas ExoPlayer applies playWhenReady in every state.
        if (mediaPlayer != null && state == STATE_READY) {
            if (play) mediaPlayer.start();
            else if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        }
        if (play != playWhenReady) {
            playWhenReady = play;
            notifyStateChanged();
        }
    }

    @Override
    public void release() {
        listeners.clear();
        videoListeners.clear();
        setVideoSurfaceHolder(null);
        releaseMediaPlayer();
        state = STATE_IDLE;
    }
}
