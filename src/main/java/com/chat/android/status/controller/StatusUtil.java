/*
 * Turns status socket payloads, each a JSON string in the first element of an Object array, into
 * StatusModel objects and status database updates, and builds the intents, dialogs and image loads
 * used by the status screens. Handlers for upload acknowledgements, view acknowledgements,
 * deletions and mute replies parse args[0], read fields such as doc_id, from and recordId, and
 * write to the status DB obtained from CoreController. Deleting an uploaded status goes out as an
 * EventBus event, and afterStatusDelete later removes the row by the doc_id of an incoming event.
 * The handlers marked synchronized lock on the class, so they never run at the same time as one
 * another. Most methods catch and log exceptions instead of throwing them.
 */
package com.chat.android.status.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.chat.android.R;
import com.chat.android.app.ShareFromThirdPartyAppActivity;
import com.chat.android.app.dialog.CommonAlertDialog;
import com.chat.android.app.utils.AppUtils;
import com.chat.android.core.CoreController;
import com.chat.android.core.SessionManager;
import com.chat.android.core.model.ReceviceMessageEvent;
import com.chat.android.core.model.SendMessageEvent;
import com.chat.android.status.model.StatusHistoryModel;
import com.chat.android.status.model.StatusModel;
import com.chat.android.status.view.activity.StatusViewActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Delegate class to handle Status related calculating process
 */
public class StatusUtil {

    /**
     * Log tag shared by every method here.
     */
    private static final String TAG = "StatusUtil";

    /*
    * It will take objects array & convert it into StatusModel.
    **/
    public static StatusModel getPojoFromJson(Object[] args, boolean fromDb) {
        // Only a null array returns null. An empty array fails on args[0] inside the try, so an
        // empty StatusModel is returned instead.
        if (args == null) {
            return null;
        }

        StatusModel statusModel = new StatusModel();

        try {
            // Fields are filled in order. A missing timestamp or filesize makes getLong throw, and
            // the model is returned holding only the fields set before that point. Text fields
            // read through getSafeJsonString become "" when absent rather than failing.
            JSONObject jsonObject = new JSONObject(args[0].toString());
            statusModel.setUserId(getSafeJsonString("from", jsonObject));
            statusModel.setId(getSafeJsonString("msgId", jsonObject));
            statusModel.setDocId(getSafeJsonString("doc_id", jsonObject));
            statusModel.setCaption(getSafeJsonString("payload", jsonObject));
            statusModel.setProfileURL(getSafeJsonString("From_avatar", jsonObject));
            statusModel.setTimeUploaded(jsonObject.getLong("timestamp"));
            statusModel.setFileSize(jsonObject.getLong("filesize"));
            statusModel.setMobileNumber(getSafeJsonString("From_msisdn", jsonObject));
            statusModel.setThumbNail(getSafeJsonString("thumbnail_data", jsonObject)); //base64
            statusModel.setRecordId(getSafeJsonString("recordId", jsonObject));
            String serverPath = getSafeJsonString("thumbnail", jsonObject);
            // A relative path such as "./uploads/a.mp4" is reduced to "uploads/a.mp4" and prefixed
            // with the host to form the server path. Other values leave the server path unset.
            if (serverPath != null && serverPath.startsWith("./")) {
                serverPath = serverPath.replaceFirst("./", "");
                statusModel.setServerPath("https://app.example/" + serverPath);
            }

            // The media type comes from a substring test on the path. For example, "uploads/a.3gp"
            // marks a video, while an empty path or any other extension marks an image.
            if (serverPath != null && (serverPath.contains(".mp4")
                    || serverPath.contains(".3gp")
                    || serverPath.contains(".avi")
                    || serverPath.contains(".flv"))) {
                statusModel.setVideo(true);
            } else {
                statusModel.setImage(true);
            }

            // From_msisdn wins. ContactMsisdn is read only when From_msisdn is missing or empty.
            String msisdn = getSafeJsonString("From_msisdn", jsonObject);
            if (msisdn == null || msisdn.isEmpty()) {
                msisdn = getSafeJsonString("ContactMsisdn", jsonObject);
            }

            statusModel.setMsisdn(msisdn);

        } catch (Exception e) {
            Log.e(TAG, "getPojoFromJson: ", e);
        }

        return statusModel;
    }

