/*
 * Builds the outgoing audio message for a recorded clip. getMessageObject first calls
 * newMessageObject, which fixes the id and timestamp, then adds upload fields, so one JSON object
 * serves as both the chat message and the file upload request. Call createMessageItem after
 * getMessageObject on the same instance so the local row reuses that id.
 */
package com.chat.android.core.message;

import android.content.Context;
import android.util.Log;

import com.chat.android.core.model.MessageItemChat;
import com.chat.android.core.uploadtoserver.FileUploadDownloadManager;

import java.io.File;

import org.json.JSONObject;

/** Audio message (type 3): a recorded clip, uploaded over the socket and then sent. */
public class AudioMessage extends BaseMessage {

    private static final String TAG = "AudioMessage";

    public AudioMessage(Context context) {
        super(context, 3);
    }

    /**
     * The message, which is also its file's upload object for FileUploadDownloadManager: the chat
     * message fields, payload = the file's path on the server, duration ("mm:ss"), ImageName,
     * uploadType "audio", filesize and the local path.
     */
    public Object getMessageObject(String to, String localPath, String duration, boolean isSecretChat) {
        JSONObject obj = newMessageObject(to, "", isSecretChat);
        try {
            // The server file name is the message id plus the local extension; for example, id
            // "u1-u2-1234" and an extension of "mp3" give "u1-u2-1234.mp3", which also forms the
            // payload path.
            String imageName = id + "." + FileUploadDownloadManager.getFileExtnFromPath(localPath);
            obj.put("payload", "uploads/users/" + imageName);
            obj.put("duration", duration);
            obj.put("ImageName", imageName);
            obj.put("uploadType", "audio");
            obj.put("removePhoto", "");
            // File.length() returns 0 for a missing file, so a bad path gives filesize 0 rather
            // than an exception.
            obj.put("filesize", new File(localPath).length());
            obj.put(FileUploadDownloadManager.KEY_LOCAL_PATH, localPath);
        } catch (Exception e) {
            Log.e(TAG, "getMessageObject: ", e);
        }
        return obj;
    }

    public MessageItemChat createMessageItem(boolean isSelf, String localPath, String duration, String status,
                                             String receiverUserId, String name) {
        // The duration string becomes the item's text, because newMessageItem takes the text from
        // its second argument.
        MessageItemChat item = newMessageItem(isSelf, duration, status, receiverUserId, name);
        item.setChatFileLocalPath(localPath);
        return item;
    }
}
