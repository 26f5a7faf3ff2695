/*
 * End-to-end tests of seeing other users' statuses. Setup registers me, starts MessageService and
 * records every event sent or received on the EventBus in events. Each other user is a Peer, a raw
 * socket.io client that uploads and announces statuses and collects what the server pushes to it.
 * Tests drive HomeScreen and StatusViewActivity through Robolectric controllers and advance the
 * paused main looper with idle, so timers and image loads run. They then check StatusDB, the
 * screens and the acks the app sent. closing gathers controllers, the service and peers for
 * tearDown.
 */
package com.chat.android.status;

import static com.chat.android.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.chat.android.R;
import com.chat.android.TestSupport;
import com.chat.android.app.HomeScreen;
import com.chat.android.app.utils.AppUtils;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.database.ContactDB_Sqlite;
import com.chat.android.core.message.MessageFactory;
import com.chat.android.core.model.ReceviceMessageEvent;
import com.chat.android.core.model.SendMessageEvent;
import com.chat.android.core.socket.MessageService;
import com.chat.android.status.controller.SharedPrefUtil;
import com.chat.android.status.controller.StatusUtil;
import com.chat.android.status.model.StatusDB;
import com.chat.android.status.model.StatusModel;
import com.chat.android.status.view.activity.StatusViewActivity;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Others' statuses: the app user with MessageService on the stub server, the other users as
 * plain socket.io clients.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusViewTest {
    /**
     * My number is kept because peers sync contacts by number, and one test names my status by it.
     */
    private final String myMsisdn = "60" + TestSupport.newNumber();
    private String me;
    private StatusDB db;
    /**
     * Received payloads are stored as parsed copies, with null when the event had no arguments.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>(); // [name, payload], "sent <name>" for posts
    /**
     * start inserts activities at the front, so tearDown destroys screens before the service and
     * the peers.
     */
    private final List<Object> closing = new ArrayList<>();
    /**
     * Every peer is appended here, so each contact sync sends the full list of names saved so far.
     */
    private final JSONArray contacts = new JSONArray();

    @Before
    public void signIn() throws Exception {
        me = TestSupport.register(myMsisdn);
        SessionManager.getInstance(RuntimeEnvironment.getApplication()).setCurrentUserID(me);
        db = CoreController.getStatusDB(RuntimeEnvironment.getApplication());
        // The test subscribes before the service is created, so the service's connect event is not
        // missed.
        EventBus.getDefault().register(this);
        closing.add(Robolectric.buildService(MessageService.class).create());
        await("socket", 20, () -> events.stream().anyMatch(e -> "connect".equals(e[0])));
    }

    @Test
    public void statusesArriveOfflineAndLiveAndAreListedViewedAndSearched() throws Exception {
        Peer bob = peer("Bob");
        // The doc id is peer id, a dash and the msgId returned by postStatus.
        String first = bob.id + "-" + bob.postStatus("jpg", jpeg(), "");
        // With fetch-all marked incomplete, a status posted before HomeScreen opens can only come
        // in through the fetch-all answer.
        SharedPrefUtil.write("fetch_all_completed", false); // a fresh install
        ActivityController<HomeScreen> home = start(HomeScreen.class, null);
        await("offline status", 30, () -> db.getStatusCountByDocId(first) == 1);
        // The app acks the offline status with status "2" under its doc id.
        find(events, "sc_media_status_ack", o -> first.equals(o.optString("doc_id")) && "2".equals(o.optString("status")));
        String second = bob.postStatus("jpg", jpeg(), "");
        // The second status is posted while the app runs, so it arrives as a live sc_media_status
        // push, matched by msgId.
        JSONObject live = find(events, "sc_media_status", o -> second.equals(o.optString("msgId")));
        await("live status, fetch-all answer", 30, () -> db.getStatusCount(bob.id) == 2 && SharedPrefUtil.isFetchAllCompleted());
        idle(300);
        RecyclerView recent = home.get().findViewById(R.id.rv_status_recent);
        // The recent list has one row per user, not per status: two statuses of Bob make one row.
        assertEquals(1, recent.getAdapter().getItemCount());
        assertEquals("Bob", text(row(recent, 0, R.id.tv_name)));
        // Reposting the same push, and then the same status under a doc id with a double dash,
        // must not add rows or acks.
        EventBus.getDefault().post(new ReceviceMessageEvent("sc_media_status", new Object[]{live})); // once more
        EventBus.getDefault().post(new ReceviceMessageEvent("sc_media_status", // and under another doc id form
                new Object[]{new JSONObject(live.toString()).put("doc_id", bob.id + "--" + second)}));
        idle(300);
        assertEquals(2, db.getStatusCount(bob.id));
        // endsWith matches an ack under either doc id form; exactly one ack may exist for the
        // second status.
        assertEquals(1, sent("sc_media_status_ack", o -> o.optString("doc_id").endsWith(second)));

        ActivityController<StatusViewActivity> viewer = openRow(home, R.id.rv_status_recent, 0);
        // Each image stays 5 s after it loads, so idling 5200 ms after the progress bar hides
        // moves past it; two rounds cover both statuses.
        for (int i = 0; i < 2; i++) { // each image shows for 5 s once loaded
            await("image", 30, () -> idle(20) && viewer.get().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
            idle(5200);
        }
        // After the last status the viewer finishes by itself.
        assertTrue(viewer.get().isFinishing());
        backHome(viewer, home);
        // With every status seen, the recent list is hidden.
        assertEquals(View.GONE, recent.getVisibility());
        RecyclerView viewed = home.get().findViewById(R.id.rv_status_viewed);
        // Exactly one fetch-all request went out during the whole test, duplicates and reopening
        // included.
        assertEquals(1, sent("sc_get_media_status", o -> true));

        SearchView search = (SearchView) ((Toolbar) home.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_icon).getActionView();
        TextView empty = home.get().findViewById(R.id.search_empty_msg);
        // "bO" checks that name matching ignores case; substring(4) drops the first four
        // characters of Bob's number to match on its end; "zz" matches nothing.
        for (String query : new String[]{"bO", bob.msisdn.substring(4), "zz"}) { // name, number, nothing
            search.setQuery(query, false);
            idle(500);
            assertEquals(query.equals("zz") ? 0 : 1, viewed.getAdapter().getItemCount());
            assertEquals(query.equals("zz") ? View.VISIBLE : View.GONE, empty.getVisibility());
        }
        assertEquals("No search results found for 'zz'", text(empty));
        search.setQuery("bO", false);
        idle(500);
        View bobsRow = row(viewed, 0, R.id.root_view); // tapped right as the next filter result shows
        shadowOf(home.get()).clearNextStartedActivities();
        ((Filterable) viewed.getAdapter()).getFilter().filter("b", n -> bobsRow.performClick());
        idle(500);
        assertNull(shadowOf(home.get()).getNextStartedActivity());
    }

    @Test
    public void viewerShowsEachStatusAcksItAndMovesBetweenUsers() throws Exception {
        // Carl posts first, so Bob, whose statuses are newer, comes first in the recent list.
        Peer carl = peer("Carl");
        carl.postStatus("jpg", jpeg(), "");
        Peer bob = peer("Bob");
        for (int i = 0; i < 2; i++) { // two 7 s videos
            String url = "https://app.example/uploads/status/" + bob.id + "-" + bob.postStatus("mp4", new byte[8], "") + ".mp4";
            // Each video's URL gets a 7000 ms duration in both the shadow retriever and the shadow
            // player, so the viewer's progress follows a 7 s clip.
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(7000, 0));
        }
        String image = bob.id + "-" + bob.postStatus("jpg", jpeg(), "hello");
        ActivityController<HomeScreen> home = start(HomeScreen.class, null);
        // Two user ids in StatusDB means both Carl's and Bob's statuses are stored.
        await("statuses", 30, () -> db.getStatusUserIds().size() == 2);
        idle(300);

        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every MediaPlayer the viewer creates is collected, so the end of the test can check that
        // all were released.
        ShadowMediaPlayer.setCreateListener((made, shadow) -> players.add(shadow));
        ActivityController<StatusViewActivity> bobs = openRow(home, R.id.rv_status_recent, 0);
        StatusViewActivity viewer = bobs.get(); // Bob, newest first
        ViewGroup progress = viewer.findViewById(R.id.status_progress_view);
        // One progress segment per status: Bob has two videos and an image.
        assertEquals(3, progress.getChildCount());
        TextView caption = viewer.findViewById(R.id.tv_status_caption);
        // The newest status, the image, shows first with its caption.
        assertEquals("hello", text(caption));
        ImageView picture = viewer.findViewById(R.id.iv_status_image);
        await("image from the server", 30, () -> idle(10) && picture.getDrawable() != null);
        // Opening the image sends Bob a status update from me naming its doc id.
        bob.await("sc_media_message_status_update", o -> me.equals(o.optString("from")) && image.equals(o.optString("doc_id")));
        // The StatusDB row is keyed by the msgId part of the doc id: "bobId-1234" gives 1234.
        long imageRow = Long.parseLong(image.substring(bob.id.length() + 1));
        // The stored state becomes "3" only once the server answers the view.
        await("seen, as the server answers", 20, () -> "3".equals(db.getStatusOfStatus(imageRow)));

        // A tap with the same start and end x on the right side moves to the next status.
        touch(picture, 300, 300); // right: next
        idle(3600);
        View player = viewer.findViewById(R.id.status_video_player_view);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, caption.getVisibility());
        int done = ((ProgressBar) progress.getChildAt(1)).getProgress();
        // 3600 ms of a 7000 ms clip is about 51%, so a progress near 514 out of 1000 falls inside
        // the 400 to 600 window.
        assertTrue("half of the 7 s video: " + done, done > 400 && done < 600);
        touch(player, 300, 300); // right: the next video, reached by a tap that paused this one
        idle(3600);
        done = ((ProgressBar) progress.getChildAt(2)).getProgress();
        assertTrue("half of the next video: " + done, done > 400 && done < 600);
        for (int i = 0; i < 2; i++) { // left: back, twice
            // A tap near the left edge goes back one status; two taps go from the second video to
            // the image.
            touch(player, 10, 10);
            idle(300);
        }
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertEquals(View.VISIBLE, caption.getVisibility());
        // Going back to the image must not send a second seen ack.
        assertEquals("seen once, so acked once", 1, sent("sc_media_status_ack", o -> image.equals(o.optString("doc_id")) && "3".equals(o.optString("status"))));
        assertEquals("3", db.getStatusOfStatus(imageRow));

        // Moving from x 300 to x 50 is a swipe to the left, which opens the next user, Carl.
        touch(picture, 300, 50); // swipe to the next user
        Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals(carl.id, next.getStringExtra("user_id"));
        assertTrue(viewer.isFinishing());
        StatusViewActivity carlsViewer = start(StatusViewActivity.class, next).get();
        // Moving from x 50 to x 300 swipes back to the previous user, Bob.
        touch(carlsViewer.findViewById(R.id.iv_status_image), 50, 300); // and back
        assertEquals(bob.id, shadowOf(carlsViewer).getNextStartedActivity().getStringExtra("user_id"));
        bobs.pause().stop().destroy(); // the video player goes with the viewer
        assertFalse(players.isEmpty());
        // Destroying Bob's viewer must leave every player it made in the END state.
        for (ShadowMediaPlayer made : players) assertEquals(ShadowMediaPlayer.State.END, made.getState());
    }

    @Test
    public void ownerSeesWhoViewedTheStatus() throws Exception {
        Peer bob = peer("Bob");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mine.jpg");
        Files.write(file.toPath(), jpeg());
        // The local path points at a real JPEG, so the upload HomeScreen makes has data.
        insertMine(file.getPath());
        ActivityController<HomeScreen> home = start(HomeScreen.class, null); // which uploads it
        // Bob gets the push because he synced my number as his contact in peer.
        JSONObject got = bob.await("sc_media_status", o -> me.equals(o.optString("from")));
        // Status "3" in the ack marks the status as seen by Bob.
        bob.emit("sc_media_status_ack", new JSONObject().put("to", me).put("doc_id", got.getString("doc_id")).put("status", "3"));
        await("view recorded", 30, () -> db.getRecentStatus(me).getStatusViewHistory().size() == 1);
        Peer stranger = new Peer(); // a viewer I have not saved: no name
        closing.add(stranger);
        stranger.emit("sc_media_status_ack", new JSONObject().put("to", me).put("doc_id", got.getString("doc_id")).put("status", "3"));
        await("second view recorded", 30, () -> db.getRecentStatus(me).getStatusViewHistory().size() == 2);

        home.get().findViewById(R.id.tv_my_status).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop();
        StatusViewActivity viewer = start(StatusViewActivity.class, intent).get();
        viewer.findViewById(R.id.iv_my_status_eye).performClick();
        idle(300);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // Both viewers count, the nameless one included.
        assertEquals("Viewed by 2", text(sheet.findViewById(R.id.tv_viewed_by)));
        RecyclerView list = sheet.findViewById(R.id.rv_status_viewed_members);
        assertEquals("Bob", text(row(list, 0, R.id.tv_name)));
        long at = db.getRecentStatus(me).getStatusViewHistory().get(0).getViewedAt();
        // The time column is formatted from the stored viewedAt with the same
        // AppUtils.getStatusTime call.
        assertEquals(AppUtils.getStatusTime(viewer, at), text(row(list, 0, R.id.tv_time)));
        RecyclerView.ViewHolder reused = list.findViewHolderForAdapterPosition(0); // Bob's row, bound again to the stranger
        ((RecyclerView.Adapter) list.getAdapter()).onBindViewHolder(reused, 1);
        assertEquals("", text(reused.itemView.findViewById(R.id.tv_name)));
    }

    @Test
    public void replyWithTextAndWithARecordedClip() throws Exception {
        Peer bob = peer("Bob");
        bob.postStatus("jpg", jpeg(), "");
        ActivityController<HomeScreen> home = start(HomeScreen.class, null);
        await("status", 30, () -> db.getStatusCount(bob.id) == 1);
        idle(300);
        // The reply must carry this recordId so it can be tied to the status.
        String recordId = db.getRecentStatus(bob.id).getRecordId();

        ActivityController<StatusViewActivity> viewer = openRow(home, R.id.rv_status_recent, 0);
        viewer.get().findViewById(R.id.tv_status_reply).performClick();
        ((EditText) viewer.get().findViewById(R.id.ed_status_reply_content)).setText("Nice!");
        // Once text is typed, the record button is hidden in favor of sending.
        assertEquals(View.GONE, viewer.get().findViewById(R.id.iv_status_reply_record).getVisibility());
        viewer.get().findViewById(R.id.status_send_btn).performClick();
        assertTrue(viewer.get().isFinishing());
        JSONObject text = bob.await("ReplyMessage", o -> "Nice!".equals(o.optString("payload")));
        assertEquals(recordId, text.getString("recordId"));
        // The local chat message for the reply is flagged as a status reply.
        assertTrue(CoreController.getDBInstance(home.get()).getChatMessage(text.getString("msgId")).isStatusReply());
        backHome(viewer, home);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After viewing, Bob's row has moved to the viewed list, which is opened this time.
        viewer = openRow(home, R.id.rv_status_viewed, 0);
        viewer.get().findViewById(R.id.tv_status_reply).performClick();
        View record = viewer.get().findViewById(R.id.iv_status_reply_record);
        File audioDir = new File(MessageFactory.AUDIO_STORAGE_PATH);
        // The clip count before recording lets the test check that exactly one file is added.
        int clips = audioDir.exists() ? audioDir.list().length : 0;
        touch(record, 5, 5); // starts recording
        idle(100);
        // Collections.max on files picks the one whose path sorts last, taken as the clip just
        // started.
        File clip = Collections.max(Arrays.asList(audioDir.listFiles())); // the newest
        byte[] sound = "recorded sound".getBytes(); // what the recorder wrote
        // Known bytes replace the recording, so the upload can be compared byte for byte.
        Files.write(clip.toPath(), sound);
        // A 3000 ms duration must come out as "00:03" in the reply.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        touch(record, 5, 5); // stops it and asks
        idle(100);
        // The second touch must stop the recording and ask, not start another file.
        assertEquals("no second recording", clips + 1, audioDir.list().length);
        DialogFragment ask = (DialogFragment) viewer.get().getSupportFragmentManager().findFragmentByTag("Record Alert");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject audio = bob.await("ReplyMessage", o -> "3".equals(o.optString("type")));
        assertEquals("00:03", audio.getString("duration"));
        assertEquals(recordId, audio.getString("recordId"));
        // The file is fetched back from the server by its payload path, so it must hold exactly
        // the bytes written.
        try (InputStream in = new URL("https://chat.example/" + audio.getString("payload")).openStream()) {
            assertArrayEquals(sound, in.readAllBytes());
        }
        // The stored chat message keeps the clip's own local path.
        assertEquals(clip.getPath(), CoreController.getDBInstance(home.get()).getChatMessage(audio.getString("msgId")).getChatFileLocalPath());
    }

    @Test
    public void muteFromTheListAndUnmuteFromTheViewerMenu() throws Exception {
        Peer bob = peer("Bob");
        ActivityController<HomeScreen> home = start(HomeScreen.class, null);
        bob.postStatus("jpg", jpeg(), "");
        await("status", 30, () -> db.getStatusCount(bob.id) == 1);
        idle(300);
        // A long click on the row asks whether to mute; answer returns the dialog's title.
        row(home.get().findViewById(R.id.rv_status_recent), 0, R.id.root_view).performLongClick();
        assertEquals("Mute Bob status updates?", answer("MUTE"));
        // Status "1" in sc_mute_status means mute, and "0" below means unmute.
        find(events, "sc_mute_status", o -> bob.id.equals(o.optString("to")) && "1".equals(o.optString("status")));
        assertEquals(View.GONE, home.get().findViewById(R.id.rv_status_recent).getVisibility());
        // Muting moves Bob's row from the recent list into the muted list.
        assertEquals("Bob", text(row(home.get().findViewById(R.id.rv_status_mute), 0, R.id.tv_name)));

        ActivityController<StatusViewActivity> viewer = openRow(home, R.id.rv_status_mute, 0);
        viewer.get().findViewById(R.id.iv_menu_icon).performClick();
        Menu menu = ((Toolbar) viewer.get().findViewById(R.id.toolbar)).getMenu();
        // For a muted user the viewer's menu offers unmute only.
        assertTrue(menu.findItem(R.id.menu_status_unmute).isVisible() && !menu.findItem(R.id.menu_status_mute).isVisible());
        menu.performIdentifierAction(R.id.menu_status_unmute, 0);
        assertEquals("Unmute Bob status updates?", answer("UNMUTE"));
        find(events, "sc_mute_status", o -> bob.id.equals(o.optString("to")) && "0".equals(o.optString("status")));
        backHome(viewer, home);
        // After unmuting, the muted list is hidden and the status is shown among the viewed ones.
        assertEquals(View.GONE, home.get().findViewById(R.id.rv_status_mute).getVisibility());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.rv_status_viewed).getVisibility());
    }

    @Test // statuses and view acks that must change nothing, and a view found by the status id
    public void ownBlockedAndOldStatusesAndRepeatedViewsAreNotKept() throws Exception {
        ContactDB_Sqlite saved = CoreController.getContactSqliteDBintstance(RuntimeEnvironment.getApplication());
        saved.updateBlockedStatus("b1", "1", false); // I blocked b1
        saved.updateBlockedMineStatus("b2", "1", false); // b2 blocked me
        // The path need not exist; only my status row and its doc id are needed.
        insertMine("/none.jpg");
        String mine = db.getRecentStatus(me).getDocId();
        start(HomeScreen.class, null);
        long now = System.currentTimeMillis();
        // Each row is event name, sender and status. An empty status posts a new status with an
        // empty doc id. The others are view updates on my status, with v2 reporting "2" instead of
        // "3".
        String[][] posts = {{"sc_media_status", me, ""}, {"sc_media_status", "b1", ""}, {"sc_media_status", "b2", ""},
                {"sc_media_status", "old", ""}, {"sc_media_message_status_update", "v1", "3"},
                {"sc_media_message_status_update", "v1", "3"}, {"sc_media_message_status_update", "v2", "2"}};
        for (String[] p : posts) {
            // now++ gives every event its own msgId; the old post's timestamp lies 25 hours,
            // 90,000,000 ms, back.
            EventBus.getDefault().post(new ReceviceMessageEvent(p[0], new Object[]{new JSONObject().put("from", p[1])
                    .put("msgId", "" + now++).put("filesize", 1).put("timestamp", p[1].equals("old") ? now - 25 * 3600000L : now)
                    .put("doc_id", p[2].isEmpty() ? "" : mine).put("status", p[2]).put("currenttime", now)}));
        }
        // a view ack naming the status by my number and its id: found by the id, and kept
        EventBus.getDefault().post(new ReceviceMessageEvent("sc_media_message_status_update", new Object[]{new JSONObject()
                .put("from", "v3").put("doc_id", myMsisdn + "-" + db.getRecentStatus(me).getId()).put("status", "3").put("currenttime", now)}));
        idle(300);
        // My own inserted status is the only user entry, so none of the four posted statuses was
        // stored.
        assertEquals(Collections.singletonList(me), db.getStatusUserIds());
        // No ack may go to me, b1 or b2; acks addressed to old are left out of the count.
        assertEquals(0, sent("sc_media_status_ack", o -> !o.optString("to").equals("old")));
        // v1 is kept once despite its repeat; v2 is left out because its status was "2".
        assertEquals("v1", db.getRecentStatus(me).getStatusViewHistory().get(0).getUserId());
        assertEquals("v3", db.getRecentStatus(me).getStatusViewHistory().get(1).getUserId());
        assertEquals(2, db.getRecentStatus(me).getStatusViewHistory().size());
    }

    @After
    public void tearDown() {
        for (Object o : closing) {
            // Tests destroy some activities themselves, so already destroyed ones are skipped.
            if (o instanceof ActivityController && !((ActivityController<?>) o).get().isDestroyed()) ((ActivityController<?>) o).pause().stop().destroy();
            if (o instanceof ServiceController) ((ServiceController<?>) o).destroy();
            // Peers are disconnected here, so each test's peers close with it.
            if (o instanceof Peer) ((Peer) o).socket.disconnect();
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSent(SendMessageEvent e) {
        // The "sent " prefix keeps outgoing events apart from incoming ones with the same name.
        events.add(new Object[]{"sent " + e.getEventName(), e.getMessageObject()});
    }

    @Subscribe
    public void onReceived(ReceviceMessageEvent e) throws Exception {
        Object[] args = e.getObjectsArray();
        // The first argument is parsed from its string form, so a JSONObject or a JSON string both
        // become a stored copy.
        events.add(new Object[]{e.getEventName(), args.length > 0 ? new JSONObject(args[0].toString()) : null});
    }

    /** How many such events this user posted (screens other tests left open may post too). */
    private long sent(String event, Predicate<JSONObject> test) {
        // Counts only events already recorded, so callers idle first.
        return events.stream().filter(e -> ("sent " + event).equals(e[0]) && me.equals(((JSONObject) e[1]).optString("from"))
                && test.test((JSONObject) e[1])).count();
    }

    private static JSONObject find(List<Object[]> events, String event, Predicate<JSONObject> test) throws Exception {
        JSONObject[] found = new JSONObject[1];
        // The payload is assigned only when the name matches, and anyMatch stops at the first true
        // test, so found holds that first matching payload.
        await(event, 30, () -> events.stream().anyMatch(e -> e[0].equals(event) && test.test(found[0] = (JSONObject) e[1])));
        return found[0];
    }

    /** A new user who has me as a contact and whom I saved under that name (sc_contact_sync through MessageService). */
    private Peer peer(String name) throws Exception {
        Peer peer = new Peer();
        closing.add(peer);
        // The peer syncs my number first and waits for the answer, so the server knows the peer
        // has me as a contact.
        peer.emit("sc_contact_sync", new JSONObject().put("contacts", new JSONArray().put(new JSONObject().put("msisdn", myMsisdn))));
        peer.await("sc_contact_sync", o -> true);
        contacts.put(new JSONObject().put("msisdn", peer.msisdn).put("name", name));
        // Posting a SendMessageEvent has MessageService send my contact sync with every peer so
        // far.
        SendMessageEvent sync = new SendMessageEvent();
        sync.setEventName("sc_contact_sync");
        sync.setMessageObject(new JSONObject().put("from", me).put("contacts", contacts));
        EventBus.getDefault().post(sync);
        // The peer is returned only once its id resolves to the saved name.
        await("contact", 20, () -> name.equals(StatusUtil.getNameById(RuntimeEnvironment.getApplication(), peer.id)));
        return peer;
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        closing.add(0, controller);
        idle(300);
        return controller;
    }

    private ActivityController<StatusViewActivity> openRow(ActivityController<HomeScreen> home, int listId, int i) {
        // The click only records an intent, and the new viewer is built from it while HomeScreen
        // is paused and stopped, as Android would leave it.
        row(home.get().findViewById(listId), i, R.id.root_view).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop();
        return start(StatusViewActivity.class, intent);
    }

    private static void backHome(ActivityController<StatusViewActivity> viewer, ActivityController<HomeScreen> home) {
        viewer.pause().stop().destroy();
        // restart and resume let HomeScreen refresh its lists after the viewer closes.
        home.restart().resume();
        idle(300);
    }

    /** Presses the positive button of the dialog shown, which must say that; returns its title. */
    private static String answer(String button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(button, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        // The title is read after the click; the dialog's views are still there to read.
        return text(dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle));
    }

    /** Moves the test clock on (Picasso hands its results over on it too). */
    private static boolean idle(long millis) {
        // Returns true so it can sit inside await conditions, as in idle(20) && check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return true;
    }

    private static void touch(View view, float x, float toX) {
        long t = SystemClock.uptimeMillis();
        // Down at x and up at toX 50 ms later, both at y 10: equal x values make a tap, and 300 to
        // 50 makes a leftward swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    private static <V extends View> V row(RecyclerView list, int i, int id) {
        // A 480 x 800 measure and layout make the list create its child rows; getChildAt counts
        // only laid-out children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(i).findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** A new image status of mine, as the caption screen stores it. */
    private void insertMine(String localPath) {
        StatusModel status = new StatusModel();
        status.setUserId(me);
        status.setLocalPath(localPath);
        status.setImage(true);
        // The status is stored with only user, path and image flag set, through the same
        // insertNewStatus call.
        db.insertNewStatus(Collections.singletonList(status), me);
    }

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new 64 x 64 image is all black, which is enough for a loader to decode.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** The other user: a plain socket.io client of the stub server. */
    private static final class Peer {
        /**
         * lastId is shared by all peers and changed only while holding the Peer.class lock.
         */
        private static long lastId;
        final String msisdn = "60" + TestSupport.newNumber(), id;
        final List<Object[]> events = new CopyOnWriteArrayList<>();
        final Socket socket;

        Peer() throws Exception {
            id = TestSupport.register(msisdn);
            IO.Options options = new IO.Options();
            // forceNew gives each peer its own connection instead of a shared manager.
            options.forceNew = true;
            socket = IO.socket("https://chat.example/", options).connect();
            // Every incoming event is recorded as name then payload, the layout find expects.
            socket.onAnyIncoming(events::add);
            TestSupport.await("peer connected", 20, socket::connected);
            // create_user is sent only after the connection is up.
            emit("create_user", new JSONObject());
        }

        void emit(String event, JSONObject data) throws Exception {
            // from and _id are written into the caller's object, so every payload goes out as this
            // peer.
            socket.emit(event, data.put("from", id).put("_id", id));
        }

        JSONObject await(String event, Predicate<JSONObject> test) throws Exception {
            return find(events, event, test);
        }

        String postStatus(String ext, byte[] file, String caption) throws Exception {
            String msgId;
            synchronized (Peer.class) {
                // max(lastId + 1, now) keeps msgIds strictly rising: with lastId 1000 and a clock
                // still at 1000, the next is 1001.
                msgId = "" + (lastId = Math.max(lastId + 1, System.currentTimeMillis()));
            }
            String docId = id + "-" + msgId, name = docId + "." + ext;
            // The whole file goes as one chunk at offset 0.
            emit("app/fileUpload", new JSONObject().put("ImageName", name).put("buffer", file).put("bufferAt", 0).put("uploadType", "status"));
            // The status is announced only after the server reports the file received.
            await("app/received", o -> name.equals(o.optString("ImageName")));
            emit("sc_media_status", new JSONObject().put("doc_id", docId).put("msgId", msgId).put("payload", caption).put("ImageName", name));
            await("sc_media_status_response", o -> docId.equals(o.optString("doc_id")));
            return msgId;
        }
    }
}
