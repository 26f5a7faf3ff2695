/*
 * Stand-in for jp.shts.android.storiesprogressview.StoriesProgressView (library not served).
 * A horizontal LinearLayout with one ProgressBar segment per story. The running segment is timed
 * on the main Handler against SystemClock.uptimeMillis() (so under Robolectric's paused looper
 * it follows the test clock: ShadowLooper.idleFor(...)) and its bar fills in 20 ms steps.
 * API given: setStoriesCount(int) (each 2000 ms), setStoriesCountWithDurations(long[]),
 * setStoriesListener(StoriesListener { onNext(); onPrev(); onComplete(); }), startStories()
 * (runs segment 0), skip() (finishes the running segment now), reverse() (empties the running
 * segment and runs the previous one, calling onPrev; on the first segment it restarts it),
 * pause(), resume(), destroy() (stops everything, no more callbacks).
 * When a segment finishes, the next one starts and onNext() is called; after the last one,
 * onComplete() is called. skip/reverse start the new segment running even when paused.
 */
package jp.shts.android.storiesprogressview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoriesProgressView extends LinearLayout {

    public interface StoriesListener {
        void onNext();

        void onPrev();

        void onComplete();
    }

    private static final long DEFAULT_DURATION = 2000L;
    private static final long TICK = 20L;
    private static final int MAX = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ProgressBar> bars = new ArrayList<>();
    private long[] durations = new long[0];
    private StoriesListener listener;
    private int current = -1;
    private boolean running;
    private long segmentStart;
    private long pausedAt = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - segmentStart;
            long duration = durations[current];
            if (elapsed >= duration) {
                finishCurrent();
                return;
            }
            bars.get(current).setProgress((int) (MAX * elapsed / duration));
            handler.postDelayed(this, Math.min(TICK, duration - elapsed));
        }
    };

    public StoriesProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setStoriesListener(StoriesListener listener) {
        this.listener = listener;
    }

    public void setStoriesCount(int count) {
        long[] all = new long[count];
        Arrays.fill(all, DEFAULT_DURATION);
        setStoriesCountWithDurations(all);
    }

    public void setStoriesCountWithDurations(long[] storyDurations) {
        stop();
        current = -1;
        durations = storyDurations.clone();
        bars.clear();
        removeAllViews();
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        for (int i = 0; i < durations.length; i++) {
            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(MAX);
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            params.setMargins(gap, 0, gap, 0);
            addView(bar, params);
            bars.add(bar);
        }
    }

    public void startStories() {
        if (!bars.isEmpty()) {
            for (ProgressBar bar : bars) bar.setProgress(0);
            start(0);
        }
    }

    private void start(int index) {
        stop();
        current = index;
        running = true;
        segmentStart = SystemClock.uptimeMillis();
        bars.get(index).setProgress(0);
        handler.postDelayed(tick, Math.min(TICK, Math.max(0L, durations[index])));
    }

    private void stop() {
        handler.removeCallbacks(tick);
        running = false;
        pausedAt = -1;
    }

    private void finishCurrent() {
        stop();
        bars.get(current).setProgress(MAX);
        if (current + 1 < bars.size()) {
            start(current + 1);
            if (listener != null) listener.onNext();
        } else {
            current = bars.size();
            if (listener != null) listener.onComplete();
        }
    }

    public void skip() {
        if (running) {
            finishCurrent();
        }
    }

    public void reverse() {
        if (!running) return;
        bars.get(current).setProgress(0);
        if (current == 0) {
            start(0);
            return;
        }
        bars.get(current - 1).setProgress(0);
        start(current - 1);
        if (listener != null) listener.onPrev();
    }

    public void pause() {
        if (running && pausedAt < 0) {
            pausedAt = SystemClock.uptimeMillis();
            handler.removeCallbacks(tick);
        }
    }

    public void resume() {
        if (running && pausedAt >= 0) {
            segmentStart += SystemClock.uptimeMillis() - pausedAt;
            pausedAt = -1;
            handler.post(tick);
        }
    }

    public void destroy() {
        stop();
        listener = null;
    }
}
