/*
 * SQLite helper for three tables: saved contacts keyed by user id, chat mute states and block
 * states. Mute and block rows are also keyed by a secret flag stored as 1 or 0, so a user's normal
 * and secret chats keep separate states. Reads open the readable database per call and close each
 * cursor through try-with-resources. Missing rows read as defaults: a bare contact model, a null
 * mute state, or "0" for block flags.
 */
package com.chat.android.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.chat.android.core.model.MuteStatusPojo;
import com.chat.android.core.model.ScimboContactModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved contacts (device contacts that are users of the server), the chat mute states and
 * the block states.
 */
public class ContactDB_Sqlite extends SQLiteOpenHelper {

    private static final String DB_NAME = "contacts.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_MUTE = "mute";
    private static final String TABLE_BLOCK = "block";

    public ContactDB_Sqlite(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the primary key, so saving a contact with a stored id replaces that row.
        db.execSQL("CREATE TABLE " + TABLE_CONTACTS + " (_id TEXT PRIMARY KEY, name TEXT, msisdn TEXT,"
                + " number_in_device TEXT, avatar TEXT, dp_updated_time TEXT)");
        // One mute row per (user_id, receiver_id, secret); conv_id is stored beside it.
        db.execSQL("CREATE TABLE " + TABLE_MUTE + " (user_id TEXT, receiver_id TEXT, secret INTEGER, conv_id TEXT,"
                + " status TEXT, PRIMARY KEY (user_id, receiver_id, secret))");
        // blocked is my block on the user and blocked_mine the user's block on me; both live in
        // one row per (user_id, secret).
        db.execSQL("CREATE TABLE " + TABLE_BLOCK + " (user_id TEXT, secret INTEGER, blocked TEXT, blocked_mine TEXT,"
                + " PRIMARY KEY (user_id, secret))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops all three tables and their data, then builds them empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MUTE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLOCK);
        onCreate(db);
    }

    /** Inserts the contacts, or replaces the stored ones with the same _id. */
    public void saveScimboContacts(List<ScimboContactModel> contacts) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction for the whole list: a failure part way leaves none of the list saved,
        // and success commits it in one write.
        db.beginTransaction();
        try {
            for (ScimboContactModel contact : contacts) {
                ContentValues values = new ContentValues();
                values.put("_id", contact.get_id());
                values.put("name", contact.getFirstName());
                values.put("msisdn", contact.getMsisdn());
                values.put("number_in_device", contact.getNumberInDevice());
                values.put("avatar", contact.getAvatarImageUrl());
                values.put("dp_updated_time", contact.getDpUpdatedTime());
                db.insertWithOnConflict(TABLE_CONTACTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Not reached when a row throws, so endTransaction rolls everything back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<ScimboContactModel> getSavedScimboContacts() {
        ArrayList<ScimboContactModel> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_CONTACTS, null, null, null, null, null,
                "name COLLATE NOCASE")) {
            while (cursor.moveToNext()) {
                list.add(toContact(cursor));
            }
        }
        return list;
    }

    /** The saved contact; an unknown user gives a model holding only the id. */
    public ScimboContactModel getUserOpponenetDetails(String userId) {
        // A null id skips the query, so the result is a model whose id is null.
        if (userId != null) try (Cursor cursor = getReadableDatabase().query(TABLE_CONTACTS, null, "_id=?", new String[]{userId},
                null, null, null)) {
            if (cursor.moveToFirst()) {
                return toContact(cursor);
            }
        }
        ScimboContactModel contact = new ScimboContactModel();
        contact.set_id(userId);
        return contact;
    }

    /** When the user's picture last changed, "" when not known. */
    public String getDpUpdatedTime(String userId) {
        String time = getUserOpponenetDetails(userId).getDpUpdatedTime();
        return time == null ? "" : time;
    }

    private static ScimboContactModel toContact(Cursor cursor) {
        ScimboContactModel contact = new ScimboContactModel();
        contact.set_id(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
        contact.setFirstName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        contact.setMsisdn(cursor.getString(cursor.getColumnIndexOrThrow("msisdn")));
        contact.setNumberInDevice(cursor.getString(cursor.getColumnIndexOrThrow("number_in_device")));
        contact.setAvatarImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("avatar")));
        contact.setDpUpdatedTime(cursor.getString(cursor.getColumnIndexOrThrow("dp_updated_time")));
        return contact;
    }

    /** Mute state of my chat with receiverId; null when none was stored. */
    public MuteStatusPojo getMuteStatus(String currentUserId, String receiverId, String convId, boolean isSecretChat) {
        if (currentUserId == null || receiverId == null) return null;
        // The secret flag is bound as "1" or "0" to match the stored 1 or 0; convId is not used in
        // the lookup.
        try (Cursor cursor = getReadableDatabase().query(TABLE_MUTE, new String[]{"status"},
                "user_id=? AND receiver_id=? AND secret=?",
                new String[]{currentUserId, receiverId, isSecretChat ? "1" : "0"}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            MuteStatusPojo pojo = new MuteStatusPojo();
            pojo.setMuteStatus(cursor.getString(0));
            return pojo;
        }
    }

    /** status "1" mutes, "0" unmutes. */
    public void updateMuteStatus(String currentUserId, String receiverId, String convId, String status, boolean isSecretChat) {
        ContentValues values = new ContentValues();
        values.put("user_id", currentUserId);
        values.put("receiver_id", receiverId);
        values.put("secret", isSecretChat ? 1 : 0);
        values.put("conv_id", convId);
        values.put("status", status);
        // REPLACE on the three-column key keeps exactly one mute row per user, receiver and secret
        // flag.
        getWritableDatabase().insertWithOnConflict(TABLE_MUTE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** "1" when I blocked the user, else "0". */
    public String getBlockedStatus(String userId, boolean isSecret) {
        return readBlock("blocked", userId, isSecret);
    }

    /** "1" when the user blocked me, else "0". */
    public String getBlockedMineStatus(String userId, boolean isSecret) {
        return readBlock("blocked_mine", userId, isSecret);
    }

    public void updateBlockedStatus(String userId, String status, boolean isSecret) {
        writeBlock("blocked", userId, status, isSecret);
    }

    public void updateBlockedMineStatus(String userId, String status, boolean isSecret) {
        writeBlock("blocked_mine", userId, status, isSecret);
    }

    private String readBlock(String column, String userId, boolean isSecret) {
        if (userId == null) return "0";
        try (Cursor cursor = getReadableDatabase().query(TABLE_BLOCK, new String[]{column}, "user_id=? AND secret=?",
                new String[]{userId, isSecret ? "1" : "0"}, null, null, null)) {
            // A missing row or a NULL column both read as "0".
            String value = cursor.moveToFirst() ? cursor.getString(0) : null;
            return value == null ? "0" : value;
        }
    }

    private void writeBlock(String column, String userId, String status, boolean isSecret) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {userId, isSecret ? "1" : "0"};
        ContentValues values = new ContentValues();
        values.put(column, status);
        // Updating first changes only this column, so the other block flag in the row keeps its
        // value.
        if (db.update(TABLE_BLOCK, values, "user_id=? AND secret=?", args) == 0) {
            values.put("user_id", userId);
            values.put("secret", isSecret ? 1 : 0);
            // Example: updateBlockedStatus("u1", "1", false) with no row inserts blocked "1" and
            // leaves blocked_mine NULL, which reads as "0"; a later updateBlockedMineStatus("u1",
            // "1", false) updates that row and blocked stays "1".
            db.insert(TABLE_BLOCK, null, values);
        }
    }
}
