package com.chat.android.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.chat.android.R;
import com.chat.android.core.CoreActivity;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.message.MessageFactory;
import com.chat.android.core.message.TextMessage;
import com.chat.android.core.message.VideoMessage;
import com.chat.android.core.model.MessageItemChat;
import com.chat.android.core.model.ScimboContactModel;
import com.chat.android.core.model.SendMessageEvent;
import com.chat.android.core.socket.MessageService;
import com.chat.android.core.uploadtoserver.FileUploadDownloadManager;
import com.chat.android.status.model.StatusModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Sends shared pictures and videos (ACTION_SEND from any app, or "action_status_messages" with a
 * list of statuses) to a saved contact: each file is uploaded in chunks over the socket
 * (uploadType "single", stored by the server under uploads/users/), then a chat message of type
 * 1 (image) / 2 (video) with the caption and the server path is sent to the contact as
 * "ReplyMessage", the server event that stores a message and delivers it to "to".
 */
public class ShareFromThirdPartyAppActivity extends CoreActivity {

    private static final String TAG = "ShareFromThirdParty";
    public static final String ACTION_STATUS_MESSAGES = "action_status_messages";

    /** One shared file: local path, caption, image or video. */
    private static class SharedItem {
        String path, caption;
        boolean isImage;

        SharedItem(String path, String caption, boolean isImage) {
            this.path = path;
            this.caption = caption == null ? "" : caption;
            this.isImage = isImage;
        }
    }

