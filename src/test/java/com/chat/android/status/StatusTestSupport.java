package com.chat.android.status;

import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.MediaStore;

import com.chat.android.TestSupport;
import com.chat.android.core.SessionManager;
import com.chat.android.core.model.ReceviceMessageEvent;
import com.chat.android.core.socket.MessageService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the status tests: a signed-in user, the running MessageService, the device's media. */
public final class StatusTestSupport {

    /** A fresh user, signed up and approved on the server, signed in on this device; returns its _id. */
    public static String signIn() throws Exception {
        // Only the registered id is returned; the number is used just to approve the account.
        String msisdn = "60" + TestSupport.newNumber(), id = TestSupport.register(msisdn);
        TestSupport.approve(msisdn);
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentUserID(id);
        return id;
    }

    /** Creates the MessageService that HomeScreen asked to start and waits for its socket. */
    public static ServiceController<MessageService> startService(Events events) throws Exception {
        // The intent comes from the application shadow's queue of started services;
        // startCommand(0, 1) delivers it with flags 0 and start id 1 right after create.
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The wait ends once the recorder holds an event named connect, which last reports as
        // non-null even when it carried no payload.
        TestSupport.await("socket connect", 20, () -> events.last("connect") != null);
        return service;
    }

    /** Every event MessageService posts, from any thread. */
    public static class Events {
        /**
         * CopyOnWriteArrayList lets EventBus add from other threads while the test thread iterates
         * the list.
         */
        final List<ReceviceMessageEvent> list = new CopyOnWriteArrayList<>();

        public Events() {
            // Registration happens in the constructor; the default EventBus keeps the instance
            // until close unregisters it.
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void on(ReceviceMessageEvent event) {
            list.add(event);
        }

        /** Payload of the last event of that name, or null. */
        public JSONObject last(String name) {
            JSONObject found = null;
            // The whole list is scanned and each match overwrites found, so the latest event of
            // that name wins.
            for (ReceviceMessageEvent e : list) {
                if (!name.equals(e.getEventName())) continue;
                Object[] args = e.getObjectsArray();
                try {
                    // An event with no arguments gives an empty object instead of null; the first
                    // argument is parsed from its string form, so both a JSONObject and a JSON
                    // string work.
                    found = args.length > 0 ? new JSONObject(args[0].toString()) : new JSONObject();
                } catch (Exception ex) {
                    // A payload that is not JSON fails the test instead of being skipped.
                    throw new AssertionError(ex);
                }
            }
            return found;
        }

        public void close() {
            EventBus.getDefault().unregister(this);
        }
    }

    /** A real JPEG of noise, width x 3/4 width (400 wide is over one 64 KiB upload chunk), as a camera or the gallery holds it. */
    static File jpeg(File file, int width) throws Exception {
        // Integer division gives the height: 400 wide makes 400 x 300, and 401 wide makes 401 x
        // 300.
        BufferedImage image = new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB);
        // Seeding with the file name's hash gives the same pixels for the same name; random noise
        // keeps the JPEG from compressing small.
        java.util.Random random = new java.util.Random(file.getName().hashCode());
        for (int x = 0; x < width; x++) for (int y = 0; y < width * 3 / 4; y++) image.setRGB(x, y, random.nextInt());
        // The result of mkdirs is not checked; a parent that already exists is fine.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** A real 4 s H.264 MP4 (32x32, 2 fps, a key frame each second; made with ffmpeg), 2.6 KB. */
    static File mp4(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (InputStream in = StatusTestSupport.class.getResourceAsStream("clip.mp4")) {
            // REPLACE_EXISTING lets a test write the same path twice.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** The device's media store (the host's part; Robolectric has none): file, isVideo, date added; ... */
    static void gallery(Object... fileVideoDate) {
        // Registering under MediaStore.AUTHORITY routes ContentResolver queries for media URIs to
        // this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                // The cursor has exactly the columns the caller asked for, in that order.
                MatrixCursor cursor = new MatrixCursor(projection);
                // Only the external video URI counts as a video query; every other media URI is
                // answered as an image query.
                boolean video = uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                // The arguments come in triples of file, Boolean isVideo and date; gallery(a,
                // false, 10L, b, true, 20L) gives row a to image queries and row b to video
                // queries.
                for (int i = 0; i < fileVideoDate.length; i += 3) {
                    // A flag that is not a Boolean never equals the query's Boolean, so its entry
                    // is never returned.
                    if (!fileVideoDate[i + 1].equals(video)) continue;
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < row.length; c++) {
                        // DATA gets the file path and every other requested column gets the date
                        // value, so the selection and sort arguments are ignored.
                        row[c] = MediaStore.MediaColumns.DATA.equals(projection[c]) ? ((File) fileVideoDate[i]).getPath() : fileVideoDate[i + 2];
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }
            // The write methods do nothing and report nothing changed; only query carries data.
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }
}
