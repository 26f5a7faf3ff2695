/*
 * onCreate registers with EventBus and connects, and onDestroy unregisters and disconnects, so a
 * SendMessageEvent posted while no service exists is dropped. Socket callbacks run on the socket's
 * thread, so the side effects in handleInBackground finish there before the event is reposted for
 * subscribers. The static instance and the parked history user are shared with static callers
 * under the class lock. mDeviceContacts is shared between the contacts thread and the socket
 * thread under its own lock. Contacts are synced on every connect and on every repeated start
 * while connected.
 */
package com.chat.android.core.socket;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.model.ReceviceMessageEvent;
import com.chat.android.core.model.ScimboContactModel;
import com.chat.android.core.model.SendMessageEvent;
import com.chat.android.core.uploadtoserver.FileUploadDownloadManager;
import com.chat.android.status.controller.SharedPrefUtil;
import com.chat.android.status.controller.StatusUploadUtil;
import com.chat.android.status.controller.StatusUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bridge between EventBus and the socket: a posted SendMessageEvent is emitted, every server
 * event is posted as ReceviceMessageEvent. On connect it sends create_user and syncs the device
 * contacts, and it owns the background replies nothing else handles (status upload, fetch-all
 * flag, profile picture, name and about text, file chunks, privacy).
 */
public class MessageService extends Service {

    private static final String TAG = "MessageService";
    /**
     * Shared-preference flag cleared once the server confirms this user's own privacy change.
     */
    private static final String KEY_PRIVACY_WAITING = "status_privacy_is_waiting";

    /**
     * Set in onCreate and cleared in onDestroy. getStatusHistory reads it to choose between
     * sending now and parking the request.
     */
    private static MessageService instance;
    /** A getStatusHistory request made while no socket was connected; sent on connect. */
    private static String pendingStatusHistoryUser;

    /**
     * Created in onCreate and used until onDestroy. Its callback runs on the socket's thread.
     */
    private SocketManager mSocketManager;
    /** Device contacts of the last sync: number key (last 9 digits) -> {name, device number}. */
    private final Map<String, String[]> mDeviceContacts = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before connecting. Until the connection is up, getStatusHistory still parks its
        // request, and onConnected sends it.
        instance = this;
        EventBus.getDefault().register(this);
        mSocketManager = new SocketManager(this, new SocketManager.SocketCallBack() {
            @Override
            public void onSuccessListener(String event, Object... args) {
                onSocketEvent(event, args);
            }
        });
        // connect() returns before the connection is made. The connect routine below runs later
        // from the socket callback.
        mSocketManager.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start (e.g. after the contacts permission was granted) syncs the contacts again.
        if (mSocketManager.isConnected()) {
            syncContacts();
        } else {
            // connect() does nothing while the socket is already connected or connecting, so
            // repeated starts never open a second connection.
            mSocketManager.connect();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        mSocketManager.disconnect();
        // From here on, getStatusHistory parks its request until a new service instance connects.
        instance = null;
        super.onDestroy();
    }

    /** Asks the server for the statuses of others not yet delivered; works with or without the service. */
    public static synchronized void getStatusHistory(String currentUserId) {
        // The field is read once into a local, so onDestroy clearing it cannot leave a null
        // between the check and the use. The class lock keeps this check-and-park from
        // interleaving with the send-and-clear in onConnected.
        MessageService service = instance;
        if (service != null && service.mSocketManager.isConnected()) {
            service.emit("sc_get_offline_status", "from", currentUserId);
        } else {
            // Only the latest user is kept, so a second call before connecting replaces the first.
            pendingStatusHistoryUser = currentUserId;
        }
    }

    /**
     * The default EventBus thread mode runs this on the posting thread. SocketManager.send is
     * synchronized, so posts from several threads are sent one at a time. Events without a payload
     * are dropped.
     */
    @Subscribe
    public void onSendMessageEvent(SendMessageEvent event) {
        if (event.getMessageObject() != null) {
            mSocketManager.send(event.getMessageObject(), event.getEventName());
        }
    }