    /**
     * Handles the server's reply to the user's own upload. It stores the server recordId against
     * the local doc_id, and statusDelete needs that recordId to ask the server for removal.
     */
    public static synchronized void myStatusSuccessResponse(Context context, ReceviceMessageEvent event) {

        try {

            Object[] args = event.getObjectsArray();

            if (args == null || args.length == 0) {
                return;
            }

            JSONObject jsonObject = new JSONObject(args[0].toString());
            // getString throws when doc_id, data or recordId is missing. That skips the DB update
            // and only logs.
            String docId = jsonObject.getString("doc_id");

            Log.d(TAG, "DOCID_TEST myStatusSuccessResponse: " + docId);

            JSONObject dataObj = jsonObject.getJSONObject("data");
            String recordId = dataObj.getString("recordId");
            Log.d(TAG, "myStatusSuccessResponse: record id " + recordId);

            Log.d(TAG, "myStatusSuccessResponse: docId  " + docId);

            if (docId != null && recordId != null) {
                CoreController.getStatusDB(context).updateRecordId(recordId, docId);
            }

        } catch (Exception e) {
            Log.e(TAG, "myStatusUpdate: ", e);
        }

    }

    /**
     * Only logs the reply payload. No state is changed.
     */
    public static void muteUnMuteResponse(Context context, ReceviceMessageEvent event) {
        try {

            Object[] args = event.getObjectsArray();
            if (args == null || args.length == 0) return;
            JSONObject jsonObject = new JSONObject(args[0].toString());
            if (jsonObject != null)
                Log.i(TAG, "muteUnMuteResponse: " + jsonObject.toString());

        } catch (Exception e) {
            Log.e(TAG, "muteUnMuteResponse: ", e);
        }
    }

