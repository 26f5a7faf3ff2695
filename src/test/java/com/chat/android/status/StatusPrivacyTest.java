/*
 * Exercises the status privacy screen against a live socket server. Setup registers four users,
 * puts two of their numbers in the device book, starts MessageService and uploads a status as me
 * over a raw socket. Each test picks a privacy type and contacts on StatusPrivacyActivity and
 * presses Done. It then checks the choice SharedPrefUtil stored and asks the server, from each
 * viewer's own socket, whether my status is in that viewer's list. Dave is registered but never
 * saved, so he is the user who must never see it.
 */
package com.chat.android.status;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.chat.android.R;
import com.chat.android.TestSupport;
import com.chat.android.app.HomeScreen;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.socket.MessageService;
import com.chat.android.status.controller.SharedPrefUtil;
import com.chat.android.status.view.activity.StatusPrivacyActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import io.socket.client.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Status privacy chosen, stored and sent; the server shows my status only to whom it allows. Bob and Carol are my contacts. */
@RunWith(RobolectricTestRunner.class)
public class StatusPrivacyTest {

    /**
     * The same Application serves SessionManager and the contact database lookups, so the service
     * and the assertions see one state.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MessageService> service;
    private ActivityController<HomeScreen> homeScreen;
    /**
     * Server ids returned by TestSupport.register; the privacy prefs store these ids, not phone
     * numbers.
     */
    private String myId, bobId, carolId, daveId;
    /**
     * One socket per user, each asking the server as that user; stop closes them.
     */
    private Socket myPhone, bobPhone, carolPhone, davePhone;

    @Before
    public void signInWithContactsAndAStatus() throws Exception {
        // Bob's and Carol's numbers are kept apart from their ids because deviceContacts needs the
        // numbers.
        String bob = "60" + TestSupport.newNumber(), carol = "60" + TestSupport.newNumber();
        myId = TestSupport.register("60" + TestSupport.newNumber());
        bobId = TestSupport.register(bob);
        carolId = TestSupport.register(carol);
        daveId = TestSupport.register("60" + TestSupport.newNumber());
        // The current user is set before the service is created, so everything the service does is
        // done as me.
        SessionManager.getInstance(app).setCurrentUserID(myId);
        TestSupport.deviceContacts("Bob", bob, "Carol", carol);
        service = Robolectric.buildService(MessageService.class).create();
        // The count must be exactly 2: Dave is not in the device book, so only Bob and Carol can
        // be saved.
        TestSupport.await("contacts saved", 20, () -> CoreController.getContactSqliteDBintstance(app).getSavedScimboContacts().size() == 2);
        bobPhone = TestSupport.userSocket(bobId);
        carolPhone = TestSupport.userSocket(carolId);
        davePhone = TestSupport.userSocket(daveId);
        // my status, put on the server the way the app uploads one
        myPhone = TestSupport.userSocket(myId);
        // The doc id has the form userId-millis, the same form Peer.postStatus builds in the view
        // tests.
        String docId = myId + "-" + System.currentTimeMillis();
        // A single 3-byte chunk at offset 0 with FileEnd 1 makes this upload both first and last;
        // no reply is awaited for it.
        myPhone.emit("app/fileUpload", new JSONObject().put("from", myId).put("ImageName", docId + ".jpg").put("uploadType", "status")
                .put("buffer", new byte[]{1, 2, 3}).put("bufferAt", 0).put("FileEnd", 1));
        // This round trip blocks until the server answers sc_media_status_response, so every test
        // starts with the status already registered.
        ask(myPhone, "sc_media_status", "sc_media_status_response", new JSONObject().put("from", myId).put("doc_id", docId)
                .put("ImageName", docId + ".jpg").put("type", "1").put("payload", "hello"));
    }

