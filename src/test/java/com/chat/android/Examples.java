/*
 * Robolectric runs that print how two parts behave: the secret chat list adapter inside a real
 * RecyclerView, and the Celebrity_DB post store. The chat run registers users through TestSupport
 * and seeds mute, conversation id and unread badge state. It then binds five chats and steps the
 * paused main looper until the avatar loads. Finally it prints the rows, filter results, clicks
 * and fast-scroll sections. The post run takes two items through insert, thumbnail updates, status
 * changes, a comment status update and a final clear, printing each query's rows.
 */
package com.chat.android;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chat.android.app.adapter.SecretChatListAdapter;
import com.chat.android.app.adapter.ViewHolderChat;
import com.chat.android.app.model.Celebrity_DB;
import com.chat.android.app.model.CreatePost_Model;
import com.chat.android.app.utils.UserInfoSession;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.ShortcutBadgeManager;
import com.chat.android.core.model.MessageItemChat;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * README examples of the parts whose callers lie outside this program (not a test; run by name):
 * mvn -B -q test -Dtest=Examples  (or -Dtest=Examples#secretChatList, -Dtest=Examples#postStore)
 */
@RunWith(RobolectricTestRunner.class)
public class Examples {

    /** The secret chat list in an activity, with a row per chat, then a filter and clicks. */
    @Test
    public void secretChatList() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both users come from TestSupport.register; me becomes the session user below, and only
        // alice gets a picture uploaded.
        String me = TestSupport.register("60" + TestSupport.newNumber());
        String alice = TestSupport.register("60" + TestSupport.newNumber());
        // The relative path is resolved from the working directory, so the run must start at the
        // module root.
        TestSupport.uploadAvatar(alice, Files.readAllBytes(Paths.get("src/main/res/drawable/personprofile.png")));
        // The mute entry and the conversation id below are keyed by this user id, for example me +
        // "-carol-secret".
        SessionManager.getInstance(activity).setCurrentUserID(me);
        // Bob's chat is muted; Carol's conversation has 4 unread messages.
        CoreController.getContactSqliteDBintstance(activity).updateMuteStatus(me, "bob", "conv-bob", "1", true);
        new UserInfoSession(activity).setChatConvId(me + "-carol-secret", "conv-carol");
        // The badge is keyed by the conversation id set on the line above, which ties that chat to
        // 4 unread.
        new ShortcutBadgeManager(activity).setSingleBadgeCount("conv-carol", 4);

        long now = System.currentTimeMillis();
        ArrayList<MessageItemChat> chats = new ArrayList<>();
        chats.add(TestSupport.chat(me, alice, "Alice", "0", "See you at six", now));
        // Message times differ: now, 24 hours earlier (86,400,000 ms), a fixed calendar time and
        // 0.
        chats.add(TestSupport.chat(me, "bob", "Bob", "1", null, now - 24 * 3600 * 1000L));
        chats.add(TestSupport.chat(me, "carol", "Carol", "3", null, new GregorianCalendar(2021, 2, 14, 9, 30).getTimeInMillis()));
        chats.add(TestSupport.chat(me, "dave", "Dave", "6", null, now));
        // Index 3 is dave because rows are added in order; his chat gets a typing time equal to
        // now.
        chats.get(3).setTypingAt(now);
        chats.add(TestSupport.chat(me, "erin", "Erin", "4", null, 0));

        SecretChatListAdapter adapter = new SecretChatListAdapter(activity, chats);
        adapter.setChatListItemClickListener(new SecretChatListAdapter.ChatListItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Tells a whole-row click from a picture click by whether the clicked view is a
                // ViewGroup.
                System.out.println("  click on " + (v instanceof ViewGroup ? "row" : "picture") + " of " + adapter.getItem(position).getSenderName());
            }

            @Override
            public void onItemLongClick(View v, int position) {
                System.out.println("  long click on " + adapter.getItem(position).getSenderName());
            }
        });
        FastScrollRecyclerView list = new FastScrollRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Picasso's dispatcher batches its results after 200 ms of the (paused) Robolectric clock, so the clock moves on.
        TestSupport.await("Alice's picture", 20, () -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // layout forces a measure and layout pass, so view holders exist without a real
            // window.
            return layout(list).findViewHolderForAdapterPosition(0) != null && "PicassoDrawable".equals(row(list, 0).storeImage.getDrawable().getClass().getSimpleName());
        });
        System.out.println("Secret chats:");
        printRows(list, adapter);

        // The queries run in order and end with an empty one, which leaves the full list for the
        // clicks below.
        for (String query : new String[]{"ar", "e", ""}) {
            // A one-element array lets the lambda store the result; -1 means the filter has not
            // finished.
            int[] count = {-1};
            // android.widget.Filter works off the main thread and reports the filtered row count
            // to the listener, hence the wait.
            adapter.getFilter().filter(query, n -> count[0] = n);
            TestSupport.await("filter", 10, () -> count[0] >= 0);
            // Laying out again creates holders for the filtered rows before their names are read.
            layout(list);
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < adapter.getItemCount(); i++) names.append(' ').append(row(list, i).storeName.getText());
            System.out.println("Filter \"" + query + "\":" + names);
        }
        System.out.println("Clicks:");
        // Row 0 gets a whole-row click, row 1 a picture click and row 2 a long click; the listener
        // above prints each one.
        row(list, 0).itemView.performClick();
        row(list, 1).storeImage.performClick();
        row(list, 2).itemView.performLongClick();
        StringBuilder sections = new StringBuilder();
        // Section names are asked for every remaining row in adapter order.
        for (int i = 0; i < adapter.getItemCount(); i++) sections.append(' ').append(adapter.getSectionName(i));
        System.out.println("Fast-scroll sections:" + sections);
    }

    /** The post store: two items of a post go in, get thumbnails, upload, and are cleared. */
    @Test
    public void postStore() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Celebrity_DB db = new Celebrity_DB(activity);
        ArrayList<CreatePost_Model> items = new ArrayList<>();
        // The doc ids end in -1 and -2, and item() takes ids 1 and 2 from the text after the last
        // dash.
        items.add(item("u1", "u1-post7-1", "/sdcard/DCIM/beach.jpg", true));
        items.add(item("u1", "u1-post7-2", "/sdcard/DCIM/surf.mp4", false));
        // Both items go in under post id post7 with one shared text.
        db.insertCelebrityPost(items, "Hello from the beach!", "post7");
        print("Stored, not uploaded", db.getMyUnUploadedPost());

        db.update_ThumbNail("u1-post7-1", "thumb_beach.jpg");
        db.update_VideoThumbNail("u1-post7-2", "thumb_surf.jpg");
        // Only the first item is marked uploading, so the two queries printed next can be compared
        // on it.
        db.updatePostStatus("u1-post7-1", Celebrity_DB.UPLOADING);
        print("Not uploaded", db.getMyUnUploadedPost());
        print("Not uploaded or uploading", db.NewgetMyUnUploadedPost());
        db.updatePostStatus("u1-post7-1", Celebrity_DB.UPLOADED);
        db.updatePostStatus("u1-post7-2", Celebrity_DB.UPLOADED);
        print("Posted (post7)", db.getPostingData("post7"));
        System.out.println("Payload of post7: " + db.getPayLoad("post7"));

        // Inserts a comment row with only its user and id set, which gives
        // CommentUploadStatusUpdate a row to change.
        db.getWritableDatabase().execSQL("INSERT INTO table_comments (comment_userid, comment_id) VALUES (?, ?)", new Object[]{"u1", "c1"});
        db.CommentUploadStatusUpdate("c1", Celebrity_DB.UPLOAD_SUCCESS);
        // simpleQueryForLong reads the first column of the first row and throws if no row matches.
        System.out.println("Comment c1 upload status: " + db.getReadableDatabase().compileStatement(
                "SELECT comment_uploadstatus FROM table_comments WHERE comment_id = 'c1'").simpleQueryForLong());

        // The last two prints show what remains after clearing.
        db.clear_Celebrity_DB();
        print("After clear, not uploaded or uploading", db.NewgetMyUnUploadedPost());
        System.out.println("Payload of post7 after clear: " + db.getPayLoad("post7"));
    }

    private static FastScrollRecyclerView layout(FastScrollRecyclerView list) {
        // A fixed 1080 by 1920 px size in exact mode lets the list lay out rows without an
        // attached window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static ViewHolderChat row(FastScrollRecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for positions with no bound holder, such
        // as rows off screen.
        return (ViewHolderChat) list.findViewHolderForAdapterPosition(position);
    }

    private static void printRows(FastScrollRecyclerView list, SecretChatListAdapter adapter) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolderChat h = row(list, i);
            // A PicassoDrawable means the image came through Picasso; anything else is reported as
            // the default picture.
            String picture = "PicassoDrawable".equals(h.storeImage.getDrawable().getClass().getSimpleName()) ? "picture from server" : "default picture";
            // The columns are name, message or typing text, date, mute flag, unread count and
            // picture source; hidden views print as empty.
            System.out.println(String.format("  %-6s| %-15s| %-12s| %-6s| %-9s| %s", h.storeName.getText(), shown(h.newMessage) + shown(h.tvTyping),
                    h.newMessageDate.getText(), h.mute_chatlist.getVisibility() == View.VISIBLE ? "muted" : "",
                    h.newMessageCount.getVisibility() == View.VISIBLE ? h.newMessageCount.getText() + " unread" : "", picture));
        }
    }

    private static String shown(TextView view) {
        // Hidden views count as empty text, so only what is on screen is printed.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static CreatePost_Model item(String userId, String docId, String path, boolean image) {
        CreatePost_Model model = new CreatePost_Model();
        model.setUserId(userId);
        model.setDocId(docId);
        // The id is the part after the last dash; for example, u1-post7-2 gives 2.
        model.setId(docId.substring(docId.lastIndexOf('-') + 1));
        model.setLocalPath(path);
        model.setImage(image);
        // Exactly one of image and video is set on each item.
        model.setVideo(!image);
        return model;
    }

    private static void print(String title, ArrayList<CreatePost_Model> posts) {
        System.out.println(title + ": " + posts.size());
        for (CreatePost_Model p : posts) {
            // Each line shows doc id, media kind, local path and the stored file name.
            System.out.println("  " + p.getDocId() + " " + (p.isImage() ? "image " : "video ") + p.getLocalPath() + " file=" + p.getFileName());
        }
    }
}