    /**
     * Returns null on any exception, including a null input string (which fails at startsWith) or
     * bytes that cannot be decoded. Width and height are used only when scale is true.
     */
    public static Bitmap decodeBitmapFromBase64(String base64Str, int width, int height, boolean scale) {

        try {

            // Strips only the JPEG data-URI prefix. Any other prefix stays in the string and makes
            // the Base64 decode fail.
            base64Str = base64Str.startsWith("data:image/jpeg;base64,") ? base64Str.replace("data:image/jpeg;base64,", "") : base64Str;

            byte[] decodedString = Base64.decode(base64Str, Base64.DEFAULT);

            // decodeByteArray returns null for data that is not an image. Unscaled, that null is
            // returned as is. Scaled, createScaledBitmap throws and the catch returns null.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            if (scale) {
                return Bitmap.createScaledBitmap(decodedByte, width, height, true);
            }

            return decodedByte;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns "" for an absent field or a read error, so callers get "" rather than null for
     * missing data.
     */
    private static String getSafeJsonString(String fieldName, JSONObject jsonObject) {

        try {
            if (jsonObject.has(fieldName) && jsonObject.getString(fieldName) != null) {
                return jsonObject.getString(fieldName);
            }
        } catch (JSONException e) {
            Log.e(TAG, "getSafeJsonString: ", e);
        }

        return "";
    }

    /**
     * Returns null for a null context or an empty userId. A failed contact lookup is not caught
     * here, so it reaches the caller's try block.
     */
    private static String getUserProfileById(Context context, String userId) {

        if (context == null || userId == null || userId.isEmpty()) return null;

        return CoreController.getContactSqliteDBintstance(context).getUserOpponenetDetails(userId).getAvatarImageUrl();
    }

    /**
     * Handles a status acknowledgement. For another user it marks the status as "3" and records
     * convId and mute state; for the current user it records only convId and mute state.
     */
    public static void statusAckResult(Context context, ReceviceMessageEvent event, String currentUserId) {

        try {

            Object[] args = event.getObjectsArray();

            String json = args[0].toString();

            JSONObject object = new JSONObject(json);
            String fromUserId = object.getString("from");

            // The comparison ignores case, so user ids differing only in letter case count as the
            // current user.
            if (!fromUserId.equalsIgnoreCase(currentUserId)) {
                String docId = object.getString("doc_id");
                String statusId = null;

                // The first "--" is collapsed before splitting. For example, "a--17-b" becomes
                // "a-17-b", and segment 1 gives status id 17. A doc_id without "--" leaves
                // statusId null, so no status update happens.
                if (docId != null && docId.contains("--")) {
                    docId = docId.replaceFirst("--", "-");
                    statusId = docId.split("-")[1];
                }

                if (statusId != null) {
                    CoreController.getStatusDB(context).updateStatusOfStatus(AppUtils.parseLong(statusId), "3");
                }

                if (object.has("current_status")) {
                    //do mute & convId
                    JSONObject currentStatusObj = object.getJSONObject("current_status");

                    // convId is stored under the doc_id as rewritten above, not the raw value.
                    String convId = currentStatusObj.getString("convId");
                    CoreController.getStatusDB(context).updateConvId(docId, convId);
                    // muted.equals(1) matches only an Integer 1. A string "1" or a 1.0 value does
                    // not add the user. The preceding "removed" read must succeed, or a
                    // JSONException skips the mute step.
                    Object muted = currentStatusObj.get("muted");
                    currentStatusObj.getString("removed");

                    if (muted != null && muted.equals(1)) {
                        CoreController.getStatusDB(context).insertMutedUser(fromUserId);
                    }

                }

            } else {
                Log.d(TAG, "statusAckResult: no need update. its current userid");
                // On this branch doc_id is used unchanged, since no "--" rewriting applies.
                String docId = object.getString("doc_id");

                if (object.has("current_status")) {
                    //do mute & convId
                    JSONObject currentStatusObj = object.getJSONObject("current_status");

                    String convId = currentStatusObj.getString("convId");
                    CoreController.getStatusDB(context).updateConvId(docId, convId);
                    Object muted = currentStatusObj.get("muted");
                    currentStatusObj.getString("removed");

                    if (muted != null && muted.equals(1)) {
                        CoreController.getStatusDB(context).insertMutedUser(fromUserId);
                    }

                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "statusAckResult: ", e);
        } catch (Exception e1) {
            Log.e(TAG, "statusAckResult: ", e1);
        }

    }

    /**
     * With a recordId, a remove event carrying status "2" is posted and false is returned, leaving
     * the local row in place. Without a recordId, the row is deleted by doc_id and true is
     * returned. False also comes back when both ids are missing.
     */
    public static synchronized boolean statusDelete(StatusModel statusModel, Context context) {

        if (statusModel.getRecordId() != null && !statusModel.getRecordId().isEmpty()) {

            SendMessageEvent sendMessageEvent = new SendMessageEvent();
            sendMessageEvent.setEventName("sc_remove_media_status");

            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("from", statusModel.getUserId());
                jsonObject.put("recordId", statusModel.getRecordId());
                jsonObject.put("status", "2");

                sendMessageEvent.setMessageObject(jsonObject);

                // Whatever subscribes to SendMessageEvent on the default bus sends this; nothing
                // is sent from here directly.
                EventBus eventBus = EventBus.getDefault();
                eventBus.post(sendMessageEvent);

            } catch (Exception e) {
                Log.e(TAG, "statusDelete: ", e);
            }

        } else {

            if (statusModel.getDocId() != null) {
                CoreController.getStatusDB(context).deleteStatus(statusModel.getDocId());
                return true;
            }

        }

        return false;

    }

    /**
     * Drops Picasso's cached copy for localPath, so the next load of that path reads the file
     * again.
     */
    public static void clearPicassoCache(String localPath, Context context) {
        try {
            Picasso.with(context).invalidate(localPath);
        } catch (Exception e) {
            Log.e(TAG, "clearPicassoCache: ", e);
        }
    }

    /**
     * Returns true once the row for the payload's doc_id is deleted. A missing doc_id or an
     * unreadable payload returns false.
     */
    public static synchronized boolean afterStatusDelete(ReceviceMessageEvent event, Context context) {

        try {
            Object[] args = event.getObjectsArray();
            String json = args[0].toString();
            JSONObject object = new JSONObject(json);

            Log.d(TAG, "afterStatusDelete: ");

            String docId = object.getString("doc_id");

            CoreController.getStatusDB(context).deleteStatus(docId);
            return true;

        } catch (Exception e) {
            Log.e(TAG, "afterStatusDelete: ", e);
        }
        return false;
    }

    /**
     * Marks the user named in the reply's "to" field as muted in the status DB.
     */
    public static synchronized void afterMuteResponse(ReceviceMessageEvent event, Context context) {

        try {
            Object[] args = event.getObjectsArray();
            String json = args[0].toString();
            JSONObject object = new JSONObject(json);
            String toUser = object.getString("to");
            CoreController.getStatusDB(context).updateUserMuted(toUser);

        } catch (Exception e) {
            Log.e(TAG, "afterMuteResponse: ", e);
        }
    }

    /**
     * Parses the payload and discards it. A parse failure is logged under the afterMuteResponse
     * label.
     */
    public static synchronized void afterFetchAllResponse(ReceviceMessageEvent event, Context context) {


        try {
            Object[] args = event.getObjectsArray();
            String json = args[0].toString();
            new JSONObject(json);

        } catch (Exception e) {
            Log.e(TAG, "afterMuteResponse: ", e);
        }

    }

    /**
     * A given URL is loaded directly. Otherwise a URL is built from userId with the picture's last
     * update time as the id query value, so a newer update time yields a new URL. For example,
     * user u1 with time 1650 gets ".../u1.jpg?id=1650", and with no time it gets "?id=1".
     */
    public static void setProfileImage(ImageView ivProfile, Context context, String userProfileUrl, String userId) {

        if (context == null) return;

        try {

            if (userProfileUrl != null && !userProfileUrl.isEmpty()) {

                AppUtils.LoadImage(context, userProfileUrl, ivProfile, R.drawable.placeholder_icon);

            } else {

                // Reached only when no URL was passed in. userId is concatenated as is, so a null
                // userId produces "null.jpg".
                String userProfileLastUpdatedAt = CoreController.getContactSqliteDBintstance(context).getDpUpdatedTime(userId);

                userProfileUrl = "https://app.example/uploads/users/" + userId + ".jpg?id=" + (userProfileLastUpdatedAt == null || userProfileLastUpdatedAt.isEmpty() ? "1" : userProfileLastUpdatedAt);

                if (!userProfileUrl.isEmpty()) {
                    Log.d(TAG, "onBindViewHolder profile from Db: " + userProfileUrl);
                    AppUtils.LoadImage(context, userProfileUrl, ivProfile, R.drawable.placeholder_icon);
                }

            }

        } catch (Exception e) {
            Log.e(TAG, "setProfileImage: ", e);
        }
    }

    /**
     * Handles another user viewing a status. A view is recorded only when the payload's status is
     * "3". It requires from, doc_id, status and currenttime to be present, or the whole handler
     * logs and stops.
     */
    public static synchronized void statusAckByOthers(Context context, ReceviceMessageEvent event, String currentUserId) {
        try {

            Log.d(TAG, "statusAckByOthers: ");

            Object[] args = event.getObjectsArray();

            String json = args[0].toString();

            JSONObject object = new JSONObject(json);
            String fromUserId = object.getString("from");

            String docId = object.getString("doc_id");

            String currentStatus = object.getString("status");

            Log.d(TAG, "DOCID_TEST statusAckByOthers docId: " + docId);

            if (!fromUserId.equalsIgnoreCase(currentUserId)) {

                Log.d(TAG, "statusAckByOthers: not current user " + fromUserId);

                String docIdForStatus = object.getString("doc_id");
                String timeStamp = object.getString("currenttime");
                String statusId = null;

                if (docIdForStatus != null) {
                    // Unlike statusAckResult, there is no "--" rewriting. "x-42-y" gives status id
                    // 42, and a doc_id without "-" throws and is only logged.
                    statusId = docIdForStatus.split("-")[1];

                    if (currentStatus != null && currentStatus.equals("3")) {
                        CoreController.getStatusDB(context).updateStatusOfStatus(AppUtils.parseLong(statusId), "3");

                        // The history entry holds the viewer's id, view time, name and avatar. It
                        // is keyed by the unchanged doc_id.
                        StatusHistoryModel statusHistoryModel = new StatusHistoryModel();
                        statusHistoryModel.setUserId(fromUserId);
                        statusHistoryModel.setViewedAt(AppUtils.parseLong(timeStamp));

                        String name = getNameById(context, fromUserId);
                        // A missing contact name leaves the entry's name unset rather than empty.
                        if (name != null)
                            statusHistoryModel.setName(name);
                        statusHistoryModel.setProfileUrl(getUserProfileById(context, fromUserId));

                        Log.d(TAG, "statusAckByOthers: timestamp: " + timeStamp);
                        CoreController.getStatusDB(context).addStatusViewedHistory(docId, statusHistoryModel);
                    }
                }

            } else {
                Log.d(TAG, "statusAckResult: no need update. its current userid");
            }

        } catch (Exception e) {
            Log.e(TAG, "statusAckResult: ", e);
        }

    }

    /**
     * Routes an ACTION_SEND through the app's own share activity. The MIME type is set from
     * isImage, and text is attached only when non-null.
     */
    public static void shareImageOrVideo(String text, Uri mediaUri, boolean isImage, Context context) {
        try {
            Intent intent = new Intent(context, ShareFromThirdPartyAppActivity.class);
            intent.setAction(Intent.ACTION_SEND);

            if (text != null)
                intent.putExtra(Intent.EXTRA_TEXT, text);

            intent.putExtra(Intent.EXTRA_STREAM, mediaUri);

            if (isImage)
                intent.setType("image/*");
            else {
                intent.setType("video/*");
            }

            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "shareImageOrVideo: ", e);
        }
    }