    private void onSocketEvent(String event, Object[] args) {
        // Created first so the background handler and the later post share the same event object.
        ReceviceMessageEvent receviceEvent = new ReceviceMessageEvent(event, args);
        if ("connect".equals(event)) {
            onConnected();
        } else {
            try {
                // The first argument is parsed as JSON text, and an event with no arguments gets
                // an empty object. A non-JSON argument throws and is only logged, and the event is
                // still posted below.
                handleInBackground(event, receviceEvent, args.length > 0 ? new JSONObject(args[0].toString()) : new JSONObject());
            } catch (Exception e) {
                Log.e(TAG, "onSocketEvent: " + event, e);
            }
        }
        // Posted after the side effects, and even when they failed, so subscribers already see the
        // updated state, such as the new profile picture URL.
        EventBus.getDefault().post(receviceEvent);
    }

    private void onConnected() {
        String userId = SessionManager.getInstance(this).getCurrentUserID();
        // With no logged-in user the whole routine is skipped. No create_user is sent, waiting
        // statuses stay waiting, the parked history request stays parked, and contacts are not
        // synced.
        if (userId.isEmpty()) return;
        try {
            JSONObject obj = new JSONObject();
            obj.put("_id", userId);
            obj.put("mode", "phone");
            obj.put("chat_type", "single");
            // Sent first on every new connection, ahead of the status upload, the history request
            // and the contact sync below.
            mSocketManager.send(obj, "create_user");
        } catch (Exception e) {
            Log.e(TAG, "create_user: ", e);
        }
        // Statuses left waiting while no socket service ran (see FileUploadDownloadManager) go now.
        StatusUploadUtil.getInstance().checkAndUploadStatus(this);
        synchronized (MessageService.class) {
            if (pendingStatusHistoryUser != null) {
                emit("sc_get_offline_status", "from", pendingStatusHistoryUser);
                pendingStatusHistoryUser = null;
            }
        }
        syncContacts();
    }

    private void handleInBackground(String event, ReceviceMessageEvent receviceEvent, JSONObject obj) throws Exception {
        Context context = getApplicationContext();
        SessionManager session = SessionManager.getInstance(context);
        // mine compares the payload's "from" with the current user, ignoring case. ok treats a
        // missing "err" as success: {"err":"1"} gives false and {} gives true.
        boolean mine = obj.optString("from").equalsIgnoreCase(session.getCurrentUserID());
        boolean ok = "0".equals(obj.optString("err", "0"));
        switch (event) {
            case "app/received":
                // Moves a running chunked upload on to its next chunk or to its final message.
                FileUploadDownloadManager.onFileReceived(obj);
                break;
            case "sc_media_status_response":
                // The status is marked uploaded by doc_id and the running flag is cleared. Then
                // checkAndUploadStatus is called for any status still waiting, which chains status
                // uploads one after another.
                StatusUtil.myStatusSuccessResponse(context, receviceEvent);
                CoreController.getStatusDB(context).updateStatusUploaded(obj.optString("doc_id"));
                SharedPrefUtil.setStatusRunning(false);
                StatusUploadUtil.getInstance().checkAndUploadStatus(context);
                break;
            case "sc_remove_media_status":
                // The delete confirmation: MyStatusListActivity has closed and the status tab may be stopped.
                StatusUtil.afterStatusDelete(receviceEvent, context);
                break;
            case "sc_get_media_status":
                // Any reply to the fetch of all statuses sets the flag, whatever its "err" value.
                SharedPrefUtil.setFetchAllCompleted();
                break;
            case "sc_media_status_privacy":
                if (mine && ok) SharedPrefUtil.write(KEY_PRIVACY_WAITING, false);
                break;
            case "uploadImage":
                if (mine && ok && "single".equalsIgnoreCase(obj.optString("type"))) {
                    // A time query parameter is added so the stored URL changes after every
                    // upload, as in file + "?id=" + millis. Replies whose type is not "single" are
                    // not stored here.
                    session.setUserProfilePic(obj.optString("file") + "?id=" + System.currentTimeMillis());
                }
                break;
            case "changeName":
                // Name and about text arrive as Base64 of UTF-8. A missing field throws from
                // getString and is only logged by onSocketEvent.
                if (mine && ok) session.setnameOfCurrentUser(decodeBase64(obj.getString("name")));
                break;
            case "changeProfileStatus":
                if (mine && ok) session.setcurrentUserstatus(decodeBase64(obj.getString("status")));
                break;
            case "sc_contact_sync":
                // A reply without a "contacts" array stores nothing.
                saveContacts(obj.optJSONArray("contacts"));
                break;
        }
    }

