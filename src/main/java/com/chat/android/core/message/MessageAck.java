/*
 * Builds the acknowledgement a viewer sends to a status owner, saying that a status was delivered
 * ("2") or viewed ("3"). It builds its JSON directly and does not call newMessageObject.
 */
package com.chat.android.core.message;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/** Acknowledgements (type 11): a status delivered ("2") or viewed ("3"), sent as sc_media_status_ack. */
public class MessageAck extends BaseMessage {

    private static final String TAG = "MessageAck";

    public MessageAck(Context context) {
        super(context, 11);
    }

    /**
     * @param to       status owner id
     * @param docId     doc id "<ownerId>-<statusId>"
     * @param ackStatus "2" delivered or "3" viewed
     * @param statusId  status id
     */
    public Object getStatusMessageObject(String to, String docId, String ackStatus, String statusId) {
        // Because newMessageObject is not used, this instance's id and timestamp fields stay
        // unset, and the numeric type 11 is not sent; "type" is the string "status".
        JSONObject obj = new JSONObject();
        try {
            obj.put("from", from);
            obj.put("to", to);
            obj.put("doc_id", docId);
            obj.put("msgId", statusId);
            obj.put("status", ackStatus);
            obj.put("type", "status");
            // The timestamp is the time the ack is built, not the time of the status.
            obj.put("timestamp", String.valueOf(System.currentTimeMillis()));
        } catch (Exception e) {
            Log.e(TAG, "getStatusMessageObject: ", e);
        }
        return obj;
    }
}