    @After
    public void stop() {
        // The null checks cover a setup that failed before every socket was assigned.
        for (Socket socket : new Socket[]{myPhone, bobPhone, carolPhone, davePhone}) if (socket != null) socket.close();
        // Only the first test builds HomeScreen; the second opens the privacy screen directly.
        if (homeScreen != null) homeScreen.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    @Test
    public void onlyShareWithBobFromTheStatusMenu() throws Exception {
        homeScreen = Robolectric.buildActivity(HomeScreen.class).setup();
        HomeScreen home = homeScreen.get();
        shadowOf(home).clickMenuItem(R.id.status_privacy);
        // The intent HomeScreen started from the menu item is passed on, so the privacy screen
        // gets whatever that menu path puts in it.
        StatusPrivacyActivity privacy = Robolectric.buildActivity(StatusPrivacyActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        click(privacy, R.id.rb_only_share);
        // Row 0 must be Bob, as the stored id asserted below requires.
        tapRow(privacy, 0);
        // The counter is awaited, not read at once, because the selection shows only after the
        // rows are bound.
        TestSupport.await("1 selected", 10, () -> "1 selected".equals(text(privacy, R.id.tv_selected_count)));
        done(privacy);
        assertEquals("only_share", SharedPrefUtil.getPrivacyType());
        // With one contact chosen, the stored id list equals that single id, so no separator is
        // added for one entry.
        assertEquals(bobId, SharedPrefUtil.getSelectedContactIds());
        assertTrue(seesMyStatus(bobPhone, bobId));
        assertFalse(seesMyStatus(carolPhone, carolId));
    }

    @Test
    public void exceptAContactFoundBySearchThenAllContactsAgain() throws Exception {
        StatusPrivacyActivity privacy = Robolectric.buildActivity(StatusPrivacyActivity.class).setup().get();
        click(privacy, R.id.rb_my_contacts_except);
        ((EditText) privacy.findViewById(R.id.et_search)).setText("car");
        TestSupport.await("Carol found", 10, () -> rows(privacy).getAdapter().getItemCount() == 1);
        tapRow(privacy, 0);
        done(privacy);
        assertEquals(carolId, SharedPrefUtil.getSelectedContactIds());
        assertTrue(seesMyStatus(bobPhone, bobId));
        assertFalse(seesMyStatus(carolPhone, carolId));

        // reopened: the stored choice shows; another type starts empty; select all twice clears
        StatusPrivacyActivity again = Robolectric.buildActivity(StatusPrivacyActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.rb_my_contacts_except)).isChecked());
        TestSupport.await("Carol preselected", 10, () -> "1 selected".equals(text(again, R.id.tv_selected_count)));
        click(again, R.id.rb_only_share);
        // Switching to another privacy type starts from an empty selection instead of carrying
        // Carol over.
        assertEquals("0 selected", text(again, R.id.tv_selected_count));
        // Select all works as a toggle: the first press picks both contacts, the second clears
        // them.
        click(again, R.id.tv_select_all);
        assertEquals("2 selected", text(again, R.id.tv_selected_count));
        click(again, R.id.tv_select_all);
        assertEquals("0 selected", text(again, R.id.tv_selected_count));
        click(again, R.id.rb_my_contacts);
        done(again);
        assertEquals("my_contacts", SharedPrefUtil.getPrivacyType());
        assertTrue(seesMyStatus(bobPhone, bobId) && seesMyStatus(carolPhone, carolId));
        // my_contacts reaches only saved contacts, so Dave, who was never saved, must still not
        // see the status.
        assertFalse(seesMyStatus(davePhone, daveId));
    }

    private static void click(StatusPrivacyActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static RecyclerView rows(StatusPrivacyActivity activity) {
        return activity.findViewById(R.id.rv_privacy_contacts);
    }

    private static String text(StatusPrivacyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tapRow(StatusPrivacyActivity activity, int position) throws Exception {
        // The view holder can be missing until the RecyclerView has laid out its rows, so its
        // existence is awaited before the click.
        TestSupport.await("row " + position, 10, () -> rows(activity).findViewHolderForAdapterPosition(position) != null);
        // The click goes to the root_view inside the row, which is the view that takes the tap.
        rows(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.root_view).performClick();
    }

    /** Done: the toast, the screen closes, and the server's answer clears the waiting flag. */
    private static void done(StatusPrivacyActivity activity) throws Exception {
        // The toast and isFinishing are checked right after the click, so both must happen
        // synchronously inside the click handler.
        click(activity, R.id.btn_done);
        assertEquals("Your status privacy settings updated successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // read defaults to true, so a flag that was never written counts as still waiting; the
        // wait ends only when the flag is written false.
        TestSupport.await("server's answer", 20, () -> !SharedPrefUtil.read("status_privacy_is_waiting", true));
    }

    /** What the server gives the viewer when it asks for all statuses. */
    private boolean seesMyStatus(Socket viewer, String viewerId) throws Exception {
        // The request and its reply share the event name sc_get_media_status.
        JSONArray statuses = ask(viewer, "sc_get_media_status", "sc_get_media_status", new JSONObject().put("from", viewerId))
                .getJSONArray("statuses");
        for (int i = 0; i < statuses.length(); i++) {
            // Returns on the first status whose sender is me; an empty array gives false.
            if (myId.equals(statuses.getJSONObject(i).getString("from"))) return true;
        }
        return false;
    }

    private static JSONObject ask(Socket socket, String event, String replyEvent, JSONObject payload) throws Exception {
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        // The one-shot listener is registered before the emit, so a reply that arrives at once is
        // still caught, and only the first reply of that name completes the future.
        socket.once(replyEvent, args -> reply.complete((JSONObject) args[0]));
        socket.emit(event, payload);
        // get throws a TimeoutException after 20 seconds with no reply, which fails the calling
        // test.
        return reply.get(20, TimeUnit.SECONDS);
    }
}
