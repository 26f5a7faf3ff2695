/*
 * Stand-in for com.google.android.exoplayer2.ui.SimpleExoPlayerView (ExoPlayer 2.x, before
 * PlayerView): a FrameLayout holding a SurfaceView that shows the player's video, centred and
 * scaled to fit with its aspect ratio kept. There are no on-screen playback controls.
 * API given: the (Context, AttributeSet) ctor; setPlayer(SimpleExoPlayer) (null detaches), getPlayer(),
 * setUseController(boolean) (ignored).
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class SimpleExoPlayerView extends FrameLayout implements SimpleExoPlayer.VideoListener {

    private final SurfaceView surfaceView;
    private SimpleExoPlayer player;
    private float videoAspect;

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setPlayer(SimpleExoPlayer newPlayer) {
        if (player == newPlayer) return;
        if (player != null) {
            player.removeVideoListener(this);
            player.setVideoSurfaceHolder(null);
        }
        player = newPlayer;
        videoAspect = 0;
        if (player != null) {
            player.addVideoListener(this);
            player.setVideoSurfaceHolder(surfaceView.getHolder());
        }
        requestLayout();
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * The flag is ignored in this stub, which never shows playback controls; in ExoPlayer's
     * SimpleExoPlayerView, true shows its playback control view and false hides it.
     */
    public void setUseController(boolean useController) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        videoAspect = height == 0 ? 0 : width * pixelWidthHeightRatio / height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (videoAspect <= 0 || width == 0 || height == 0) return;
        if ((float) width / height > videoAspect) {
            width = (int) (height * videoAspect);
        } else {
            height = (int) (width / videoAspect);
        }
        surfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
