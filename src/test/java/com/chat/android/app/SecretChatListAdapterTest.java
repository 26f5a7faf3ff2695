/*
 * Drives SecretChatListAdapter inside a real FastScrollRecyclerView in a Robolectric activity,
 * then reads the bound ViewHolderChat rows back. It checks names, previews, date labels, mute
 * icons, unread badges, click callbacks, filtering and section names. bind builds a new adapter
 * and list for each set of chats and records every callback into the shared clicks list. row
 * forces a measure and layout pass before each lookup. Every chat comes from TestSupport.chat and
 * is owned by the field me, which bind also sets as the session's current user.
 */
package com.chat.android.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.chat.android.TestSupport;
import com.chat.android.app.adapter.SecretChatListAdapter;
import com.chat.android.app.adapter.ViewHolderChat;
import com.chat.android.app.utils.UserInfoSession;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.ShortcutBadgeManager;
import com.chat.android.core.model.MessageItemChat;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The secret chat list, bound to a RecyclerView in an activity. */
@RunWith(RobolectricTestRunner.class)
public class SecretChatListAdapterTest {

    /**
     * One day in milliseconds, used to place a chat's timestamp yesterday or several days back.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Activity activity;
    /**
     * Default owner id for tests that need no server account; the first test replaces it with a
     * registered id before building any chat, because chat() and bind both read it.
     */
    private String me = "me1";
    private SecretChatListAdapter adapter;
    private FastScrollRecyclerView list;
    /**
     * Each entry is "click" or "long", then "row" or "picture", then the sender name, appended by
     * the listener set in bind; tests compare its toString.
     */
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void showsARowPerChatWithThePictureFromTheServer() throws Exception {
        // Assigned before any chat() call, since chat() passes me as the owner of every chat.
        me = TestSupport.register("60" + TestSupport.newNumber());
        String friend = TestSupport.register("60" + TestSupport.newNumber());
        // Uploads the app's own profile drawable so the server holds a picture for the friend that
        // the row can load.
        TestSupport.uploadAvatar(friend, Files.readAllBytes(Paths.get("src/main/res/drawable/personprofile.png")));
        long now = System.currentTimeMillis();
        // The second chat has type "1" and null text, which the row should show as "Image". It is
        // one day old, so its date label should read "Yesterday".
        bind(chat(friend, "Aisha", "0", "Hello there", now), chat("b0b", "Bob", "1", null, now - DAY));

        // Picasso's dispatcher batches its results after 200 ms of the paused Robolectric clock.
        TestSupport.await("the friend's picture", 20, () -> {
            // Each poll advances the paused main looper by 50 ms so Picasso's batched delivery can
            // run. The check passes once the row's drawable class is PicassoDrawable.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return "PicassoDrawable".equals(row(0).storeImage.getDrawable().getClass().getSimpleName());
        });
        // The time label uses "h:mm a" in the default locale, so the expected value is formatted
        // the same way instead of being fixed text.
        assertEquals("Aisha|Hello there|" + new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(now)), text(0));
        assertEquals("Bob|Image|Yesterday", text(1));
        // The click goes through the listener set in bind, which reports "row" because the clicked
        // view is the holder's itemView.
        row(1).itemView.performClick();
        assertEquals("[click row Bob]", clicks.toString());
    }

    @Test
    public void previewFollowsTheMessageTypeOrTheTyping() {
        // These codes line up with the previews array below by index: "0" shows the text itself,
        // "1" gives "Image" through "6" giving "Document", and "9" gives an empty preview.
        String[] types = {"0", "1", "2", "3", "4", "5", "6", "9"};
        // Three extra slots follow the typed chats: one with no type, one direct chat that is
        // typing, and one group chat that is typing.
        MessageItemChat[] chats = new MessageItemChat[types.length + 3];
        for (int i = 0; i < types.length; i++) chats[i] = chat("u" + i, "User" + i, types[i], "text " + i, 0);
        chats[types.length] = chat("n", "NoType", null, "hidden", 0);
        chats[types.length + 1] = chat("t", "Typing", "0", "old text", 0);
        // A non-zero typing time makes the row show only the typing label, so "old text" must not
        // appear and index 9 expects "typing...".
        chats[types.length + 1].setTypingAt(1);
        chats[types.length + 2] = chat("g", "Group", "0", "old text", 0);
        // A message id with a group segment plus a typing person makes the label carry that
        // person's name before "typing...".
        chats[types.length + 2].setMessageId("x-g-group1-1");
        chats[types.length + 2].setTypingAt(1);
        chats[types.length + 2].setTypePerson("Dan");
        bind(chats);

        String[] previews = {"text 0", "Image", "Video", "Audio", "Weblink", "Contact", "Document", "", "", "typing...", "Dan typing..."};
        for (int i = 0; i < previews.length; i++) {
            ViewHolderChat h = row(i);
            // Hidden views count as empty and the two visible texts are concatenated, so each row
            // yields one string whichever of the two views it shows.
            String shown = h.newMessage.getVisibility() == View.VISIBLE ? h.newMessage.getText().toString() : "";
            if (h.tvTyping.getVisibility() == View.VISIBLE) shown += h.tvTyping.getText();
            assertEquals("row " + i, previews[i], shown);
        }
    }

    @Test
    public void dateLabelIsTheTimeTodayYesterdayOrTheDate() {
        long now = System.currentTimeMillis();
        // Two malformed timestamps: "12:30" still binds the name and text with an empty date,
        // checked through text(5). "0", like having no timestamp, gives an empty date.
        MessageItemChat bad = chat("e", "Bad", "0", "x", 0);
        bad.setTS("12:30");
        MessageItemChat zero = chat("z", "Zero", "0", "x", 0);
        zero.setTS("0");
        bind(chat("a", "Today", "0", "x", now), chat("b", "Yest", "0", "x", now - DAY),
                chat("c", "Older", "0", "x", now - 3 * DAY),
                chat("d", "Old", "0", "x", new GregorianCalendar(2021, 2, 14, 23, 59).getTimeInMillis()),
                chat("f", "NoTs", "0", "x", 0), bad, zero);

        assertEquals(new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(now)), row(0).newMessageDate.getText().toString());
        assertEquals("Yesterday", row(1).newMessageDate.getText().toString());
        // Anything older than yesterday uses "dd MMM yyyy" with English month names, whatever the
        // device locale.
        assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date(now - 3 * DAY)), row(2).newMessageDate.getText().toString());
        assertEquals("14 Mar 2021", row(3).newMessageDate.getText().toString());
        assertEquals("", row(4).newMessageDate.getText().toString());
        assertEquals("Bad|x|", text(5));
        assertEquals("", row(6).newMessageDate.getText().toString());
    }

    @Test
    public void muteIconAndUnreadBadgeFollowTheStores() {
        // Only the first entry, with status "1" and a final argument of true, should show the mute
        // icon, as the mute array below expects.
        CoreController.getContactSqliteDBintstance(activity).updateMuteStatus(me, "m1", "c1", "1", true);
        CoreController.getContactSqliteDBintstance(activity).updateMuteStatus(me, "m2", "c2", "0", true);
        CoreController.getContactSqliteDBintstance(activity).updateMuteStatus(me, "m3", "c3", "1", false);
        UserInfoSession convIds = new UserInfoSession(activity);
        ShortcutBadgeManager badges = new ShortcutBadgeManager(activity);
        // A row finds its conversation id under the key me-other-secret, then its badge count
        // under that id. The m2 chat maps to a count of zero, so no badge shows. The m3 chat has
        // no mapping, and the 5 stored under an empty id must not appear for it.
        convIds.setChatConvId(me + "-m1-secret", "c1");
        badges.setSingleBadgeCount("c1", 7);
        convIds.setChatConvId(me + "-m2-secret", "c2");
        badges.setSingleBadgeCount("c2", 0);
        badges.setSingleBadgeCount("", 5);
        bind(chat("m1", "Muted", "0", "x", 0), chat("m2", "Unmuted", "0", "x", 0), chat("m3", "NotSecret", "0", "x", 0));

        int[] mute = {View.VISIBLE, View.GONE, View.GONE};
        int[] badge = {View.VISIBLE, View.GONE, View.GONE};
        for (int i = 0; i < 3; i++) {
            assertEquals("mute " + i, mute[i], row(i).mute_chatlist.getVisibility());
            assertEquals("badge " + i, badge[i], row(i).newMessageCount.getVisibility());
        }
        // The badge shows the stored count as its text.
        assertEquals("7", row(0).newMessageCount.getText().toString());
    }

    @Test
    public void filterBySenderNameThenClicksAndSections() throws Exception {
        bind(chat("a", "Jane", "0", "x", 0), chat("b", "Bob", "0", "x", 0), chat("c", "ANDY", "0", "x", 0));

        // Matching is a case-insensitive substring test on the sender name, so "An" keeps two of
        // the three chats in their original order.
        assertEquals("Jane,ANDY", filter("An"));
        assertEquals("", filter("zz"));
        assertEquals("Bob", filter("bo"));
        // After filtering, position 0 is the single match. The listener tells the picture from the
        // row by comparing the view with the holder's itemView.
        row(0).itemView.performClick();
        row(0).storeImage.performClick();
        row(0).storeImage.performLongClick();
        assertEquals("[click row Bob, click picture Bob, long row Bob]", clicks.toString());
        // An empty query restores every chat in its bound order.
        assertEquals("Jane,Bob,ANDY", filter(""));
        // Section names are the first letter of each sender name, upper-cased.
        assertEquals("J B A", adapter.getSectionName(0) + " " + adapter.getSectionName(1) + " " + adapter.getSectionName(2));
    }

    /**
     * Filtering publishes its result asynchronously. count starts at -1 and is set by the
     * FilterListener, so the wait ends only after publication. The method returns the sender names
     * of the first count rows, comma-joined, or empty text when nothing matches.
     */
    private String filter(String query) throws Exception {
        int[] count = {-1};
        adapter.getFilter().filter(query, n -> count[0] = n);
        TestSupport.await("filter " + query, 10, () -> count[0] >= 0);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < count[0]; i++) names.append(i > 0 ? "," : "").append(row(i).storeName.getText());
        return names.toString();
    }

    private MessageItemChat chat(String other, String name, String type, String text, long ts) {
        return TestSupport.chat(me, other, name, type, text, ts);
    }

    /**
     * Each call replaces the adapter, the list and the activity's content view, so holders from
     * earlier calls are gone. The listener reads the adapter field, so positions resolve against
     * the latest and possibly filtered data.
     */
    private void bind(MessageItemChat... chats) {
        SessionManager.getInstance(activity).setCurrentUserID(me);
        ArrayList<MessageItemChat> data = new ArrayList<>();
        for (MessageItemChat chat : chats) data.add(chat);
        adapter = new SecretChatListAdapter(activity, data);
        adapter.setChatListItemClickListener(new SecretChatListAdapter.ChatListItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                clicks.add("click " + (v == row(position).itemView ? "row " : "picture ") + adapter.getItem(position).getSenderName());
            }

            @Override
            public void onItemLongClick(View v, int position) {
                clicks.add("long " + (v == row(position).itemView ? "row " : "picture ") + adapter.getItem(position).getSenderName());
            }
        });
        list = new FastScrollRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
    }

    private ViewHolderChat row(int position) {
        // A forced measure and layout at a fixed 1080 by 1920 makes the list create and bind
        // holders for visible positions. A position beyond that area would give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return (ViewHolderChat) list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Joins name, preview and date with "|" so one assertion covers all three texts of a row.
     */
    private String text(int position) {
        ViewHolderChat h = row(position);
        return h.storeName.getText() + "|" + h.newMessage.getText() + "|" + h.newMessageDate.getText();
    }
}
