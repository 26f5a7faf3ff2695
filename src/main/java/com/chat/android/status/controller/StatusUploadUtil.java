/*
 * Uploads the current user's own statuses one at a time. checkAndUploadStatus reloads the
 * unuploaded and failed rows from the status database and hands one row to uploadStatus. When the
 * network is up, uploadStatus records the run in SharedPrefUtil, marks the row and sends it to
 * FileUploadDownloadManager as an image or a video upload. A single eagerly built instance holds
 * the pending list and a lazily created upload manager that both upload paths share.
 */
package com.chat.android.status.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.chat.android.app.utils.AppUtils;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.message.MessageFactory;
import com.chat.android.core.message.PictureMessage;
import com.chat.android.core.message.VideoMessage;
import com.chat.android.core.model.MessageItemChat;
import com.chat.android.core.uploadtoserver.FileUploadDownloadManager;
import com.chat.android.status.model.StatusModel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class StatusUploadUtil {
    /**
     * Created when the class loads, so getInstance always returns the same object and its state is
     * shared across the process.
     */
    private static final StatusUploadUtil ourInstance = new StatusUploadUtil();

    private static final String TAG = "StatusUploadUtil";
    private List<StatusModel> pendingStatusList = new ArrayList<>();
    /**
     * Built on first use with the Context of that call and reused afterwards, even when later
     * calls pass other contexts.
     */
    private FileUploadDownloadManager fileUploadDownloadMgnr;

    public static StatusUploadUtil getInstance() {
        return ourInstance;
    }

    private StatusUploadUtil() {
    }


    public void uploadImage(StatusModel status, Context context) {
        String localImagePath = status.getLocalPath();
        String caption = status.getCaption();
        String docId = status.getDocId();

        Log.d(TAG, "DOCID_TEST uploadImage: " + docId);

        Log.d(TAG, "uploadImage: " + localImagePath);

        try {
            String fileType = FileUploadDownloadManager.getFileExtnFromPath(localImagePath);
            String from = SessionManager.getInstance(context).getCurrentUserID();
            PictureMessage pictureMessage = new PictureMessage(context);
            JSONObject jsonObject = (JSONObject) pictureMessage.createStatusImageObject(from, fileType, localImagePath, caption, docId);

            Log.d(TAG, "uploadImage: picture msg: " +  jsonObject);

            if (fileUploadDownloadMgnr == null)
                fileUploadDownloadMgnr = new FileUploadDownloadManager(context);

            // Images go through startFileUpload while videos use uploadFile; both post through the
            // default EventBus.
            fileUploadDownloadMgnr.startFileUpload(EventBus.getDefault(), jsonObject);

        } catch (Exception ex) {
            // Failures are only logged; the row stays marked as uploading and the running flag
            // stays set.
            Log.e(TAG, "uploadImage: ", ex);
        }
    }

    private void uploadVideo(StatusModel status, Context context) {
        String localVideoPath = status.getLocalPath();
        String caption = status.getCaption();
        String docId = status.getDocId();

        String senderName = SessionManager.getInstance(context).getnameOfCurrentUser();
        // to is the current user's own id, not a contact.
        String to =  SessionManager.getInstance(context).getCurrentUserID();

        Log.d(TAG, "DOCID_TEST uploadVideo: docId: " + docId);

        if (localVideoPath != null) {
            Log.d(TAG, "uploadVideo: " + localVideoPath);

            VideoMessage videoMessage = (VideoMessage) MessageFactory.getMessage(2, context);
            boolean isSecretChat = false;
            videoMessage.getMessageObject("", localVideoPath, isSecretChat);
            String deliveryStatus = "0";
            // The message item supplies the message id used in the upload object and carries the
            // thumbnail.
            MessageItemChat message = videoMessage.createMessageItem(true, localVideoPath, deliveryStatus, "", senderName, caption);
            // MICRO_KIND gives a small thumbnail; the result is null when the file cannot be
            // decoded, and then an empty string is stored.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(localVideoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
            ByteArrayOutputStream outThumb = new ByteArrayOutputStream();
            String encodedThumbData = null;
            if (thumb != null) {

                // PNG is lossless, so Bitmap.compress ignores the quality value 30.
                thumb.compress(Bitmap.CompressFormat.PNG, 30, outThumb);
                byte[] byteArray = outThumb.toByteArray();
                try {
                    outThumb.close();
                } catch (Exception ex) {
                    Log.e(TAG, "uploadVideo: ", ex);
                }
                encodedThumbData = Base64.encodeToString(byteArray, Base64.DEFAULT);
            }

            if (encodedThumbData != null) {
                message.setThumbnailData(encodedThumbData);
            } else {
                message.setThumbnailData("");
            }

            String fileType = FileUploadDownloadManager.getFileExtnFromPath(localVideoPath);
            String currentUserId = SessionManager.getInstance(context).getCurrentUserID();
            // The status is uploaded with the current user as both sender and recipient, under the
            // type status.
            JSONObject jsonObject = (JSONObject) videoMessage.createStatusVideoUploadObject(message.getMessageId(), docId,
                    currentUserId, fileType, localVideoPath, to, caption, "status");

            if (fileUploadDownloadMgnr == null)
                fileUploadDownloadMgnr = new FileUploadDownloadManager(context);

            fileUploadDownloadMgnr.uploadFile(EventBus.getDefault(), jsonObject);
        }
    }

    /**
     * Synchronized so that concurrent calls cannot interleave the clearing and refilling of the
     * shared pending list.
     */
    public synchronized void checkAndUploadStatus(Context context) {
        Log.d(TAG, "checkAndUploadStatus: ");

        try {
            pendingStatusList.clear();
            pendingStatusList.addAll(CoreController.getStatusDB(context).getMyUnUploadedStatus());

            List<StatusModel> failToUploadList = CoreController.getStatusDB(context).getMyFailToUploadStatus();

            if (failToUploadList != null && failToUploadList.size() > 0) {
                Log.d(TAG, "checkAndUploadStatus failed files size in DB: " + failToUploadList.size());

                // A failed upload is retried only when nothing is pending. For example, 0 pending
                // and 3 failed retries the first failed row, while 2 pending and 3 failed skips
                // the retry.
                if (pendingStatusList.size() == 0) {
                    StatusModel task = failToUploadList.get(0);
                    uploadStatus(task, context);
                }
            } else {
                Log.d(TAG, "checkAndUploadStatus: no failed files in DB");
            }

            // At most one upload starts per call, the first pending row; the rest wait for a later
            // call.
            if (pendingStatusList != null && pendingStatusList.size() > 0) {
                Log.d(TAG, "checkAndUploadStatus: pending status count: " + pendingStatusList.size());

                StatusModel status = pendingStatusList.get(0);
                uploadStatus(status, context);
            }

        } catch (Exception ex) {
            Log.e(TAG, "checkAndUploadStatus: ", ex);
        }
    }

    private void uploadStatus(StatusModel status, Context context) {
        // Without a network nothing is changed, so the row stays as it is for the next check.
        if (AppUtils.isNetworkAvailable(context)) {
            SharedPrefUtil.setStatusRunning(true);
            SharedPrefUtil.setLastStatusStartTime(System.currentTimeMillis());

            // The row is set to uploading state 1 before the upload starts. A status that is
            // neither image nor video still gets these flags but no upload.
            CoreController.getStatusDB(context).updateFileUploadingStatus(AppUtils.parseLong(status.getId()),
                    1);

            if (status.isImage())
                uploadImage(status, context);

            else if (status.isVideo())
                uploadVideo(status, context);
        }
    }
}
