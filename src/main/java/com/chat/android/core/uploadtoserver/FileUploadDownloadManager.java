/*
 * A static map from ImageName to Upload records is the only state shared between the instance that
 * starts an upload and the static onFileReceived, which is reached from MessageService on the
 * socket thread. startFileUpload refuses duplicates younger than STALE_MS and uploads with no
 * socket subscriber, then registers the record and sends the first chunk. Each reply advances
 * nextOffset by one chunk until it reaches the file length, and then the record is removed and the
 * final message is posted. A read or JSON failure removes the record so the same name can start
 * again at once. Records that never get a reply stay until they are replaced.
 */
package com.chat.android.core.uploadtoserver;

import android.content.Context;
import android.util.Log;

import com.chat.android.core.SessionManager;
import com.chat.android.core.model.SendMessageEvent;

import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Chunked file upload over the socket (posted as SendMessageEvent, emitted by MessageService):
 * "app/fileUpload" chunks of 64 KiB; each "app/received" sends the next one (MessageService calls
 * {@link #onFileReceived}); after the last chunk "uploadImage" (profile picture, uploadType
 * "single"), "sc_media_status" (status, the upload object) or "ReplyMessage" (a status reply's file,
 * the upload object) is sent. Callers drop the instance at once, so the chunk state lives in a
 * static map keyed by ImageName.
 */
public class FileUploadDownloadManager {

    private static final String TAG = "FileUploadDownloadMgr";
    /**
     * 64 KiB is 65536 bytes. A 150000-byte file goes as chunks of 65536, 65536 and 18928 bytes.
     */
    public static final int CHUNK_SIZE = 64 * 1024;
    /** Key of the upload object that holds the local file path (not sent to the server). */
    public static final String KEY_LOCAL_PATH = "LocalPath";
    /** An upload with no reply for this long counts as broken and may be started again. */
    private static final long STALE_MS = 60 * 1000L;

    /**
     * Concurrent, because the starting caller and the socket thread both reach it.
     */
    private static final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private final Context mContext;
    private boolean removePhoto;

    /**
     * bus is where posts go, with null meaning the default bus. info is the caller's upload
     * object. nextOffset is the first unsent byte. lastActivity is the time of the last send or
     * reply.
     */
    private static class Upload {
        EventBus bus;
        JSONObject info;
        long nextOffset;
        long lastActivity;
    }

    public FileUploadDownloadManager(Context context) {
        // The application context is kept when there is one, so a short-lived activity is not
        // held.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Extension after the last '.' of the file name ("jpg", "mp4"), "" when none. */
    public static String getFileExtnFromPath(String path) {
        if (path == null) return "";
        int dot = path.lastIndexOf('.');
        // The dot must come after the last '/'. So "a/b.jpg" gives "jpg", "dir.v2/file" gives "",
        // and "file." gives "".
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
    }

    public void uploadFile(EventBus bus, JSONObject uploadInfo) {
        startFileUpload(bus, uploadInfo);
    }

    /** uploadInfo: ImageName, from, uploadType, removePhoto, LocalPath + extra fields sent with each chunk. */
    public void startFileUpload(EventBus bus, JSONObject uploadInfo) {
        String imageName = uploadInfo.optString("ImageName");
        Upload running = uploads.get(imageName);
        // A record whose last activity is older than STALE_MS, for example 90 s ago, is replaced,
        // and that upload starts again from byte 0.
        if (running != null && System.currentTimeMillis() - running.lastActivity < STALE_MS) {
            Log.d(TAG, "startFileUpload: already uploading " + imageName);
            return;
        }
        // Before MessageService runs, the chunks would be lost and block a retry for a minute
        // (MessageService starts the waiting statuses when it connects).
        if (!(bus != null ? bus : EventBus.getDefault()).hasSubscriberForEvent(SendMessageEvent.class)) {
            Log.d(TAG, "startFileUpload: no socket service yet for " + imageName);
            return;
        }
        // The new record starts at offset 0. If sendChunk fails, it removes the record again.
        Upload upload = new Upload();
        upload.bus = bus;
        upload.info = uploadInfo;
        uploads.put(imageName, upload);
        sendChunk(imageName, upload);
    }

    public void setRemovePhoto(boolean removePhoto) {
        this.removePhoto = removePhoto;
    }

    /** Sends "uploadImage" for the current user's picture; with removePhoto set the server removes it. */
    public void updatePropic(EventBus bus) {
        try {
            String from = SessionManager.getInstance(mContext).getCurrentUserID();
            JSONObject obj = new JSONObject();
            obj.put("from", from);
            obj.put("type", "single");
            obj.put("ImageName", from + ".jpg");
            // "1" asks the server to remove the picture. Otherwise the field is an empty string.
            obj.put("removePhoto", removePhoto ? "1" : "");
            post(bus, "uploadImage", obj);
        } catch (Exception e) {
            Log.e(TAG, "updatePropic: ", e);
        }
    }

    /**
     * The server's "app/received" reply: sends the next chunk, or finishes the upload after the
     * last one; an ImageName that is not an upload of this process is ignored.
     */
    public static void onFileReceived(JSONObject received) {
        String imageName = received.optString("ImageName");
        Upload upload = uploads.get(imageName);
        if (upload == null) return;
        // Refreshed first, so the stale check in startFileUpload sees that the upload is
        // progressing.
        upload.lastActivity = System.currentTimeMillis();
        // The length is read from the file on every reply. If the file grows, more chunks follow.
        // A missing file reads as length 0, so the upload finishes.
        long length = new java.io.File(upload.info.optString(KEY_LOCAL_PATH)).length();
        if (upload.nextOffset < length) {
            sendChunk(imageName, upload);
            return;
        }
        // Removed before the final post, so a repeated reply after the end finds no record and is
        // ignored.
        uploads.remove(imageName);
        try {
            JSONObject info = upload.info;
            // The route depends on the fields. Any "reply_type" sends ReplyMessage, "status"
            // without it sends sc_media_status, and anything else is treated as the profile
            // picture.
            if ("status".equals(info.optString("uploadType")) || info.has("reply_type")) {
                // a status, or a status reply with a file (audio): the upload object is the message
                JSONObject status = new JSONObject(info.toString());
                status.remove(KEY_LOCAL_PATH);
                post(upload.bus, info.has("reply_type") ? "ReplyMessage" : "sc_media_status", status);
            } else {
                JSONObject obj = new JSONObject();
                obj.put("from", info.optString("from"));
                obj.put("type", "single");
                obj.put("ImageName", imageName);
                obj.put("removePhoto", "");
                post(upload.bus, "uploadImage", obj);
            }
        } catch (Exception e) {
            Log.e(TAG, "onFileReceived: ", e);
        }
    }

    private static void sendChunk(String imageName, Upload upload) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(upload.info.getString(KEY_LOCAL_PATH), "r");
            long offset = upload.nextOffset;
            // The size is clamped to between 0 and CHUNK_SIZE. An empty file, or an offset at or
            // past the end, gives an empty chunk marked as the end.
            int size = (int) Math.max(0, Math.min(CHUNK_SIZE, file.length() - offset));
            byte[] buffer = new byte[size];
            file.seek(offset);
            file.readFully(buffer);

            JSONObject chunk = new JSONObject();
            // Every field of the upload object except the local path is repeated in each chunk.
            for (Iterator<String> keys = upload.info.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!KEY_LOCAL_PATH.equals(key)) chunk.put(key, upload.info.get(key));
            }
            chunk.put("ImageName", imageName);
            // SocketManager sends byte[] values inside the payload as binary attachments.
            chunk.put("buffer", buffer);
            chunk.put("bufferAt", offset);
            // Set to 1 on the chunk that reaches the end. For a 150000-byte file that is the third
            // chunk, since 131072 + 18928 = 150000.
            chunk.put("FileEnd", offset + size >= file.length() ? 1 : 0);
            // Advanced before posting, so the reply to this chunk compares the new offset with the
            // file length.
            upload.nextOffset = offset + size;
            upload.lastActivity = System.currentTimeMillis();
            post(upload.bus, "app/fileUpload", chunk);
        } catch (Exception e) {
            Log.e(TAG, "sendChunk: " + imageName, e);
            // The record is dropped on failure, so a new startFileUpload with the same name is not
            // held back by STALE_MS.
            uploads.remove(imageName);
        } finally {
            try {
                if (file != null) file.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Posts to the upload's own bus, or to the default bus when there is none, where
     * MessageService picks the event up.
     */
    private static void post(EventBus bus, String eventName, JSONObject obj) {
        SendMessageEvent event = new SendMessageEvent();
        event.setEventName(eventName);
        event.setMessageObject(obj);
        (bus != null ? bus : EventBus.getDefault()).post(event);
    }
}
