/*
 * Registers two users on the server, saves the second as a device contact, and starts
 * MessageService so that contact is synced into the local database. A socket logged in as the
 * second user collects "ReplyMessage" events while the app shares statuses. Each share starts the
 * share screen, which sendToFirstContact opens from the started intent and taps. The test then
 * checks each message's sender, receiver, type and caption, and downloads the uploaded file to
 * compare it with the local bytes. stop closes the socket and the service after each test.
 */
package com.chat.android.app;

import android.app.Application;
import android.net.Uri;
import android.widget.ListView;

import com.chat.android.R;
import com.chat.android.TestSupport;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.socket.MessageService;
import com.chat.android.status.controller.StatusUtil;
import com.chat.android.status.model.StatusModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.Socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A status's picture or video, or several, shared with a saved contact through the server. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MessageService> service;
    private Socket bobPhone;

    @After
    public void stop() {
        if (bobPhone != null) bobPhone.close();
        if (service != null) service.destroy();
    }

    @Test
    public void sharedPicturesAndVideosReachTheChosenContactWithTheirCaptions() throws Exception {
        String me = "60" + TestSupport.newNumber(), bob = "60" + TestSupport.newNumber();
        String myId = TestSupport.register(me), bobId = TestSupport.register(bob);
        SessionManager.getInstance(app).setCurrentUserID(myId);
        TestSupport.deviceContacts("Bob", bob);
        service = Robolectric.buildService(MessageService.class).create();
        // The share screen lists saved contacts, so waiting for exactly one saved contact ensures
        // its row will exist.
        TestSupport.await("Bob saved", 20, () -> CoreController.getContactSqliteDBintstance(app).getSavedScimboContacts().size() == 1);
        bobPhone = TestSupport.userSocket(bobId);
        // A copy-on-write list, because socket events are added on the client's thread while the
        // test thread reads the list.
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        bobPhone.on("ReplyMessage", args -> received.add((JSONObject) args[0]));

        // two of my statuses forwarded from my status list (the picture takes two chunks), then one from the viewer
        StatusModel picture = status(file("IMG-1.jpg", 100000), "Beach", true);
        StatusModel video = status(file("VID-2.mp4", 3000), "Waves", false);
        // One share call covers both statuses and one contact tap sends both. shareImageOrVideo
        // then starts the share screen again for a single clip.
        StatusUtil.shareMultipleStatus(new ArrayList<>(Arrays.asList(picture, video)), app);
        sendToFirstContact();
        File clip = file("VID-3.mp4", 5000);
        StatusUtil.shareImageOrVideo("Sunset", Uri.fromFile(clip), false, app);
        sendToFirstContact();

        // The checks below rely on the messages arriving in the order they were sent.
        TestSupport.await("three messages at Bob", 30, () -> received.size() == 3);
        // Each row holds the expected type ("1" for a picture, "2" for a video), the caption sent
        // as payload, and the local file the server copy must match.
        String[][] expected = {{"1", "Beach", picture.getLocalPath()}, {"2", "Waves", video.getLocalPath()}, {"2", "Sunset", clip.getPath()}};
        for (int i = 0; i < 3; i++) {
            JSONObject message = received.get(i);
            assertEquals(myId + ">" + bobId, message.getString("from") + ">" + message.getString("to"));
            assertEquals(expected[i][0], message.getString("type"));
            assertEquals(expected[i][1], message.getString("payload"));
            // filepath is relative to the server's base address; the whole stream is compared byte
            // for byte with the local file.
            try (InputStream in = new URL("https://chat.example/" + message.getString("filepath")).openStream()) {
                assertArrayEquals(Files.readAllBytes(new File(expected[i][2]).toPath()), in.readAllBytes());
            }
        }
    }

    /** The share screen the app started: the saved contacts listed, the first one tapped. */
    private void sendToFirstContact() throws Exception {
        // The activity is built from the intent the share call started, so it sees what was
        // shared.
        ShareFromThirdPartyAppActivity activity = Robolectric.buildActivity(ShareFromThirdPartyAppActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.lv_contacts);
        TestSupport.await("contact row", 10, () -> list.getChildCount() == 1);
        // Tapping the only row sends to that contact; the screen then shows a toast naming the
        // contact and finishes.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Sending to Bob", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Random content makes each file distinct, so a mixed-up upload cannot match by chance.
        new Random().nextBytes(bytes);
        File file = new File(app.getExternalFilesDir(null), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Exactly one of the image and video flags is set, and the message type received should follow
     * it.
     */
    private static StatusModel status(File file, String caption, boolean isImage) {
        StatusModel status = new StatusModel();
        status.setLocalPath(file.getPath());
        status.setCaption(caption);
        status.setImage(isImage);
        status.setVideo(!isImage);
        return status;
    }
}
