/*
 * Turns incoming Firebase data pushes into one custom chat notification that sums up every push
 * received while the process lives. onMessageReceived parses the data map into JSON and passes it
 * to handleDataMessage, which reads the message and secret types and calls CustomshowNotification.
 * That method ignores pushes sent by the current user, records the sender in the static chat list
 * and appends a one-line summary to the static messagepayload list. It then rebuilds the
 * notification from both lists. The background color comes from the single or group light
 * preference and the vibration from the vibrate preference, both read from Session.
 */
package com.chat.android;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.chat.android.app.HomeScreen;
import com.chat.android.app.utils.AppUtils;
import com.chat.android.app.utils.Getcontactname;
import com.chat.android.app.utils.UserInfoSession;
import com.chat.android.core.Session;
import com.chat.android.core.SessionManager;
import com.chat.android.core.message.IncomingMessage;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The helper fields below are set only inside onMessageReceived, so they are null until the first
 * message arrives and are rebuilt on each one.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Refreshed from SessionManager on each message and compared with the push's "from" value to
     * drop the user's own messages.
     */
    String uniqueCurrentID = "";
    /**
     * Vibration patterns in milliseconds, where the first value is the delay before vibrating and
     * on and off times then alternate; def starts at once, vibrates 500 ms, then pauses 1000 ms.
     */
    long[] def = {0, 500, 1000};
    long[] shortv = {500, 1000, 2000};
    long[] longv = {1000, 2000, 3000};
    /**
     * Static, so lines build up across pushes for the life of the process; this class only ever
     * adds to it, and its size is the message count shown.
     */
    public static ArrayList<String> messagepayload = new ArrayList<>();
    /**
     * Static list of sender and secret-flag pairs; its size is the chat count shown and decides
     * whether the reply action appears.
     */
    public static ArrayList<HashMap<String, Boolean>> chat = new ArrayList<>();
    private String Job_status_message = "";

    private Session session;
    Getcontactname getcontactname;
    private UserInfoSession userInfoSession;
    private IncomingMessage incomingMsg;

    /**
     * Formats an epoch time in the device's default time zone; for example, with "h:mm a" a local
     * time of 13:05 prints as "1:05 PM" in an English locale.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * A push that carries only a notification payload is logged and then dropped; only a data
     * payload leads to a notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e(TAG, "From: " + remoteMessage.getFrom());
        System.out.println("--------FCM Received-------" + remoteMessage);

        if (remoteMessage == null)
            return;

        incomingMsg = new IncomingMessage(this);

        session = new Session(MyFirebaseMessagingService.this);
        userInfoSession = new UserInfoSession(MyFirebaseMessagingService.this);
        getcontactname = new Getcontactname(MyFirebaseMessagingService.this);

        // Read on each message, so a change of signed-in user is seen by the next push.
        uniqueCurrentID = SessionManager.getInstance(this).getCurrentUserID();

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());

            try {
                // The data map's string form is parsed as JSON, and handleDataMessage then expects
                // a nested "data" object inside it; any parse or handling error is only logged,
                // and no notification appears.
                JSONObject object = new JSONObject(remoteMessage.getData().toString());
                handleDataMessage(object);

            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

    }

    private void handleDataMessage(JSONObject json) {
        Log.e(TAG, "push json: " + json.toString());
        try {
            // A missing "data", "message_type" or "secret_type" throws here and ends the handling
            // with a log line.
            JSONObject data = json.getJSONObject("data");
            String messageType = data.getString("message_type");
            String secretType = data.getString("secret_type");
            boolean secureType = false;
            // A secret_type of "1", in any letter case, marks the push as secret; any other value,
            // such as "0", does not.
            if (secretType.equalsIgnoreCase("1")) {
                secureType = true;
            } else {
                secureType = false;
            }

            // A message_type of "single_message" picks the single-chat light preference, and
            // anything else picks the group one.
            CustomshowNotification(data, messageType.equalsIgnoreCase("single_message"), secureType);
            Log.e("FCM Notification", data.toString(1));
        } catch (JSONException e) {
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Every field read here is required, because getString throws JSONException when one is
     * absent; that exception is caught at the end, and no notification is posted. A non-numeric
     * "type" throws NumberFormatException instead, which is passed up to the general catch in
     * handleDataMessage. session and getcontactname must already have been set by
     * onMessageReceived.
     */
    @SuppressLint("RestrictedApi")
    public void CustomshowNotification(JSONObject dataJob, boolean isSingleMessage, boolean isSecret) {
        String shortMessage = "";
        try {
            String from = dataJob.getString("from");
            // The current user's own messages are skipped, and the IDs are compared without regard
            // to letter case.
            if (!from.equalsIgnoreCase(uniqueCurrentID)) {
                System.out.println("data+data" + dataJob + "");
                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.customnotification);
                // A fixed ID means each push replaces the previous notification, which is why the
                // text is rebuilt from the whole list each time.
                final int NOTIFY_ID = 1; // ID of notification
                String id = "1"; // default_channel_id
                PendingIntent pendingIntent;
                NotificationCompat.Builder builder;
                NotificationManager notifManager = null;
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                java.util.Date resultdate = new Date();
                SimpleDateFormat ft = new SimpleDateFormat("H:mm a");
                String contactMsisdn = dataJob.getString("ContactMsisdn");
                // The name used as the line prefix comes from Getcontactname, which is given both
                // the sender ID and the contact number.
                shortMessage = getcontactname.getSendername(from, contactMsisdn);

                HashMap<String, Boolean> hash = new HashMap<>();
                // Keyed by the sender, so chat holds one entry per sender and isSecret value, and
                // chat.size() counts the chats.
                hash.put(from, isSecret);

                // contains relies on HashMap content equality, so a fresh map holding the same
                // pair matches the stored one.
                if (!chat.contains(hash)) {
                    chat.add(hash);
                }

                String message_id = dataJob.getString("msgId");

                String payload = dataJob.getString("payload");
                String type = dataJob.getString("type");
                // The chat entry is added before this check, so a type outside the listed codes,
                // such as 7, still counts its chat but adds no line.
                int typeNumber = Integer.parseInt(type);
                if (typeNumber == 0) {
                    if (payload == null) {
                        return;
                    }

                    messagepayload.add(shortMessage + " : " + payload + "\n");
                } else if (2 == typeNumber) {
                    messagepayload.add(shortMessage + " : Video\n");
                } else if (1 == typeNumber) {
                    messagepayload.add(shortMessage + " : Photo\n");
                } else if (3 == typeNumber) {
                    messagepayload.add(shortMessage + " : Audio\n");
                } else if (5 == typeNumber) {
                    messagepayload.add(shortMessage + " : Contact\n");
                } else if (4 == typeNumber) {
                    messagepayload.add(shortMessage + " : Weblink\n");
                } else if (14 == typeNumber) {
                    messagepayload.add(shortMessage + " : Location\n");
                } else if (6 == typeNumber) {
                    messagepayload.add(shortMessage + " : Document\n");
                }


                String time = getDate(AppUtils.parseLong(dataJob.getString("timestamp")), "h:mm a");
                String imageUrl = uniqueCurrentID.concat("-").concat("");


                Intent intent = new Intent(this, HomeScreen.class);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across pushes,
                // and both a tap and the reply action open HomeScreen.
                pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // From O the builder is tied to channel "1", which is created further down before
                // notify.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    builder = new NotificationCompat.Builder(getApplicationContext(), id)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_initial_loader))
                            .setSmallIcon(R.drawable.logo_initial_loader)
                            .setTicker("Message from \t" + shortMessage)
                            .setAutoCancel(true)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setContentIntent(pendingIntent)
                            .setContent(remoteViews)
                            .setPriority(4)
                            .setColor(251767269);
                } else {
                    builder = new NotificationCompat.Builder(this, id)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_initial_loader))
                            .setSmallIcon(R.drawable.logo_initial_loader)
                            .setTicker("Message from \t" + shortMessage)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setContent(remoteViews)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setColor(251767269);
                }

                // Hide the system right icon in the notification layouts
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Looks up the framework's own right_icon view by name; 0 means this Android
                    // build has none, so nothing is hidden.
                    int rightIconId = getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
                    if (rightIconId != 0) {
                        if (builder.getContentView() != null)
                            builder.getContentView().setViewVisibility(rightIconId, View.INVISIBLE);
                        if (builder.getHeadsUpContentView() != null)
                            builder.getHeadsUpContentView().setViewVisibility(rightIconId, View.INVISIBLE);
                        if (builder.getBigContentView() != null)
                            builder.getBigContentView().setViewVisibility(rightIconId, View.INVISIBLE);
                    }
                }

                // The reply action appears only while every recorded push comes from one chat.
                if (chat.size() == 1) {
                    builder.addAction(R.drawable.reload, "reply", pendingIntent);
                }
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(
                        builder);
                String notificationMessage = "";
                // Walks the list backwards so the newest line is on top; ["A : hi\n", "B :
                // Photo\n"] becomes "B : Photo\nA : hi\n".
                for (int i = messagepayload.size() - 1; i >= 0; i--) {
                    notificationMessage += messagepayload.get(i);
                    System.out.println("");
                }
                bigTextStyle.bigText(notificationMessage);
                // With one chat only the count is shown, in the singular only for exactly one
                // line; otherwise both counts appear, so 3 lines from 2 entries gives "3 messages
                // from 2 chats".
                if (chat.size() == 1) {
                    if (messagepayload.size() == 1) {
                        bigTextStyle.setSummaryText(messagepayload.size() + " new message");
                    } else {
                        bigTextStyle.setSummaryText(messagepayload.size() + " new messages");
                    }
                } else {
                    bigTextStyle.setSummaryText(messagepayload.size() + " messages from " + chat.size() + " chats");
                }

                bigTextStyle.setBigContentTitle(getResources().getString(R.string.notification_title));
                remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.logo_initial_loader);
                remoteViews.setTextViewText(R.id.title, getResources().getString(R.string.notification_title));
                String messagetl;
                // The collapsed custom layout shows the same counts; 2 lines from one chat reads
                // "2 messages from 1  chat".
                if (messagepayload.size() == 1) {
                    messagetl = " message ";
                } else {
                    messagetl = " messages ";
                }
                String chattl;
                if (chat.size() == 1) {
                    chattl = "  chat";
                } else {
                    chattl = " chats";
                }
                remoteViews.setTextViewText(R.id.text, messagepayload.size() + messagetl + "from " + chat.size() + chattl);

                // "None" or "White" gives the transparent background, a listed color name sets
                // that color, and any other name leaves the layout's own background.
                if (isSingleMessage) {

                    if (!session.getlightPrefsName().equals("None") && !session.getlightPrefsName().equals("White")) {

                        if (session.getlightPrefsName().equals("Red")) {

                            remoteViews.setInt(R.id.relative_customnotify, "setBackgroundResource", R.color.red);


                        } else if (session.getlightPrefsName().equals("Yellow")) {

                            remoteViews.setInt(R.id.relative_customnotify, "setBackgroundResource", R.color.yellow);

                        } else if (session.getlightPrefsName().equals("Green")) {

                            remoteViews.setInt(R.id.relative_customnotify, "setBackgroundResource", R.color.green);

                        } else if (session.getlightPrefsName().equals("Cyan")) {

                            remoteViews.setInt(R.id.relative_customnotify, "setBackgroundResource", R.color.cyan);

                        } else if (session.getlightPrefsName().equals("Blue")) {

                            remoteViews.setInt(R.id.relative_customnotify, "setBackgroundResource", R.color.blue);

                        } else if (session.getlightPrefsName().equals("Purple")) {

                            remoteViews.setInt(R.id.relative_customnotify, "setBackgroundResource", R.color.purple);

                        }
                    } else {

                        remoteViews.setInt(R.id.relative_customnotify, "setBackgroundResource", R.color.transparent1);

                    }

                } else {

                    if (!session.getlightPrefsNamegroup().equals("None") && !session.getlightPrefsNamegroup().equals("White")) {

                        if (session.getlightPrefsNamegroup().equals("Red")) {

                            remoteViews.setInt(R.id.relative_customnotify, "setBackgroundResource", R.color.red);


                        } else if (session.getlightPrefsNamegroup().equals("Yellow")) {

                            remoteViews.setInt(R.id.relative_customnotify, "setBackgroundResource", R.color.yellow);

                        } else if (session.getlightPrefsNamegroup().equals("Green")) {

                            remoteViews.setInt(R.id.relative_customnotify, "setBackgroundResource", R.color.green);

                        } else if (session.getlightPrefsNamegroup().equals("Cyan")) {

                            remoteViews.setInt(R.id.relative_customnotify, "setBackgroundResource", R.color.cyan);

                        } else if (session.getlightPrefsNamegroup().equals("Blue")) {

                            remoteViews.setInt(R.id.relative_customnotify, "setBackgroundResource", R.color.blue);

                        } else if (session.getlightPrefsNamegroup().equals("Purple")) {

                            remoteViews.setInt(R.id.relative_customnotify, "setBackgroundResource", R.color.purple);

                        }
                    } else {

                        remoteViews.setInt(R.id.relative_customnotify, "setBackgroundResource", R.color.transparent1);

                    }

                }

                remoteViews.setTextViewText(R.id.title, getResources().getString(R.string.notification_title));
                remoteViews.setTextViewText(R.id.text, messagepayload.size() + messagetl + "from " + chat.size() + chattl);


                // Stays null when the preference is none of the three names, so the builder gets
                // no vibration setting and the channel gets a null pattern.
                long[] vibration = null;
                if (session.getvibratePrefsName().equals("Default")) {
                    builder.setVibrate(vibration = def);
                } else if (session.getvibratePrefsName().equals("Short")) {
                    builder.setVibrate(vibration = shortv);
                } else if (session.getvibratePrefsName().equals("Long")) {
                    builder.setVibrate(vibration = longv);
                }
                // notifManager is set here for every version, since notify below needs it even
                // before O.
                notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Creating a channel that already exists keeps the importance, sound and vibration
                    // it was first created with, so these values only apply the first time. From O the
                    // builder drops its own vibration for the channel's, so the pattern goes there.
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(id, getString(R.string.app_name), importance);
                    // The sound is set only on the channel, so it takes effect only from O on; the
                    // builder itself is given no sound.
                    mChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notificationsound), null);
                    mChannel.setVibrationPattern(vibration);
                    notifManager.createNotificationChannel(mChannel);
                }
                notifManager.notify(NOTIFY_ID, builder.build());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
