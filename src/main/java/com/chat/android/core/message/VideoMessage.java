/*
 * Builds video chat messages and video status uploads. The chat JSON's payload is empty, and the
 * local path goes only into the local item. The status upload starts from the base upload object,
 * then replaces its recipient and upload type.
 */
package com.chat.android.core.message;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.chat.android.core.model.MessageItemChat;

import org.json.JSONObject;

/** Video message (type 2); also builds the upload object of a video status. */
public class VideoMessage extends BaseMessage {

    public VideoMessage(Context context) {
        super(context, 2);
    }

    public Object getMessageObject(String to, String localPath, boolean isSecretChat) {
        return newMessageObject(to, "", isSecretChat);
    }

    public MessageItemChat createMessageItem(boolean isSelf, String localPath, String status, String receiverUserId,
                                             String name, String caption) {
        // The caption serves as both the item's text and its caption.
        MessageItemChat item = newMessageItem(isSelf, caption, status, receiverUserId, name);
        item.setCaption(caption);
        item.setChatFileLocalPath(localPath);
        return item;
    }

    public Object createStatusVideoUploadObject(String msgId, String docId, String from, String fileExt, String localPath,
                                                String to, String caption, String uploadType) {
        JSONObject obj = newStatusUploadObject(msgId, docId, from, fileExt, localPath, caption,
                ThumbnailUtils.createVideoThumbnail(localPath, MediaStore.Video.Thumbnails.MICRO_KIND));
        try {
            // These puts replace the to=from and the "status" upload type set by
            // newStatusUploadObject with the caller's values.
            obj.put("to", to);
            obj.put("uploadType", uploadType);
        } catch (Exception ignored) {
        }
        return obj;
    }
}