    private final List<SharedItem> items = new ArrayList<>();
    private ArrayList<ScimboContactModel> contacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_third_party);
        try {
            readSharedItems(getIntent());
        } catch (RuntimeException e) {
            // The activity is exported: a foreign caller may send extras of unknown classes.
            Log.e(TAG, "onCreate: bad share intent", e);
        }
        if (items.isEmpty() || SessionManager.getInstance(this).getCurrentUserID().isEmpty()) {
            Toast.makeText(this, items.isEmpty() ? "Nothing to share" : "Please sign in first", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Shares from other apps may arrive while the socket bridge is not running yet.
        startService(new Intent(this, MessageService.class));
        contacts = CoreController.getContactSqliteDBintstance(this).getSavedScimboContacts();
        List<String> names = new ArrayList<>();
        for (ScimboContactModel contact : contacts) {
            names.add(contact.getFirstName() + "\n" + contact.getMsisdn());
        }
        ListView listView = (ListView) findViewById(R.id.lv_contacts);
        listView.setEmptyView(findViewById(R.id.tv_no_contacts));
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ScimboContactModel contact = contacts.get(position);
                for (SharedItem item : items) {
                    ShareSender.get(ShareFromThirdPartyAppActivity.this).send(contact, item.path, item.caption, item.isImage);
                }
                Toast.makeText(ShareFromThirdPartyAppActivity.this, "Sending to " + contact.getFirstName(), Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /** EXTRA_TEXT is a String caption for ACTION_SEND but a list of StatusModel for the status action. */
    @SuppressWarnings("unchecked")
    private void readSharedItems(Intent intent) {
        if (ACTION_STATUS_MESSAGES.equals(intent.getAction())) {
            ArrayList<StatusModel> list = (ArrayList<StatusModel>) intent.getSerializableExtra(Intent.EXTRA_TEXT);
            if (list != null) {
                for (StatusModel status : list) {
                    if (isShareable(status.getLocalPath())) {
                        items.add(new SharedItem(status.getLocalPath(), status.getCaption(), !status.isVideo()));
                    }
                }
            }
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            boolean isImage = intent.getType() == null || !intent.getType().startsWith("video");
            String path = toLocalPath(uri, isImage ? "jpg" : "mp4");
            if (path != null) {
                items.add(new SharedItem(path, intent.getStringExtra(Intent.EXTRA_TEXT), isImage));
            }
        }
    }

    /** An existing file outside the app's private folder (other apps must not make us send our databases). */
    private boolean isShareable(String path) {
        try {
            return path != null && new File(path).isFile()
                    && !new File(path).getCanonicalPath().startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath() + "/");
        } catch (Exception e) {
            return false;
        }
    }

    /** A file:// Uri gives its path; a content:// Uri (other apps) is copied into the cache folder. */
    private String toLocalPath(Uri uri, String defaultExt) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) {
            return isShareable(uri.getPath()) ? uri.getPath() : null;
        }
        File copy = new File(getCacheDir(), "share_" + System.currentTimeMillis() + "." + defaultExt);
        try (InputStream in = getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "toLocalPath: " + uri, e);
            return null;
        }
    }

    /**
     * Outlives the activity: FileUploadDownloadManager keeps this sender's bus with each upload,
     * so chunks go on after the screen closes. Chunks are passed to the default bus (emitted by
     * MessageService); the manager's end-of-upload "uploadImage" (which would make the file the
     * profile picture) is swallowed here and replaced by the chat message to the contact.
     */
    public static class ShareSender {
        private static ShareSender instance;
        private final Context context;
        private final EventBus uploadBus = EventBus.builder().build();
        /** ImageName -> chat message sent once the upload ends. */
        private final Map<String, JSONObject> pending = new ConcurrentHashMap<>();
        private final Set<String> sentIds = new HashSet<>();

        private ShareSender(Context context) {
            this.context = context.getApplicationContext();
            uploadBus.register(this);
        }

        static synchronized ShareSender get(Context context) {
            if (instance == null) instance = new ShareSender(context);
            return instance;
        }

        synchronized void send(ScimboContactModel contact, String path, String caption, boolean isImage) {
            try {
                String to = contact.get_id();
                String name = SessionManager.getInstance(context).getnameOfCurrentUser();
                TextMessage picture = (TextMessage) MessageFactory.getMessage(0, context);
                VideoMessage video = (VideoMessage) MessageFactory.getMessage(2, context);
                JSONObject message;
                // Ids are "<from>-<to>-<millis>": items sent within one millisecond get a fresh one.
                do {
                    message = (JSONObject) (isImage ? picture.getMessageObject(to, caption, false)
                            : video.getMessageObject(to, path, false));
                } while (!sentIds.add(message.getString("msgId")));
                MessageItemChat item;
                if (isImage) {
                    message.put("type", "1");
                    item = picture.createMessageItem(true, caption, "0", to, name);
                    item.setMessageType("1");
                    item.setCaption(caption);
                    item.setChatFileLocalPath(path);
                } else {
                    message.put("payload", caption);
                    item = video.createMessageItem(true, path, "0", to, name, caption);
                }
                String imageName = message.getString("msgId") + "." + FileUploadDownloadManager.getFileExtnFromPath(path);
                message.put("ImageName", imageName);
                message.put("filepath", "uploads/users/" + imageName);
                message.put("filesize", new File(path).length());
                message.put("receiver_msisdn", contact.getMsisdn());
                item.setSenderMsisdn(SessionManager.getInstance(context).getPhoneNumberOfCurrentUser());
                CoreController.getDBInstance(context).updateChatMessage(item, "single");
                pending.put(imageName, message);

                JSONObject upload = new JSONObject();
                upload.put("ImageName", imageName);
                upload.put("from", message.getString("from"));
                upload.put("to", to);
                upload.put("uploadType", "single");
                upload.put("removePhoto", "");
                upload.put(FileUploadDownloadManager.KEY_LOCAL_PATH, path);
                new FileUploadDownloadManager(context).startFileUpload(uploadBus, upload);
            } catch (Exception e) {
                Log.e(TAG, "send: " + path, e);
            }
        }

        @Subscribe
        public void onUploadEvent(SendMessageEvent event) {
            if ("app/fileUpload".equals(event.getEventName())) {
                EventBus.getDefault().post(event);
            } else if ("uploadImage".equals(event.getEventName())) {
                JSONObject message = pending.remove(event.getMessageObject().optString("ImageName"));
                if (message != null) {
                    SendMessageEvent chat = new SendMessageEvent();
                    chat.setEventName("ReplyMessage");
                    chat.setMessageObject(message);
                    EventBus.getDefault().post(chat);
                }
            }
        }
    }
}
