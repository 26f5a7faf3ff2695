/*
 * Stand-in for life.knowledge4.videotrimmer.K4LVideoTrimmerNew (the app's modified, unpublished
 * K4LVideoTrimmer fork). A FrameLayout with a VideoView, an optional info line (file size and
 * length), and a row with a play/pause button, a two-thumb range bar and the selected times.
 * The selection is at most MAX_DURATION_MS (30 s) long.
 * API given: ctor (Context, AttributeSet); setVideoURI(Uri);
 * setOnTrimVideoListener(OnTrimVideoListener): getCurrentPosition(startMs, endMs) is called with
 * the selected range each time the user lets go of a thumb, and once (posted after
 * onVideoPrepared) with [0, 30 s] for a longer video when no range was restored by then;
 * setOnK4LVideoListener(OnK4LVideoListener): onVideoPrepared(durationMs) when the VideoView is
 * prepared; setVideoInformationVisibility(boolean); setStartPosition(int ms),
 * setEndPosition(int ms) then setRangeSeekBar() apply a saved range; setTimeFrames() refreshes the
 * time texts. Playing stops at the range end.
 */
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.Locale;

import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;
import life.knowledge4.videotrimmer.utils.FileUtils;

public class K4LVideoTrimmerNew extends FrameLayout {

    public static final int MAX_DURATION_MS = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoView videoView;
    private final TextView infoText;
    private final TextView timeText;
    private final ImageView playButton;
    private final RangeBar rangeBar;
    private OnTrimVideoListener trimListener;
    private OnK4LVideoListener videoListener;
    private Uri uri;
    private int duration;
    private int start;
    private int end;
    private boolean rangeApplied;

    private final Runnable stopAtEnd = new Runnable() {
        @Override
        public void run() {
            if (!videoView.isPlaying()) {
                playButton.setImageResource(android.R.drawable.ic_media_play);
            } else if (videoView.getCurrentPosition() >= end) {
                videoView.pause();
                videoView.seekTo(start);
                playButton.setImageResource(android.R.drawable.ic_media_play);
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };

    public K4LVideoTrimmerNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        FrameLayout videoHolder = new FrameLayout(context);
        videoView = new VideoView(context);
        videoHolder.addView(videoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        column.addView(videoHolder, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        infoText = new TextView(context);
        infoText.setTextColor(0xFFFFFFFF);
        infoText.setPadding(dp(8), dp(4), dp(8), 0);
        infoText.setVisibility(GONE);
        column.addView(infoText);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        playButton = new ImageView(context);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        row.addView(playButton, new LinearLayout.LayoutParams(dp(40), dp(40)));
        rangeBar = new RangeBar(context);
        row.addView(rangeBar, new LinearLayout.LayoutParams(0, dp(40), 1f));
        timeText = new TextView(context);
        timeText.setTextColor(0xFFFFFFFF);
        timeText.setPadding(dp(8), 0, dp(8), 0);
        row.addView(timeText);
        column.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onVideoPrepared(mp.getDuration());
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setImageResource(android.R.drawable.ic_media_play);
            }
        });
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setVideoURI(Uri videoUri) {
        uri = videoUri;
        duration = 0;
        start = 0;
        end = 0;
        rangeApplied = false;
        videoView.setVideoURI(videoUri);
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        trimListener = listener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener listener) {
        videoListener = listener;
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoText.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setStartPosition(int startMs) {
        start = startMs;
    }

    public void setEndPosition(int endMs) {
        end = endMs;
    }

    public void setRangeSeekBar() {
        rangeApplied = true;
        clampRange(false);
        rangeBar.invalidate();
        videoView.seekTo(start);
    }

    public void setTimeFrames() {
        timeText.setText(format(start) + " - " + format(end));
    }

    private void onVideoPrepared(int totalDuration) {
        duration = Math.max(0, totalDuration);
        if (!rangeApplied) {
            start = 0;
            end = Math.min(duration, MAX_DURATION_MS);
        }
        clampRange(false);
        rangeBar.invalidate();
        setTimeFrames();
        videoView.seekTo(start);
        String path = uri != null ? FileUtils.getPath(getContext(), uri) : null;
        long size = path != null ? new File(path).length() : 0;
        infoText.setText(String.format(Locale.US, "%.1f MB, %s", size / (1024f * 1024f), format(duration)));
        if (videoListener != null) {
            videoListener.onVideoPrepared(duration);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!rangeApplied && duration > MAX_DURATION_MS && trimListener != null) {
                    trimListener.getCurrentPosition(start, end);
                }
            }
        });
    }

    /** Keeps 0 <= start <= end <= duration and end - start <= MAX_DURATION_MS. */
    private void clampRange(boolean movedEnd) {
        if (duration <= 0) return;
        start = Math.max(0, Math.min(start, duration));
        end = end <= 0 ? duration : Math.max(start, Math.min(end, duration));
        if (end - start > MAX_DURATION_MS) {
            if (movedEnd) start = end - MAX_DURATION_MS;
            else end = start + MAX_DURATION_MS;
        }
    }

    private void onRangeChanged() {
        rangeApplied = true;
        if (videoView.isPlaying()) {
            videoView.pause();
            playButton.setImageResource(android.R.drawable.ic_media_play);
        }
        videoView.seekTo(start);
        setTimeFrames();
        if (trimListener != null) {
            trimListener.getCurrentPosition(start, end);
        }
    }

    private void togglePlay() {
        if (videoView.isPlaying()) {
            videoView.pause();
            playButton.setImageResource(android.R.drawable.ic_media_play);
            return;
        }
        int position = videoView.getCurrentPosition();
        if (position < start || position >= end) {
            videoView.seekTo(start);
        }
        videoView.start();
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        handler.removeCallbacks(stopAtEnd);
        handler.postDelayed(stopAtEnd, 100);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        videoView.stopPlayback();
        super.onDetachedFromWindow();
    }

    private static String format(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Two-thumb bar over [0, duration]; dragging a thumb moves start or end. */
    private class RangeBar extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean draggingEnd;

        RangeBar(Context context) {
            super(context);
        }

        private float xOf(int ms) {
            float pad = dp(10);
            return pad + (getWidth() - 2 * pad) * (duration > 0 ? (float) ms / duration : 0f);
        }

        private int msOf(float x) {
            float pad = dp(10);
            float fraction = (x - pad) / Math.max(1f, getWidth() - 2 * pad);
            return (int) (Math.max(0f, Math.min(1f, fraction)) * duration);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float y = getHeight() / 2f;
            paint.setStrokeWidth(dp(4));
            paint.setColor(0x88FFFFFF);
            canvas.drawLine(xOf(0), y, xOf(duration), y, paint);
            paint.setColor(0xFF03A9F4);
            canvas.drawLine(xOf(start), y, xOf(end), y, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(xOf(start), y, dp(8), paint);
            canvas.drawCircle(xOf(end), y, dp(8), paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (duration <= 0) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    draggingEnd = Math.abs(event.getX() - xOf(end)) < Math.abs(event.getX() - xOf(start));
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (draggingEnd) end = Math.max(start, msOf(event.getX()));
                    else start = Math.min(end, msOf(event.getX()));
                    clampRange(draggingEnd);
                    invalidate();
                    setTimeFrames();
                    return true;
                case MotionEvent.ACTION_UP:
                    onRangeChanged();
                    return true;
                default:
                    return true;
            }
        }
    }
}
