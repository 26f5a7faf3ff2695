/*
 * Builds upload objects for pictures: the user's profile picture and an image status. Neither
 * method calls newMessageObject, so this instance's message id stays unset. The status path hands
 * off to newStatusUploadObject with a small thumbnail.
 */
package com.chat.android.core.message;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.chat.android.core.uploadtoserver.FileUploadDownloadManager;

import java.io.File;

import org.json.JSONObject;

/** Picture message (type 1): upload objects of the profile picture and of an image status. */
public class PictureMessage extends BaseMessage {

    private static final String TAG = "PictureMessage";

    public PictureMessage(Context context) {
        super(context, 1);
    }

    /** Profile picture upload: {ImageName, from, uploadType "single", removePhoto "", filesize, LocalPath}. */
    public Object createUserProfileImageObject(String imageName, String localPath) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ImageName", imageName);
            // "from" is the current user, read when the instance was constructed.
            obj.put("from", from);
            obj.put("uploadType", "single");
            obj.put("removePhoto", "");
            // A missing file gives filesize 0 instead of an error.
            obj.put("filesize", new File(localPath).length());
            obj.put(FileUploadDownloadManager.KEY_LOCAL_PATH, localPath);
        } catch (Exception e) {
            Log.e(TAG, "createUserProfileImageObject: ", e);
        }
        return obj;
    }

    public Object createStatusImageObject(String from, String fileExt, String localPath, String caption, String docId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 8 decodes at 1/8 of each side, so a 4000x3000 photo loads as 500x375 before
        // it is cropped to 96x96.
        options.inSampleSize = 8;
        // With msgId null, the status id comes only from docId; the from argument, not the field,
        // fills "from" and "to".
        return newStatusUploadObject(null, docId, from, fileExt, localPath, caption,
                ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(localPath, options), 96, 96));
    }
}
