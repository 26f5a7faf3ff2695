/*
 * Exercises status creation through StatusAddActivity's gallery strip and grid,
 * StatusCaptionActivity and the crop library's screen, using pictures and a clip written to DCIM
 * and listed through StatusTestSupport.gallery. Picks are kept in the StatusData singleton, which
 * ties the strip, the grid and the caption screen together, so gallery() resets it before building
 * the screen. The small helpers turn taps, swipes and drags into raw MotionEvents and idle the
 * main looper after each one so the views settle before the next assertion. The end-to-end test
 * waits on StatusDB for storage and upload and compares each local file byte for byte with the
 * server's copy. Counting Picasso dispatcher threads checks that image loaders are shared and shut
 * down.
 */
package com.chat.android.status;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.chat.android.R;
import com.chat.android.TestSupport;
import com.chat.android.app.HomeScreen;
import com.chat.android.app.utils.WhatsappStatusCircle;
import com.chat.android.core.CoreController;
import com.chat.android.core.message.MessageFactory;
import com.chat.android.core.socket.MessageService;
import com.chat.android.status.controller.StatusData;
import com.chat.android.status.model.*;
import com.chat.android.status.view.activity.*;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusAddTest {
    /**
     * The public DCIM folder, where the test writes its media as a camera would.
     */
    private final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

    /** Strip + grid picks and a camera shot -> captions, swipe, delete, trim -> send -> uploaded one by one -> my row. */
    @Test
    public void pickCaptionTrimSendAndUpload() throws Exception {
        String me = StatusTestSupport.signIn();
        File clip = StatusTestSupport.mp4(new File(dcim, "clip.mp4"));
        // The items are listed newest first, so position 0 is the clip, 1 is new.jpg and 2 is
        // old.jpg.
        StatusTestSupport.gallery(clip, true, 300, StatusTestSupport.jpeg(new File(dcim, "new.jpg"), 64), false, 200,
                StatusTestSupport.jpeg(new File(dcim, "old.jpg"), 64), false, 100);  // newest first
        StatusTestSupport.Events events = new StatusTestSupport.Events();
        // HomeScreen is built before the service, so its status tab exists when it is restarted
        // later to run the uploads.
        ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
        ServiceController<MessageService> service = StatusTestSupport.startService(events);
        try {
            home.pause().stop();
            StatusAddActivity add = Robolectric.buildActivity(StatusAddActivity.class).setup().get();
            RecyclerView strip = add.findViewById(R.id.rv_gallery_strip), grid = add.findViewById(R.id.rv_gallery_grid);
            tap(item(strip, 0));
            tap(item(strip, 1));
            touch(item(strip, 1), 0, 60, 0, 5);  // swipe up: the grid, with the same picks
            // new.jpg, picked in the strip, is still ticked at position 1 of the grid.
            assertEquals(View.VISIBLE, tick(grid, 1));
            // old.jpg at position 2 is added from the grid, making three picks.
            tap(item(grid, 2));
            assertEquals("3", text(add, R.id.tv_selected_count));

            add.findViewById(R.id.iv_camera).performClick();  // the camera app writes its shot to EXTRA_OUTPUT
            IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
            // EXTRA_OUTPUT is a file Uri; writing a JPEG there before returning RESULT_OK does
            // what the camera app would.
            StatusTestSupport.jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 400);  // 2 upload chunks
            shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null);

            // Returning from the camera opens the caption screen for a result with all four items.
            IntentForResult next = shadowOf(add).getNextStartedActivityForResult();
            StatusCaptionActivity caption = Robolectric.buildActivity(StatusCaptionActivity.class, next.intent).setup().get();
            View screen = caption.getWindow().getDecorView();
            // The clip shows in the trimmer: the player reports its 4 s, the user drags the start to 1 s.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(clip.getPath());
            player.prepare();
            shadowOf((VideoView) find(screen, "VideoView")).getOnPreparedListener().onPrepared(player);
            // Gives the trimmer 100 ms of main-looper time to lay out its range bar after
            // onPrepared.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            View range = find(screen, "RangeBar");
            // The drag starts after a 10 dp inset and ends a quarter of the usable width in, plus
            // one pixel; a quarter of 4000 ms is the 1 s start. For example, a 420 px bar at
            // density 1 has pad 10 and usable width 400, so the finger moves from 10 to 111.
            float pad = 10 * range.getResources().getDisplayMetrics().density;
            touch(range, pad, 10, pad + (range.getWidth() - 2 * pad) / 4 + 1, 10);
            type(caption, "my clip");
            // Swiping the trimmer moves to the next item, new.jpg.
            swipe(find(screen, "K4LVideoTrimmerNew"));
            type(caption, "new picture");
            // A second swipe reaches old.jpg, which is then deleted.
            swipe(caption.findViewById(R.id.selectimage));
            caption.findViewById(R.id.delete).performClick();  // old.jpg goes; the preview returns to the clip
            assertEquals("my clip", text(caption, R.id.ed_caption));
            caption.findViewById(R.id.iv_send_btn).performClick();

            StatusDB db = CoreController.getStatusDB(caption);
            // Four items reached the caption screen and one was deleted, leaving three; the clip
            // is stored last because it is stored only after its cut.
            TestSupport.await("3 statuses stored (the clip after its cut)", 20, () -> db.getMyAllStatus().size() == 3);
            // The add screen finishes only when handed the caption screen's result, so the test
            // passes it on.
            shadowOf(add).receiveResult(next.intent, shadowOf(caption).getResultCode(), null);
            assertTrue(add.isFinishing());
            // Restarting and resuming HomeScreen brings its status tab back, which starts the
            // uploads.
            home.restart().resume();  // the status tab uploads them, one after the other
            TestSupport.await("all uploaded", 40, () -> db.getMyAllStatus().stream().allMatch(s -> db.uploadStatus(s.getDocId()) == StatusDB.UPLOADED));
            List<String> captions = new ArrayList<>();
            for (StatusModel s : db.getMyAllStatus()) {
                captions.add(s.getCaption());
                assertTrue(s.getDocId().startsWith(me + "-") && !s.getRecordId().isEmpty());
                String path = s.getLocalPath();
                byte[] local = Files.readAllBytes(new File(path).toPath());
                // The server names each file by the doc id plus the local file's extension, for
                // example ".mp4" for the clip.
                try (InputStream in = new URL("https://app.example/uploads/status/" + s.getDocId() + path.substring(path.lastIndexOf('.'))).openStream()) {
                    assertArrayEquals(local, in.readAllBytes());
                }
                // The cut clip must be smaller than the full one.
                if (s.isVideo()) assertTrue("trimmed", local.length < clip.length());
            }
            // The camera shot got no caption, hence the null between the other two.
            assertEquals(Arrays.asList("my clip", null, "new picture"), captions);  // newest first: the clip was cut last

            // Two seconds of main-looper time for the home screen's ring and description to
            // refresh.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            WhatsappStatusCircle ring = home.get().findViewById(R.id.whatsapp_status_circle);
            assertEquals(View.VISIBLE, ring.getVisibility());
            // The ring shows one segment per stored status.
            assertEquals(3, ring.getTotal());
            assertEquals("Just now", text(home.get(), R.id.tv_my_status_desc));
        } finally {
            service.destroy();
            events.close();
            home.pause().stop().destroy();
        }
    }

    /** Picked in the strip, unticked in the grid: not handed on; Back leaves the grid and the strip shows the same picks. */
    @Test
    public void untickInGridDropsAStripPick() throws Exception {
        StatusAddActivity add = gallery(2);
        // Counted before the grid opens; an equal count afterwards shows the grid started no
        // loader of its own.
        long loaders = picassoLoaders();
        touch(item(add.findViewById(R.id.rv_gallery_strip), 0), 0, 60, 0, 5);
        assertEquals("the grid uses the strip's image loader", loaders, picassoLoaders());
        RecyclerView grid = add.findViewById(R.id.rv_gallery_grid);
        // Unticks the strip's second pick, leaving only position 0.
        tap(item(grid, 1));
        assertEquals("1", text(add, R.id.tv_selected_count));
        // Back hides the grid instead of leaving the screen.
        add.onBackPressed();
        assertEquals(View.GONE, grid.getVisibility());
        RecyclerView strip = add.findViewById(R.id.rv_gallery_strip);
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(tick(strip, 0), tick(strip, 1)));
        add.findViewById(R.id.next_layout).performClick();
        // After Next, only position 0 remains in the shared selection.
        assertEquals(Collections.singleton(0), StatusData.getInstance().selectedGalleryItems.keySet());
    }

    /** Crop (the crop library's own screen) then rotate give the item a new file; a deleted item is not sent. */
    @Test
    public void cropRotateAndDeleteOnTheCaptionScreen() throws Exception {
        StatusAddActivity add = gallery(2);
        add.findViewById(R.id.next_layout).performClick();
        Intent next = shadowOf(add).getNextStartedActivityForResult().intent;
        // Counted before the caption screen opens, so the count after it is destroyed can be
        // compared.
        long loaders = picassoLoaders();
        ActivityController<StatusCaptionActivity> screen = Robolectric.buildActivity(StatusCaptionActivity.class, next).setup();
        StatusCaptionActivity caption = screen.get();

        // performClick works on hidden views, so the icons are clicked directly.
        caption.findViewById(R.id.crop).performClick();  // the crop and rotate icons are hidden by the screen
        IntentForResult crop = shadowOf(caption).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The done click is retried on every poll until the crop screen finishes, since it may not
        // finish while the crop library is still loading the image.
        TestSupport.await("cropped", 20, () -> cropper.findViewById(R.id.btn_done).performClick() && cropper.isFinishing());
        // The crop screen's result code and intent are handed back to the caption screen as the
        // system would.
        shadowOf(caption).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        caption.findViewById(R.id.rotate).performClick();

        // Moves to the second item and deletes it, so only the cropped and rotated first item is
        // sent.
        swipe(caption.findViewById(R.id.selectimage));
        caption.findViewById(R.id.delete).performClick();
        caption.findViewById(R.id.iv_send_btn).performClick();
        // Read straight after the click with no wait, unlike the clip of the first test, which was
        // stored only after its cut.
        List<StatusModel> sent = CoreController.getStatusDB(caption).getMyAllStatus();
        assertEquals(1, sent.size());
        String path = sent.get(0).getLocalPath();  // the rotated crop, saved by the app
        assertTrue(path.startsWith(MessageFactory.IMAGE_STORAGE_PATH));
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The crop is square and the rotation keeps it square.
        assertTrue(saved.getWidth() > 0 && saved.getWidth() == saved.getHeight());  // square
        screen.pause().stop().destroy();  // its image loader goes with it
        // Waits until the live dispatcher threads fall back to the earlier count or fewer.
        TestSupport.await("image loader shut down", 10, () -> picassoLoaders() <= loaders);
    }

    /** Image loaders running: each has one dispatcher thread. */
    private static long picassoLoaders() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals("Picasso-Dispatcher")).count();
    }

    /** A gallery of three pictures; the first `picks` are ticked in the strip. */
    private StatusAddActivity gallery(int picks) throws Exception {
        StatusTestSupport.signIn();
        StatusData.getInstance().selectedGalleryItems = null;  // as the status tab's resume leaves it
        // Three triples: a file, a video flag and a number for each picture.
        Object[] media = new Object[9];
        for (int i = 0; i < 9; i += 3) {
            media[i] = StatusTestSupport.jpeg(new File(dcim, "p" + i + ".jpg"), 64);
            media[i + 1] = false;
            // The values 100, 97 and 94 fall in list order, as in the newest-first call of the
            // first test, so p0.jpg is at position 0.
            media[i + 2] = 100 - i;
        }
        StatusTestSupport.gallery(media);
        StatusAddActivity add = Robolectric.buildActivity(StatusAddActivity.class).setup().get();
        for (int i = 0; i < picks; i++) tap(item(add.findViewById(R.id.rv_gallery_strip), i));
        return add;
    }

    private static View item(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the image view rather than the item root, because touches are dispatched to it.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_gallery_image);
    }

    private static int tick(RecyclerView list, int position) {
        // The tick is a sibling of the image under the same parent.
        return ((View) item(list, position).getParent()).findViewById(R.id.iv_select).getVisibility();
    }

    private static void tap(View view) {
        // Down and up at the same point with no move event: a tap.
        touch(view, 0, 40, 0, 40);
    }

    /** A finger put down at (x1, y1) and lifted at (x2, y2). */
    private static void touch(View view, float x1, float y1, float x2, float y2) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Only a change in x sends a move event, so a vertical gesture such as the swipe up from
        // (0, 60) to (0, 5) reaches the view as just a down and an up at different heights.
        if (x1 != x2) view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
        // Runs whatever the gesture posted to the main looper before the caller checks the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A quick fling to the left: the next item. */
    private static void swipe(View view) {
        // From x 310 to 10 at the same height: a 300 px move to the left within 20 ms of event
        // time.
        touch(view, 310, 100, 10, 100);
    }

    private static void type(Activity caption, String text) {
        ((TextView) caption.findViewById(R.id.ed_caption)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first view in the tree whose class has that simple name. */
    private static View find(View view, String simpleName) {
        // Depth-first with the parent checked before its children, so the outermost match wins.
        if (view.getClass().getSimpleName().equals(simpleName)) return view;
        // For a view that is not a ViewGroup the loop ends at once and the search falls through to
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), simpleName);
            if (found != null) return found;
        }
        return null;
    }
}
