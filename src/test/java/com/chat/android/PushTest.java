/*
 * Tests the messaging service by starting it directly with a data message in the "data" extra,
 * then reading the notification posted under id 1 and its channel through Robolectric shadows.
 * setUp sets the current user and clears the service's static payload and chat lists. Those lists
 * then carry over from push to push within a test, so consecutive pushes add up to one grouped
 * notification with a summary count. A separate test starts the instance-ID service and checks
 * that one token reaches a local broadcast, shared preferences and the service's getter.
 */
package com.chat.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.FrameLayout;

import com.chat.android.app.utils.Getcontactname;
import com.chat.android.core.CoreController;
import com.chat.android.core.Session;
import com.chat.android.core.SessionManager;
import com.chat.android.core.model.ScimboContactModel;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** A push data message to a notification, and the push token (the push service's part played by starting the services). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * A random number for each test instance, so the own-message case can send from exactly the
     * signed-in user.
     */
    private final String me = "me" + TestSupport.newNumber();

    @Before
    public void setUp() {
        SessionManager.getInstance(app).setCurrentUserID(me);
        MyFirebaseMessagingService.messagepayload.clear();
        MyFirebaseMessagingService.chat.clear();
    }

    /** The push service starts the messaging service with the data message as extras. */
    private void push(JSONObject data) {
        Intent intent = new Intent(app, MyFirebaseMessagingService.class).putExtra("data", data.toString());
        // Flags 0 and start id 1. The tests read the notification right after push without idling
        // any looper, so they rely on the service posting it during onStartCommand.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private JSONObject data(String from, String type, String payload, String messageType, String secret) throws Exception {
        // msgId is sender, a dash, then payload, so two pushes from one sender with different
        // payloads get distinct ids; e.g. "u-x" with an empty payload gives "u-x-". The timestamp
        // is the current time as a string.
        return new JSONObject().put("message_type", messageType).put("secret_type", secret).put("from", from)
                .put("ContactMsisdn", "60112233").put("msgId", from + "-" + payload)
                .put("payload", payload).put("type", type).put("timestamp", String.valueOf(System.currentTimeMillis()));
    }

    private int background(Notification n) {
        // Inflates the notification's custom RemoteViews into a throwaway parent and reads the
        // root's background colour. It throws ClassCastException if that background is not a
        // ColorDrawable.
        return ((ColorDrawable) n.contentView.apply(app, new FrameLayout(app)).getBackground()).getColor();
    }

    @Test
    public void dataPushPostsTheNotificationWithTheSessionSettings() throws Exception {
        ScimboContactModel aisha = new ScimboContactModel();
        aisha.set_id("u-aisha");
        aisha.setFirstName("Aisha");
        // Saves the sender as a contact so the notification shows the first name instead of the
        // number.
        CoreController.getContactSqliteDBintstance(app).saveScimboContacts(Collections.singletonList(aisha));
        Session session = new Session(app);
        session.putlightPrefsName("Red");
        session.putvibratePrefsName("Long");

        // A type "0" text push and then a type "1" push with an empty payload. The expected big
        // text lists the later message first and renders type 1 as "Photo".
        push(data("u-aisha", "0", "hi there", "single_message", "0"));
        push(data("u-aisha", "1", "", "single_message", "0"));

        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Aisha : Photo\nAisha : hi there\n", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("2 new messages", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // The background must match the colour resource picked by the light preference saved
        // above, and the vibrate preference shows up as the channel's pattern.
        assertEquals(app.getResources().getColor(R.color.red), background(n));
        assertEquals("1", n.getChannelId());
        NotificationChannel channel = nm.getNotificationChannel("1");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertArrayEquals(new long[]{1000, 2000, 3000}, channel.getVibrationPattern());
        assertEquals("reply", n.actions[0].title.toString());
        assertEquals("com.chat.android.app.HomeScreen", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void ownPushesAndIncompletePushesShowNothingAndChatsAreCounted() throws Exception {
        // Three pushes that must be dropped: one from the current user, one without msgId, and one
        // with only a message type and a sender. None of them may post notification 1 or add to
        // the payload list.
        push(data(me, "0", "my own", "single_message", "0"));
        JSONObject noId = data("u-x", "0", "no id", "single_message", "0");
        noId.remove("msgId");
        push(noId);
        push(new JSONObject().put("message_type", "single_message").put("from", "u-x"));
        assertNull(shadowOf(nm).getNotification(1));
        assertEquals(0, MyFirebaseMessagingService.messagepayload.size());

        // a group message takes the group light; another sender makes a second chat: no reply action
        Session session = new Session(app);
        session.putlightPrefsNamegroup("None");
        session.putvibratePrefsName("Off");
        // Two group pushes from two senders make two chats, which the summary counts separately.
        push(data("u-x", "2", "", "group_message", "0"));
        push(data("u-y", "14", "", "group_message", "0"));
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("2 messages from 2 chats", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals(app.getResources().getColor(R.color.transparent1), background(n));
        assertFalse(nm.getNotificationChannel("1").shouldVibrate());
        assertNull(n.actions);
        // A sender id with no saved contact falls back to the number passed in.
        assertEquals("60777", new Getcontactname(app).getSendername("u-unknown", "60777"));
    }

    @Test
    public void tokenRefreshStoresAndBroadcastsTheToken() {
        final String[] broadcast = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast[0] = intent.getStringExtra("token");
            }
        }, new IntentFilter("registrationComplete"));
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        // Idling delivers the local broadcast to the receiver before the assertions read it.
        ShadowLooper.idleMainLooper();

        // The expected token is whatever the instance-ID library returns here; the test only
        // checks that all three places agree with it.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, broadcast[0]);
        assertEquals(token, app.getSharedPreferences("ah_firebase", 0).getString("regId", null));
        assertEquals(token, MyFirebaseInstanceIDService.getFCMToken(app));
    }
}
