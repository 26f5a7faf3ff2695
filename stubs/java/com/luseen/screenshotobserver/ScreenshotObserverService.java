/*
 * Stand-in for com.luseen.screenshotobserver.ScreenshotObserverService (screenshot observer
 * library, not served). A started Service that watches the screenshots folder
 * (Pictures/Screenshots in the public external storage, see getScreenshotsDir()) with a
 * FileObserver and calls onScreenShotTaken(path, name) on the main thread once per new file
 * (created, written or moved in; hidden ".pending" files are skipped).
 * API given: protected abstract void onScreenShotTaken(String path, String name);
 * static File getScreenshotsDir().
 */
package com.luseen.screenshotobserver;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;

public abstract class ScreenshotObserverService extends Service {

    private static final String TAG = "ScreenshotObserver";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FileObserver fileObserver;
    private String lastName;

    public static File getScreenshotsDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final File dir = getScreenshotsDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot make " + dir);
        }
        fileObserver = new FileObserver(dir.getAbsolutePath(), FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
            @Override
            public void onEvent(int event, final String name) {
                if (name == null || name.startsWith(".")) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (name.equals(lastName)) return;
                        lastName = name;
                        onScreenShotTaken(new File(dir, name).getAbsolutePath(), name);
                    }
                });
            }
        };
        fileObserver.startWatching();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (fileObserver != null) {
            fileObserver.stopWatching();
        }
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onScreenShotTaken(String path, String name);
}