    public static void shareMultipleStatus(ArrayList<StatusModel> list, Context context) {
        try {
            Intent intent = new Intent(context, ShareFromThirdPartyAppActivity.class);
            intent.setAction("action_status_messages");

            Bundle bundle = new Bundle();
            bundle.putSerializable(Intent.EXTRA_TEXT, list);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setType("image/*");
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "shareImageOrVideo: ", e);
        }
    }

    /**
     * Returns null for bad input, and also when the contact lookup throws, for example when no
     * contact row exists.
     */
    public static String getNameById(Context context, String userId) {

        try {
            if (context == null || userId == null || userId.isEmpty()) return null;

            return CoreController.getContactSqliteDBintstance(context).getUserOpponenetDetails(userId).getFirstName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the duration in milliseconds, or 0 when the source cannot be opened or has no
     * duration entry. A null entry makes parseLong throw, which also gives 0.
     */
    public static long getVideoDuration(String localPath, boolean fromLocal) {
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {

            if (fromLocal) {
                retriever.setDataSource(localPath, new HashMap());
            } else {
                retriever.setDataSource(localPath);
            }

            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            Log.e(TAG, "getVideoDuration: ", e);
            duration = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(TAG, "getVideoDuration: ", e);
            }
        }

        return duration;
    }


    /**
     * A null model leaves the view unchanged. Images load from the local path; everything else
     * gets a bitmap thumbnail taken from the local video file.
     */
    public static synchronized void setImage(Context context, ImageView ivStatus, StatusModel model) {

        if (model != null) {
            if (model.isImage()) {
                AppUtils.loadLocalImage(context, model.getLocalPath(), ivStatus);
            } else {
                ivStatus.setImageBitmap(AppUtils.getThumbnailFromVideo(model.getLocalPath()));
            }
        }
    }

    /**
     * No dialog is shown for a null userId or for the user's own status. The display name falls
     * back to the msisdn when the contact has no name.
     */
    public static void showMuteUnDialog(Context context, StatusModel statusModel, CommonAlertDialog.DialogListener dialogListener) {

        if (context == null || statusModel == null) return;

        String userName, dialogTitle = "", userId, currentUserId;
        userId = statusModel.getUserId();

        userName = getNameById(context, userId);

        currentUserId = SessionManager.getInstance(context).getCurrentUserID();

        if (userName == null) {
            userName = "";
        }

        if (userName.isEmpty()) {
            userName = statusModel.getMsisdn();
        }

        String dialogContent = "", positiveBtn = "", negativeBtn = "CANCEL";

        if (userId != null) {

            if (!userId.equals(currentUserId)) {

                boolean isMutedUser = CoreController.getStatusDB(context).isMutedUser(userId);

                // The wording follows the current DB mute state, so the positive button offers the
                // opposite action. The model is passed to the dialog so the listener receives it.
                if (isMutedUser) {
                    dialogContent = context.getString(R.string.unmute_dialog_text1) + userName + context.getString(R.string.unmute_dialog_text2);
                    dialogTitle = "Unmute " + userName + " status updates?";
                    positiveBtn = "UNMUTE";

                } else {
                    dialogContent = context.getString(R.string.mute_dialog_text1) + userName + context.getString(R.string.mute_dialog_text2);
                    dialogTitle = "Mute " + userName + " status updates?";
                    positiveBtn = "MUTE";
                }

                CommonAlertDialog.showDialog(context, dialogListener, dialogTitle, dialogContent, positiveBtn, negativeBtn, statusModel);

            }

        }

    }

    /**
     * Flips the stored mute state. A muted user is sent flags (false, true); an unmuted user is
     * sent (true, false).
     */
    public static void muteUnmute(Context context, StatusModel statusModel) {
        String userId = statusModel.getUserId();

        if (userId != null) {

            boolean isMutedUser = CoreController.getStatusDB(context).isMutedUser(userId);

            if (isMutedUser) {
                StatusSocketEvents.muteUnMuteStatus(context, statusModel.getUserId(), statusModel.getDocId(), false, true);
            } else {
                StatusSocketEvents.muteUnMuteStatus(context, statusModel.getUserId(), statusModel.getDocId(), true, false);
            }

        }
    }

    /*
     * Opens the status viewer for the given status
     * */
    public static void startStatusViewActivity(Context context, StatusModel statusModel, boolean myStatus, boolean myStatusSingle, boolean showPopup) {

        // Nothing starts when statusModel is null. The upload time is passed as text formatted by
        // AppUtils.getStatusTime, not as the raw long.
        Intent intent = new Intent(context, StatusViewActivity.class);

        if (statusModel != null) {
            intent.putExtra("user_id", statusModel.getUserId());
            intent.putExtra("my_status", myStatus);
            intent.putExtra("my_status_single", myStatusSingle);
            intent.putExtra("id", statusModel.getId());
            intent.putExtra("status_uploaded_time", AppUtils.getStatusTime(context, statusModel.getTimeUploaded()));
            intent.putExtra("show_popup", showPopup);

            context.startActivity(intent);
        }


    }

}
