package com.chat.android.app;

import static org.junit.Assert.assertEquals;

import com.chat.android.TestSupport;
import com.luseen.screenshotobserver.ScreenshotObserverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/** J31: a screenshot saved while the detector runs reaches its listener, once per file. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotDetectorTest {

    private static void write(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
    }

    @Test
    public void screenshotFileReachesTheListener() throws Exception {
        final AtomicInteger taken = new AtomicInteger();
        ScreenShotDetector.setListener(new ScreenShotDetector.ScreenShotListener() {
            @Override
            public void screenShotTaken() {
                taken.incrementAndGet();
            }
        });
        ServiceController<ScreenShotDetector> detector = Robolectric.buildService(ScreenShotDetector.class).create().startCommand(0, 1);
        try {
            File dir = ScreenshotObserverService.getScreenshotsDir();
            String name = "Screenshot_" + TestSupport.newNumber();
            write(new File(dir, name + "-1.png"));
            TestSupport.await("screenshot seen", 20, () -> taken.get() > 0);
            // a hidden pending file is no screenshot; each file counts once (created and written)
            write(new File(dir, ".pending-" + name + ".png"));
            write(new File(dir, name + "-2.png"));
            TestSupport.await("second screenshot seen", 20, () -> taken.get() > 1);
            assertEquals(2, taken.get());
        } finally {
            detector.destroy();
            ScreenShotDetector.setListener(null);
        }
    }
}
