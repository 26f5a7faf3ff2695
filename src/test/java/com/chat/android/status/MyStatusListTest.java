/*
 * Stores two image statuses for the signed-in user and opens HomeScreen and MyStatusListActivity
 * before MessageService is started. It then follows the statuses through upload, a view reported
 * by a second socket client, selection, forward and delete. The list is newest first, so row 0 is
 * the newer status and row 1 the older one throughout. row() idles the main looper before fetching
 * a holder, and texts() collects one TextView's text from every adapter row. The finally block
 * releases the second socket, the service, the event recorder and both activities even when an
 * assertion fails.
 */
package com.chat.android.status;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.chat.android.R;
import com.chat.android.TestSupport;
import com.chat.android.app.HomeScreen;
import com.chat.android.app.ShareFromThirdPartyAppActivity;
import com.chat.android.core.CoreController;
import com.chat.android.core.socket.MessageService;
import com.chat.android.status.model.*;
import com.chat.android.status.view.activity.MyStatusListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.*;

import java.io.File;
import java.time.Duration;
import java.util.*;

import io.socket.client.IO;
import io.socket.client.Socket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyStatusListTest {

    /** Waiting... / Sending... then the time, a view count, selection with the count, Back, forward, delete. */
    @Test
    public void myStatusesUploadGetSeenAndAreForwardedAndDeleted() throws Exception {
        String me = StatusTestSupport.signIn();
        StatusDB db = CoreController.getStatusDB(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 2; i++) {  // two pictures sent at once from the caption screen
            StatusModel status = new StatusModel();
            status.setUserId(me);
            status.setImage(true);
            status.setLocalPath(StatusTestSupport.jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), i + ".jpg"), 64).getPath());
            db.insertNewStatus(Collections.singletonList(status), me);
        }
        // getMyAllStatus is newest first, so index 1 is the older status.
        String older = db.getMyAllStatus().get(1).getDocId(), newer = db.getMyAllStatus().get(0).getDocId();
        // The app starts: its status tab starts the older upload before MessageService runs.
        StatusTestSupport.Events events = new StatusTestSupport.Events();
        ActivityController<HomeScreen> home = Robolectric.buildActivity(HomeScreen.class).setup();
        // HomeScreen is paused and stopped so the list screen is the one in front.
        home.pause().stop();
        ActivityController<MyStatusListActivity> controller = Robolectric.buildActivity(MyStatusListActivity.class).setup();
        MyStatusListActivity list = controller.get();
        // Before the service exists, one upload is already under way and the other is queued.
        assertEquals(List.of("Waiting...", "Sending..."), texts(list, R.id.tv_my_status_time));  // newest first

        ServiceController<MessageService> service = StatusTestSupport.startService(events);
        Socket viewer = null;
        try {
            TestSupport.await("both uploaded", 30, () -> db.uploadStatus(older) + db.uploadStatus(newer) == 2 * StatusDB.UPLOADED);
            // The refresh reloads the rows from StatusDB, so the upload times replace the waiting
            // and sending labels.
            list.onRefresh();  // pull to refresh
            assertEquals(List.of("Just now", "Just now"), texts(list, R.id.tv_my_status_time));
            assertEquals(List.of("0", "0"), texts(list, R.id.iv_my_status_count));

            // Another user sees the older status; the server tells me; the list reloads a second later.
            IO.Options options = new IO.Options();
            // forceNew gives this client its own connection instead of sharing the service's
            // manager for the same server.
            options.forceNew = true;
            viewer = IO.socket("https://chat.example/", options).connect();
            // The ack comes from a freshly registered user; status "3" is what the stored status
            // of the status reads back as below.
            viewer.emit("sc_media_status_ack", new JSONObject().put("from", TestSupport.register("60" + TestSupport.newNumber()))
                    .put("to", me).put("doc_id", older).put("status", "3"));
            TestSupport.await("seen by the viewer", 20, () -> events.last("sc_media_message_status_update") != null);
            // The list reloads one second after the update event, so the looper is advanced by a
            // second rather than only idled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Only the older status, in row 1, counts the view.
            assertEquals(List.of("0", "1"), texts(list, R.id.iv_my_status_count));
            // The numeric key is the part of the doc id after the user id and its dash; for
            // example "<me>-42" gives 42.
            assertEquals("3", db.getStatusOfStatus(Long.parseLong(older.substring(me.length() + 1))));

            RecyclerView rows = list.findViewById(R.id.rv_my_status_list);
            TextView title = list.findViewById(R.id.tv_title);
            // A long click starts selection and the title shows the count; later plain clicks add
            // rows to it.
            row(rows, 0).performLongClick();
            assertEquals("1", title.getText().toString());
            row(rows, 1).performClick();
            assertEquals("2", title.getText().toString());
            assertEquals(View.VISIBLE, list.findViewById(R.id.iv_delete).getVisibility());
            list.onBackPressed();  // Back clears the selection and stays
            assertFalse(list.isFinishing());
            assertEquals("My status", title.getText().toString());
            assertEquals(View.GONE, list.findViewById(R.id.iv_forward).getVisibility());
            row(rows, 0).performLongClick();
            // Pausing and resuming reloads the list, which discards the selection made just
            // before.
            controller.pause().resume();  // the reload drops the selection, and its icons and count with it
            assertEquals("My status", title.getText().toString());
            assertEquals(View.GONE, list.findViewById(R.id.iv_delete).getVisibility());

            row(rows, 1).performLongClick();
            list.findViewById(R.id.iv_forward).performClick();
            Intent share = shadowOf(list).getNextStartedActivity();
            assertEquals(ShareFromThirdPartyAppActivity.class.getName(), share.getComponent().getClassName());
            // The forwarded statuses travel as a serializable List in EXTRA_TEXT.
            List<?> shared = (List<?>) share.getSerializableExtra(Intent.EXTRA_TEXT);
            assertEquals(1, shared.size());
            assertEquals(older, ((StatusModel) shared.get(0)).getDocId());

            list.findViewById(R.id.iv_delete).performClick();  // the server is asked; the row goes on its reply
            // The screen closes at once while the row is removed only on the server's reply, so
            // the test then waits on the database.
            assertTrue(list.isFinishing());
            TestSupport.await("deleted", 20, () -> db.getStatusCountByDocId(older) == 0);
            assertEquals(1, db.getMyAllStatus().size());
        } finally {
            if (viewer != null) viewer.disconnect();
            service.destroy();
            events.close();
            controller.pause().stop().destroy();
            home.destroy();
        }
    }

    private static View row(RecyclerView rows, int position) {
        // Idling runs pending layout passes; without it the holder for a row not yet bound can be
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> texts(MyStatusListActivity list, int id) {
        RecyclerView rows = list.findViewById(R.id.rv_my_status_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(rows, i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
