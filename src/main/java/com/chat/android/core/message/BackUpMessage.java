/*
 * Builds the JSON that describes the current chat backup; the one method copies its arguments into
 * fixed keys and logs instead of throwing, so a failed put returns a partial object.
 */
package com.chat.android.core.message;

import android.util.Log;

import com.google.android.gms.drive.DriveId;

import org.json.JSONObject;

/** Payload of sc_drive_settings: where and how the chat backup is kept. */
public class BackUpMessage {

    private static final String TAG = "BackUpMessage";

    public JSONObject getBackUpMessageObject(String userId, long fileSize, String driveFileName, DriveId driveId,
                                             long nextBackUp, String backUpDuration, String gmailId, String backUpOver) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("from", userId);
            obj.put("FileSize", fileSize);
            obj.put("FileName", driveFileName);
            // A null DriveId becomes "", so the key is always present; otherwise the DriveId's
            // string form is sent.
            obj.put("DriveId", driveId == null ? "" : String.valueOf(driveId));
            // CreatedTs carries the nextBackUp value passed in, not the current time.
            obj.put("CreatedTs", nextBackUp);
            obj.put("BackUpDuration", backUpDuration);
            obj.put("BackUpGmailId", gmailId);
            obj.put("BackUpOver", backUpOver);
        } catch (Exception e) {
            Log.e(TAG, "getBackUpMessageObject: ", e);
        }
        return obj;
    }
}
