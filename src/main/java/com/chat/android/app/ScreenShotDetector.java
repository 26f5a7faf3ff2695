/*
 * Forwards screenshot events from the observer service to one static listener, which callers set
 * through setListener and which is skipped while null.
 */
package com.chat.android.app;

import com.luseen.screenshotobserver.ScreenshotObserverService;

public class ScreenShotDetector extends ScreenshotObserverService {

    public static void setListener(ScreenShotListener listener){
        ScreenShotDetector.screenShotListener = listener;
    }

    @Override
    protected void onScreenShotTaken(String path, String name) {
        if (screenShotListener != null)
            screenShotListener.screenShotTaken();

    }

    public interface ScreenShotListener {
        void screenShotTaken();
    }

    private static ScreenShotListener screenShotListener;
}
