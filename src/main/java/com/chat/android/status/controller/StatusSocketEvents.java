/*
 * Builds outgoing status-feature requests as SendMessageEvent objects and posts them on the
 * default EventBus: view acks, mute changes, fetch-all, privacy updates and replies to a status.
 * Mute, privacy and reply also update local state first, through the status database,
 * SharedPrefUtil, the session archive list or the message database. The mute, fetch and privacy
 * builders catch and log exceptions and then post nothing.
 */
package com.chat.android.status.controller;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.chat.android.core.CoreController;
import com.chat.android.core.Session;
import com.chat.android.core.SessionManager;
import com.chat.android.core.database.MessageDbController;
import com.chat.android.core.message.MessageAck;
import com.chat.android.core.message.MessageFactory;
import com.chat.android.core.message.TextMessage;
import com.chat.android.core.model.MessageItemChat;
import com.chat.android.core.model.SendMessageEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class StatusSocketEvents {
    private static final String TAG = "StatusSocketEvents";

    /**
     * Factory type 11 is cast to MessageAck, which builds the ack payload for the given status; a
     * factory type that returns another class would fail the cast with ClassCastException.
     */
    public static  synchronized void sendAckToServer(Context context, String to, String docId, String statusId, String ackStatus) {
        Log.d(TAG, "sendAckToServer: ");

        SendMessageEvent event = new SendMessageEvent();
        event.setEventName("sc_media_status_ack");
        MessageAck messageAck = (MessageAck) MessageFactory.getMessage(11, context);

        JSONObject jsonObject = (JSONObject) messageAck.getStatusMessageObject(to, docId, ackStatus, statusId);

        event.setMessageObject(jsonObject);
        EventBus.getDefault().post(event);
    }

    /**
     * The action code starts at 0. If both flags are true, the muted row is inserted and then
     * updated to un_muted, and 0 is sent, so unmute wins.
     */
    public static synchronized void muteUnMuteStatus(Context context, String to, String docId, boolean isMute, boolean isUnMute) {
        String muteActionType = "0";

        if (isMute) {
            CoreController.getStatusDB(context).insertMutedUser(to);
            muteActionType = "1";
        }

        if (isUnMute) {
            CoreController.getStatusDB(context).updateMuteStatus(to, "un_muted");
            muteActionType = "0";
        }

        try {
            String from = SessionManager.getInstance(context).getCurrentUserID();
            // The conversation id is looked up from the status database by docId rather than
            // passed in.
            String convId =  CoreController.getStatusDB(context).getConvId(docId);

            JSONObject obj = new JSONObject();
            obj.put("from", from);
            obj.put("status", muteActionType);
            obj.put("convId", convId);
            obj.put("to", to);

            SendMessageEvent event = new SendMessageEvent();
            event.setEventName("sc_mute_status");
            event.setMessageObject(obj);
            EventBus.getDefault().post(event);

        } catch (Exception e) {
            Log.e(TAG, "muteStatus: ", e);
        }
    }

    public static void fetchAllStatus(Context context) {
        try {
            String from = SessionManager.getInstance(context).getCurrentUserID();

            JSONObject obj = new JSONObject();
            obj.put("from", from);

            SendMessageEvent event = new SendMessageEvent();
            event.setEventName("sc_get_media_status");
            event.setMessageObject(obj);
            EventBus.getDefault().post(event);

        } catch (Exception e) {
            Log.e(TAG, "muteStatus: ", e);
        }
    }

    /**
     * The choice is stored locally, marked as waiting, before the event is built. The joined ids go
     * to preferences, the id list to the payload.
     */
    public static void setStatusPrivacy(Context context, String selectedOption, List<String> checkedContactsIds, String selectedContactIds) {
        try {
            String from = SessionManager.getInstance(context).getCurrentUserID();

            // Saved before the payload is built, so the local choice is kept even if building the
            // JSON fails.
            SharedPrefUtil.setStatusPrivacy(selectedOption, selectedContactIds);

            JSONObject obj = new JSONObject();
            obj.put("from", from);
            obj.put("privacy", selectedOption);

            // statusToID is left out entirely when the list is null or empty.
            if (checkedContactsIds != null && checkedContactsIds.size() > 0)
                obj.put("statusToID", new JSONArray(checkedContactsIds));

            SendMessageEvent event = new SendMessageEvent();
            event.setEventName("sc_media_status_privacy");
            event.setMessageObject(obj);
            EventBus.getDefault().post(event);

            // The toast is shown once the event is posted, not after any server reply, and
            // Toast.makeText needs a thread with a Looper.
            Toast.makeText(context, "Your status privacy settings updated successfully", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Log.e(TAG, "muteStatus: ", e);
        }
    }

    public static void sendStatusReply(Context context, String fromUserId, String toUserId, String senderName,
                                       String toUserName, String mStatusRecordId, boolean isVideo,
                                       String thumbnail, String mSenderMsisdn, String imagePath, String message,
                                       String mDocId) {
        Session session = new Session(context);

        // An empty message returns before any side effect; a null message throws
        // NullPointerException here.
        if (message.equalsIgnoreCase(""))
            return;

        // Archive entries are keyed as sender id, hyphen, receiver id, for example u1-u2, and
        // replying removes that conversation from the archive.
        String userName = fromUserId + "-" + toUserId;

        if (session.getarchivecount() != 0 && session.getarchive(userName)) {
            session.removearchive(userName);
        }

        SendMessageEvent sendMessageEvent = new SendMessageEvent();
        TextMessage textMessage = (TextMessage) MessageFactory.getMessage(0, context);

        sendMessageEvent.setEventName("ReplyMessage");

        try {
            JSONObject textMsgObject = (JSONObject) textMessage.getMessageObject(toUserId, message, false);
            // recordId and reply_type tag the text message as a reply to the status record.
            textMsgObject.put("recordId", mStatusRecordId);
            textMsgObject.put("reply_type", "status");
            sendMessageEvent.setMessageObject(textMsgObject);

        } catch (Exception ex) {
            Log.e(TAG, "sendStatusReply: ", ex);
        }

        String deliveryStatus = "0";

        // Delivery status 0 and reply type 1 mark the local copy, which is then filled with the
        // quoted status preview.
        MessageItemChat messageItemChat = textMessage.createMessageItem(true, message, deliveryStatus, toUserId, senderName);
        messageItemChat.setReplyType("1");

        // Both branches store thumbnail as the base64 reply field; the video branch clears the
        // reply text, the image branch keeps the image path.
        if (isVideo) {
            messageItemChat.setReplyMessage("");
            messageItemChat.setreplyimagebase64(thumbnail);

        } else {
            messageItemChat.setreplyimagepath(imagePath);
            messageItemChat.setreplyimagebase64(thumbnail);
        }
        messageItemChat.setReplySender(senderName);

        // The message row is stored as a single chat before the event is posted.
        MessageDbController db = CoreController.getDBInstance(context);
        messageItemChat.setSenderMsisdn(mSenderMsisdn);
        messageItemChat.setSenderName(senderName);
        messageItemChat.setStatusReply(true);
        messageItemChat.setStatusDocId(mDocId);
        db.updateChatMessage(messageItemChat, "single");
        EventBus.getDefault().post(sendMessageEvent);
    }
}
