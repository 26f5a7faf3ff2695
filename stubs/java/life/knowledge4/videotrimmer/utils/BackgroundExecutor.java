/*
 * Stand-in for life.knowledge4.videotrimmer.utils.BackgroundExecutor (K4LVideoTrimmer fork).
 * API given: static void execute(Task); abstract static class Task implements Runnable with
 * ctor (String id, long delayMs, String serial) and abstract void execute().
 * Tasks run after their delay on one background (daemon) thread per serial (null counts as ""),
 * so tasks of the same serial run one after the other, in order.
 */
package life.knowledge4.videotrimmer.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class BackgroundExecutor {

    private static final String TAG = "BackgroundExecutor";
    private static final Map<String, ScheduledExecutorService> EXECUTORS = new HashMap<>();

    private BackgroundExecutor() {
    }

    public static void execute(Task task) {
        // A null serial is mapped to "", so tasks without one share a single thread and run in
        // order, unlike the library, where tasks without a serial run in parallel on a shared
        // pool.
        final String serial = task.serial != null ? task.serial : "";
        ScheduledExecutorService executor;
        synchronized (EXECUTORS) {
            executor = EXECUTORS.get(serial);
            if (executor == null) {
                executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "BackgroundExecutor-" + serial);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
                EXECUTORS.put(serial, executor);
            }
        }
        executor.schedule(task, Math.max(0L, task.delay), TimeUnit.MILLISECONDS);
    }

    public abstract static class Task implements Runnable {

        final String id;
        final long delay;
        final String serial;

        public Task(String id, long delay, String serial) {
            this.id = id;
            this.delay = delay;
            this.serial = serial;
        }

        @Override
        public void run() {
            try {
                execute();
            } catch (Throwable t) {
                Log.e(TAG, "task " + id + " failed", t);
            }
        }

        public abstract void execute();
    }
}