    /**
     * Sends a one-field payload. A JSON error is logged and nothing is sent.
     */
    private void emit(String event, String key, String value) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(key, value);
            mSocketManager.send(obj, event);
        } catch (Exception e) {
            Log.e(TAG, "emit: " + event, e);
        }
    }

    /** Sends the device's phone contacts as sc_contact_sync {from, contacts:[{msisdn, name}]}, off the socket thread. */
    private void syncContacts() {
        // Without READ_CONTACTS nothing is read or sent. A later start of the service while
        // connected tries again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Every call queries on a new thread, so neither the socket thread nor the main thread
        // waits on the contacts provider. Overlapping syncs rebuild the map one after the other
        // under its lock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray contacts = new JSONArray();
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                            null, null, null);
                    synchronized (mDeviceContacts) {
                        mDeviceContacts.clear();
                        while (cursor != null && cursor.moveToNext()) {
                            String name = cursor.getString(0), number = cursor.getString(1);
                            // Every non-digit is stripped, for example "(012) 345-6789" becomes
                            // "0123456789". Numbers with no digits are skipped.
                            String digits = number == null ? "" : number.replaceAll("\\D", "");
                            if (digits.isEmpty()) continue;
                            // Keyed by the last 9 digits, so the same number with and without a
                            // country or trunk prefix lands on one key. A later contact with the
                            // same key replaces the earlier one.
                            mDeviceContacts.put(numberKey(digits), new String[]{name, number});
                            contacts.put(new JSONObject().put("msisdn", digits).put("name", name == null ? "" : name));
                        }
                    }
                    // Nothing is sent when the device has no usable number.
                    if (contacts.length() > 0) {
                        JSONObject obj = new JSONObject();
                        obj.put("from", SessionManager.getInstance(MessageService.this).getCurrentUserID());
                        obj.put("contacts", contacts);
                        mSocketManager.send(obj, "sc_contact_sync");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "syncContacts: ", e);
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }).start();
    }

    /** Stores the server's reply (only the numbers that are users): device name and number, server id and msisdn. */
    private void saveContacts(JSONArray users) throws Exception {
        if (users == null) return;
        List<ScimboContactModel> list = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            String msisdn = user.optString("msisdn");
            String[] device;
            synchronized (mDeviceContacts) {
                // The server's msisdn is reduced to the same 9-digit key as the device numbers.
                // That way a number stored with a prefix on one side and without it on the other
                // still finds its device entry.
                device = mDeviceContacts.get(numberKey(msisdn.replaceAll("\\D", "")));
            }
            ScimboContactModel contact = new ScimboContactModel();
            contact.set_id(user.optString("_id"));
            contact.setMsisdn(msisdn);
            // The device's name is preferred and the server's name is the fallback. The device
            // number falls back to the msisdn.
            contact.setFirstName(device != null && device[0] != null ? device[0] : user.optString("name"));
            contact.setNumberInDevice(device != null ? device[1] : msisdn);
            contact.setAvatarImageUrl(user.optString("avatar"));
            contact.setDpUpdatedTime(user.optString("dpUpdatedTime"));
            list.add(contact);
        }
        // All rows are saved in one call after the loop. A JSON error on any element aborts before
        // anything is saved.
        CoreController.getContactSqliteDBintstance(this).saveScimboContacts(list);
    }

    private static String numberKey(String digits) {
        // For example, "0123456789" gives "123456789", while "12345" is shorter than 9 digits and
        // stays "12345".
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits;
    }

    private static String decodeBase64(String value) throws Exception {
        // Decodes with Base64.DEFAULT and then reads the bytes as UTF-8. Invalid Base64 throws to
        // the caller.
        return new String(Base64.decode(value, Base64.DEFAULT), "UTF-8");
    }
}
