/*
 * Checks that the ScreenShotDetector service, once created and started, notices a new PNG file in
 * the screenshots directory and calls the static listener. The listener is shared static state, so
 * it is set before the service starts and cleared in the finally block after the service is
 * destroyed.
 */
package com.chat.android.app;

import com.chat.android.TestSupport;
import com.luseen.screenshotobserver.ScreenshotObserverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** A screenshot saved while the detector runs reaches its listener. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotDetectorTest {

    @Test
    public void screenshotFileReachesTheListener() throws Exception {
        // An AtomicInteger because the callback may run on a thread other than the one polling in
        // await.
        final AtomicInteger taken = new AtomicInteger();
        ScreenShotDetector.setListener(new ScreenShotDetector.ScreenShotListener() {
            @Override
            public void screenShotTaken() {
                taken.incrementAndGet();
            }
        });
        ServiceController<ScreenShotDetector> detector = Robolectric.buildService(ScreenShotDetector.class).create().startCommand(0, 1);
        try {
            // A fresh number in the name gives each run its own file, so a file left over from an
            // earlier run cannot satisfy the wait.
            File shot = new File(ScreenshotObserverService.getScreenshotsDir(), "Screenshot_" + TestSupport.newNumber() + ".png");
            // Only a few header bytes are written, because the test needs the file to appear and
            // does not check its content.
            Files.write(shot.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            TestSupport.await("screenshot seen", 20, () -> taken.get() > 0);
        } finally {
            detector.destroy();
            ScreenShotDetector.setListener(null);
        }
    }
}
