/*
 * Collects the shared items into three parallel lists (uri, caption, image or video) that share
 * one index, then lists the saved contacts. A tap on a contact sends every item to that contact
 * and closes the screen. Sending one item reads the whole file into memory, posts it as a run of
 * upload chunks and then posts the chat message, all as SendMessageEvents on EventBus. Failures
 * are per item: an unreadable file is logged and the other items are still sent.
 */
package com.chat.android.app;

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
import com.chat.android.core.message.MessageFactory;
import com.chat.android.core.message.TextMessage;
import com.chat.android.core.model.ScimboContactModel;
import com.chat.android.core.model.SendMessageEvent;
import com.chat.android.core.socket.MessageService;
import com.chat.android.core.uploadtoserver.FileUploadDownloadManager;
import com.chat.android.status.model.StatusModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Sends shared pictures and videos (ACTION_SEND: EXTRA_STREAM with the caption in EXTRA_TEXT;
 * "action_status_messages": a list of StatusModel in EXTRA_TEXT) to a saved contact: each file goes
 * up in "app/fileUpload" chunks (uploads/users/<ImageName>), then a chat message of type 1 (image) or
 * 2 (video) with the caption and the server path goes to the contact as "ReplyMessage".
 */
public class ShareFromThirdPartyAppActivity extends CoreActivity {

    private static final String TAG = "ShareFromThirdParty";

    /**
     * uris, captions and images are parallel lists; add appends to all three, so one index always
     * refers to the same item.
     */
    private final List<Uri> uris = new ArrayList<>();
    private final List<String> captions = new ArrayList<>();
    private final List<Boolean> images = new ArrayList<>();
    private ArrayList<ScimboContactModel> contacts;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_third_party);
        Intent intent = getIntent();
        if ("action_status_messages".equals(intent.getAction())) {
            // Each status gives a local file path, turned into a file Uri, plus its caption and
            // its image flag.
            for (StatusModel status : (ArrayList<StatusModel>) intent.getSerializableExtra(Intent.EXTRA_TEXT)) {
                add(Uri.fromFile(new File(status.getLocalPath())), status.getCaption(), status.isImage());
            }
        } else {
            // A MIME type starting with "video" marks a video; every other type counts as an
            // image.
            add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM), intent.getStringExtra(Intent.EXTRA_TEXT),
                    !intent.getType().startsWith("video"));
        }
        // A share from another app may come while the socket bridge is not running.
        startService(new Intent(this, MessageService.class));
        // Kept in a field because the click handler maps the tapped row position back to a contact
        // by index; names is built in the same order.
        contacts = CoreController.getContactSqliteDBintstance(this).getSavedScimboContacts();
        List<String> names = new ArrayList<>();
        for (ScimboContactModel contact : contacts) {
            // Row text is the first name, a line break, then the msisdn.
            names.add(contact.getFirstName() + "\n" + contact.getMsisdn());
        }
        ListView listView = (ListView) findViewById(R.id.lv_contacts);
        listView.setEmptyView(findViewById(R.id.tv_no_contacts));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < uris.size(); i++) {
                    // Every shared item goes to the same contact id, in list order.
                    send(contacts.get(position).get_id(), i);
                }
                Toast.makeText(ShareFromThirdPartyAppActivity.this, "Sending to " + contacts.get(position).getFirstName(), Toast.LENGTH_SHORT).show();
                // The activity closes right after posting; the posted events are handled by their
                // subscriber without this screen.
                finish();
            }
        });
    }

    private void add(Uri uri, String caption, boolean isImage) {
        uris.add(uri);
        // A missing caption becomes an empty string, so captions.get(i) can go into the message
        // unchanged.
        captions.add(caption == null ? "" : caption);
        images.add(isImage);
    }

    /** Uploads item i in chunks, then sends the message with its server path; MessageService emits both. */
    private void send(String to, int i) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = getContentResolver().openInputStream(uris.get(i))) {
                byte[] buffer = new byte[8192];
                // Copies until read signals the end, leaving the whole file in bytes.
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            // A type 0 message from MessageFactory, cast to TextMessage, supplies the base JSON
            // with "from", "msgId" and the caption; the media fields are added when the message is
            // posted below.
            JSONObject message = (JSONObject) ((TextMessage) MessageFactory.getMessage(0, this)).getMessageObject(to, captions.get(i), false);
            // ids are "<from>-<to>-<millis>": the index keeps items sent in one millisecond apart
            String msgId = message.getString("msgId") + "-" + i;
            String ext = FileUploadDownloadManager.getFileExtnFromPath(uris.get(i).getPath());
            // If the path has no extension, images get "jpg" and videos "mp4", for example msgId
            // "a-b-123-1" for a video gives "a-b-123-1.mp4".
            String imageName = msgId + "." + (!ext.isEmpty() ? ext : images.get(i) ? "jpg" : "mp4");
            // If CHUNK_SIZE were 1000, a 2500-byte file would post chunks at 0, 1000 and 2000
            // ending at 1000, 2000 and 2500, and only the last would carry FileEnd 1; an empty
            // file posts no chunk.
            for (int at = 0; at < data.length; at += FileUploadDownloadManager.CHUNK_SIZE) {
                int end = Math.min(data.length, at + FileUploadDownloadManager.CHUNK_SIZE);
                post("app/fileUpload", new JSONObject().put("ImageName", imageName).put("from", message.getString("from"))
                        .put("uploadType", "single").put("buffer", Arrays.copyOfRange(data, at, end))
                        .put("bufferAt", at).put("FileEnd", end == data.length ? 1 : 0));
            }
            // Posted after every chunk for the item; type "1" marks an image and "2" a video, and
            // filesize is the number of bytes read.
            post("ReplyMessage", message.put("msgId", msgId).put("type", images.get(i) ? "1" : "2")
                    .put("ImageName", imageName).put("filepath", "uploads/users/" + imageName).put("filesize", data.length));
        } catch (Exception e) {
            Log.e(TAG, "send: " + uris.get(i), e);
        }
    }

    /**
     * Wraps an event name and payload in a SendMessageEvent and posts it on the default EventBus.
     */
    private static void post(String eventName, JSONObject obj) {
        SendMessageEvent event = new SendMessageEvent();
        event.setEventName(eventName);
        event.setMessageObject(obj);
        EventBus.getDefault().post(event);
    }
}
