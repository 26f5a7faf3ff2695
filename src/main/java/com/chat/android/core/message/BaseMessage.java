/*
 * Holds the state shared by every outgoing message kind: the sender id read at construction, the
 * wire type fixed by the subclass, and the recipient, id and timestamp set by the latest
 * newMessageObject. Subclasses call newMessageObject to build the wire JSON and then
 * newMessageItem to build the matching local row; both must run in that order on one instance for
 * the two to share an id. newStatusUploadObject stands apart: it neither reads nor changes id or
 * timestamp, and it builds the upload JSON of a status file with a JPEG thumbnail from toBase64.
 */
package com.chat.android.core.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.chat.android.core.SessionManager;
import com.chat.android.core.model.MessageItemChat;
import com.chat.android.core.uploadtoserver.FileUploadDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

/**
 * Common base of the messages MessageFactory makes. Stateful: getMessageObject generates the
 * message id and timestamp and keeps them, so a later createMessageItem describes the same message.
 */
public abstract class BaseMessage {

    private static final String TAG = "BaseMessage";

    protected final Context context;
    protected final String from;
    protected final int type;
    protected String to = "";
    /**
     * Null until the first newMessageObject; each later call replaces it, so an instance reused
     * for a second message gets a new id.
     */
    protected String id;
    protected String timestamp;

    protected BaseMessage(Context context, int type) {
        this.context = context;
        this.type = type;
        // The sender is read once, so a later change of the current user does not reach an
        // instance that already exists.
        from = SessionManager.getInstance(context).getCurrentUserID();
    }

    /** New id "<from>-<to>-<millis>"; the chat message object {from, to, type, payload, id, msgId, timestamp, chat_type}. */
    protected JSONObject newMessageObject(String to, String payload, boolean isSecretChat) {
        this.to = to == null ? "" : to;
        // The millisecond time goes into both "id" and "timestamp", and the full id goes into
        // "msgId"; for example, from "a", to "b" and time 1234 give msgId "a-b-1234".
        timestamp = String.valueOf(System.currentTimeMillis());
        // Two calls for the same pair within the same millisecond produce the same id.
        id = from + "-" + this.to + "-" + timestamp;
        JSONObject obj = new JSONObject();
        try {
            obj.put("from", from);
            obj.put("to", this.to);
            obj.put("type", String.valueOf(type));
            obj.put("payload", payload == null ? "" : payload);
            obj.put("id", timestamp);
            obj.put("msgId", id);
            obj.put("timestamp", timestamp);
            // Only two chat types are produced: "secret" when the flag is set, otherwise "single".
            obj.put("chat_type", isSecretChat ? "secret" : "single");
        } catch (Exception e) {
            Log.e(TAG, "newMessageObject: ", e);
        }
        return obj;
    }

    /** The local row of this message; uses the id of the last getMessageObject (a new one if none). */
    protected MessageItemChat newMessageItem(boolean isSelf, String text, String status, String receiverUserId, String name) {
        // With no earlier getMessageObject, a fresh id is made here, using the receiver as "to"
        // and secret chat off; the JSON it builds is thrown away.
        if (id == null) newMessageObject(receiverUserId, text, false);
        MessageItemChat item = new MessageItemChat();
        item.setMessageId(id);
        item.setMessageType(String.valueOf(type));
        item.setIsSelf(isSelf);
        item.setTextMessage(text);
        item.setDeliveryStatus(status);
        item.setReceiverID(receiverUserId);
        item.setSenderName(name);
        item.setTS(timestamp);
        return item;
    }

    /**
     * Upload object of a status file for FileUploadDownloadManager (then sent as sc_media_status):
     * the status id is the part of docId ("<me>-<statusId>") after the last '-', so viewers who
     * rebuild the doc id as "<from>-<msgId>" get the owner's doc id.
     */
    protected JSONObject newStatusUploadObject(String msgId, String docId, String from, String fileExt, String localPath,
                                               String caption, Bitmap thumb) {
        JSONObject obj = new JSONObject();
        try {
            // Only the text after the last '-' counts: docId "me-42" or "a-b-42" gives "42"; a
            // null docId, or one with no '-', falls back to msgId, which PictureMessage passes as
            // null.
            String statusId = docId != null && docId.contains("-") ? docId.substring(docId.lastIndexOf('-') + 1) : msgId;
            obj.put("from", from);
            // "to" equals "from" because a status is addressed to its owner; VideoMessage
            // overrides this afterwards.
            obj.put("to", from);
            obj.put("type", String.valueOf(type));
            obj.put("doc_id", docId);
            obj.put("msgId", statusId);
            obj.put("id", statusId);
            obj.put("payload", caption == null ? "" : caption);
            // When a docId is given, the file name uses the whole docId: "me-42" and ext "jpg"
            // give "me-42.jpg".
            obj.put("ImageName", (docId != null ? docId : statusId) + "." + fileExt);
            obj.put("uploadType", "status");
            obj.put("removePhoto", "");
            obj.put("filesize", new File(localPath).length());
            obj.put("thumbnail_data", toBase64(thumb));
            obj.put(FileUploadDownloadManager.KEY_LOCAL_PATH, localPath);
        } catch (Exception e) {
            Log.e(TAG, "newStatusUploadObject: ", e);
        }
        return obj;
    }

    protected static String toBase64(Bitmap bitmap) {
        // A missing bitmap yields "", so thumbnail_data is always a string.
        if (bitmap == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 60 keeps the Base64 text short, and NO_WRAP keeps line breaks out of the
        // JSON string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
