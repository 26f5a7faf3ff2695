/*
 * Stores chat messages in one SQLite table inside the Chat.cblite2 folder. Each row is keyed by
 * message id and holds the whole MessageItemChat as Gson JSON, with the chat type and timestamp
 * also kept in their own columns. The constructor works out the file path and creates its folder
 * before SQLiteOpenHelper opens the database on first use. updateChatMessage writes by upsert and
 * getChatMessage reads back by id, so a read returns the last item written for that id.
 */
package com.chat.android.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.chat.android.core.model.MessageItemChat;
import com.google.gson.Gson;

import java.io.File;

/**
 * The chat message store: one SQLite file inside getFilesDir()/Chat.cblite2/, the folder that
 * GDBackUpService zips. Each row is one message, keyed by its id, with the item as JSON.
 */
public class MessageDbController extends SQLiteOpenHelper {

    private static final String TAG = "MessageDbController";
    public static final String DB_FOLDER = "Chat.cblite2";
    private static final String DB_FILE = "chat.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "messages";

    /**
     * One Gson instance serves both writing and reading, so the JSON round trip uses the same
     * field mapping; Gson skips transient fields such as MessageItemChat.selected.
     */
    private final Gson gson = new Gson();

    public MessageDbController(Context context) {
        super(context, databaseFile(context), null, DB_VERSION);
    }

    private static String databaseFile(Context context) {
        File folder = new File(context.getFilesDir(), DB_FOLDER);
        // A failed mkdirs is only logged; the path is returned anyway, and SQLiteOpenHelper will
        // try to open a file in a folder that may not exist.
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "cannot create " + folder);
        }
        return new File(folder, DB_FILE).getAbsolutePath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Making msg_id the PRIMARY KEY is what lets CONFLICT_REPLACE in updateChatMessage replace
        // an existing row instead of adding a second one.
        db.execSQL("CREATE TABLE " + TABLE + " (msg_id TEXT PRIMARY KEY, chat_type TEXT, ts TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any change of DB_VERSION drops every stored message and recreates an empty table; no
        // rows are carried over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Inserts the message, or replaces the stored one with the same id. */
    public void updateChatMessage(MessageItemChat item, String chatType) {
        ContentValues values = new ContentValues();
        values.put("msg_id", item.getMessageId());
        values.put("chat_type", chatType);
        values.put("ts", item.getTS());
        values.put("data", gson.toJson(item));
        // CONFLICT_REPLACE removes the row with the same msg_id and inserts this one, so saving a
        // message twice leaves one row with the latest values.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored message with this id, or null. */
    public MessageItemChat getChatMessage(String messageId) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"data"}, "msg_id=?",
                new String[]{messageId}, null, null, null)) {
            // msg_id is unique, so there is at most one row; try-with-resources closes the cursor
            // on both the found and the not-found path.
            return cursor.moveToFirst() ? gson.fromJson(cursor.getString(0), MessageItemChat.class) : null;
        }
    }
}
