/*
 * Keeps a local SQLite store of chat status posts and of users whose statuses are muted, built on
 * SQLiteOpenHelper. Each status row holds a few queryable columns (owner, doc id, upload state,
 * upload time, status text) plus the whole StatusModel as Gson JSON in the data column, and the
 * read methods rebuild models from that JSON. Most update methods first run a SELECT to find a
 * row's _id, then hand the cursor to a private helper that closes it and updates that _id. One
 * writable connection is cached and reopened on demand by getDatabaseInstance. Statuses more than
 * a day old are skipped on insert and removed by deleteOldStatus.
 */
package com.chat.android.status.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.chat.android.app.utils.AppUtils;
import com.chat.android.core.SessionManager;
import com.chat.android.status.controller.StatusUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StatusDB extends SQLiteOpenHelper {
    private static final String TAG = "StatusDB";

    private static final String DB_Name = "status_db";
    /**
     * Raising this number runs onUpgrade, which drops both tables and recreates them, so every
     * stored status and mute entry is lost on that upgrade.
     */
    private static final int DB_Version = 2;

    private static final String TABLE_STATUS = "table_status";
    private static final String TABLE_MUTED_USERS = "table_muted_users";

    /**
     * Values of is_updated_in_server in the muted table: insertMutedUser writes 0 for a mute that
     * is only local, and updateUserMuted sets 1 once it has been sent.
     */
    private static final int UPDATED_IN_SERVER = 1;
    private static final int NOT_UPDATED_IN_SERVER = 0;
    /**
     * Text values of the muted table's status column; isMutedUser, getMutedUsersCount and
     * getMutedUsersList match only MUTED.
     */
    public static final String MUTED = "muted";
    public static final String UN_MUTED = "un_muted";


    /**
     * Upload states kept in is_uploaded. insertNewStatus writes NOT_UPLOADED, setStatusUploaded
     * writes UPLOADED and updateFileUploadingStatus can write any of them; getMyUnUploadedStatus
     * reads 0 and getMyFailToUploadStatus reads UPLOADING.
     */
    public static final int UPLOADING = 1;
    public static final int UPLOADED = 2;
    public static final int NOT_UPLOADED = 0;


    /**
     * Reloaded from the session each time one of the current-user queries runs; nothing else keeps
     * it in sync.
     */
    private String mCurrentUserId;

    /**
     * _id also acts as a millisecond timestamp: insertNewStatus stores the model id or the insert
     * time here, and insertMutedUser stores the current time.
     */
    private static final String KEY_ID = "_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_IS_VIDEO = "is_video";
    private static final String KEY_IS_IMAGE = "is_image";
    private static final String KEY_LOCAL_PATH = "local_path";
    private static final String KEY_STATUS = "status";
    private static final String KEY_DATA = "data";
    private static final String KEY_CAPTION = "caption";
    private static final String KEY_DOC_ID = "doc_id";
    private static final String KEY_RECORD_ID = "record_id";
    private static final String KEY_CONV_ID = "convId";
    private static final String KEY_UPLOADED_TIME = "uploaded_time";
    private static final String KEY_IS_UPLOADED = "is_uploaded";
    private static final String KEY_IS_UPDATED_IN_SERVER = "is_updated_in_server";
    private static final String KEY_LAST_UPDATE_TIME = "last_update_time";

    /**
     * Cached writable connection shared by every method; reach it only through getDatabaseInstance
     * so that a closed one is replaced.
     */
    private SQLiteDatabase mDatabaseInstance;

    /**
     * Turns whole StatusModel objects into the data column's JSON and back again.
     */
    private Gson gson;
    private final Context mContext;


    /**
     * Asks the helper for a writable database when none is cached yet or the cached one is no
     * longer open, for example after close(), so callers never receive a closed connection.
     */
    private SQLiteDatabase getDatabaseInstance() {
        if (mDatabaseInstance == null) {
            mDatabaseInstance = this.getWritableDatabase();
        }
        if (!mDatabaseInstance.isOpen()) {
            mDatabaseInstance = this.getWritableDatabase();
        }
        return mDatabaseInstance;
    }

    public StatusDB(Context context) {
        super(context, DB_Name, null, DB_Version);
        this.mContext = context;
        gson = new GsonBuilder().create();
    }

    /**
     * Closes the cached connection when it is open; the next database call reopens one through
     * getDatabaseInstance.
     */
    @Override
    public void close() {
        if (mDatabaseInstance != null && mDatabaseInstance.isOpen()) {
            mDatabaseInstance.close();
        }
    }

    /**
     * Creates both tables on first use. The status table puts no unique constraint on doc_id or
     * record_id, so every lookup by those columns has to cope with several matching rows.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE " + TABLE_STATUS +
                "(" +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                KEY_IS_VIDEO + " INTEGER DEFAULT 0," +
                KEY_IS_IMAGE + " INTEGER DEFAULT 0," +
                KEY_IS_UPLOADED + " INTEGER DEFAULT 0," +
                KEY_LOCAL_PATH + " TEXT," +
                KEY_USER_ID + " TEXT," +
                KEY_CAPTION + " TEXT," +
                KEY_STATUS + " TEXT," +
                KEY_DATA + " TEXT," +
                KEY_DOC_ID + " TEXT," +
                KEY_RECORD_ID + " TEXT," +
                KEY_CONV_ID + " TEXT," +
                KEY_UPLOADED_TIME + " INTEGER" +
                ")";
        // The muted table is kept at one row per user only by insertMutedUser, which deletes the
        // user's old row before it inserts a new one.
        String CREATE_TABLE_MUTED_USERS = "CREATE TABLE " + TABLE_MUTED_USERS +
                "(" +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                KEY_IS_UPDATED_IN_SERVER + " INTEGER DEFAULT 0," +
                KEY_STATUS + " TEXT," +
                KEY_USER_ID + " TEXT," +
                KEY_LAST_UPDATE_TIME + " INTEGER" +
                ")";
        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_TABLE_MUTED_USERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both tables are dropped whatever the old and new versions are, and then rebuilt with the
        // current schema.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATUS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MUTED_USERS);
        onCreate(db);
    }

    /**
     * Inserts each model of the list in one transaction after filling in its id, upload time,
     * display name and doc id. An exception from any item is logged, the transaction ends without
     * being marked successful, and none of the batch is kept. A null list is only logged.
     */
    public void insertNewStatus(List<StatusModel> statusModelList, String docId) {
        if (statusModelList == null) {
            Log.e(TAG, "insertNewStatus: statusModelList null.. check ");
            return;
        }
        try {
            getDatabaseInstance().beginTransaction();
            for (StatusModel statusModel : statusModelList) {
                // The model's own id is the starting point; a non-empty id is later turned into
                // the numeric _id through AppUtils.parseLong.
                String insertTimeStamp = statusModel.getId();
                long timeUploaded = statusModel.getTimeUploaded();
                // "Now" is read once, and moved past any row id already taken, so the row id and
                // the doc id's time below are the same value and a second item of the same
                // millisecond is not lost on the primary key.
                long now = System.currentTimeMillis();
                while (getStatusCountById(now) > 0) now++;
                // A missing, empty or "0" id is replaced by now. That value also becomes the row's
                // _id.
                if (statusModel.getId() == null || statusModel.getId().isEmpty() || statusModel.getId().equals("0"))
                    insertTimeStamp = String.valueOf(now);

                // An upload time of zero or less means the model has none, so it gets now. A given
                // time more than 24 hours old skips the item, so stale statuses are never stored:
                // with a current time of 1,000,000,000 ms, any time below 913,600,000 is dropped.
                if (timeUploaded <= 0) {
                    timeUploaded = now;
                } else {
                    if (timeUploaded < getOneDayBeforeMillis())
                        continue;
                }

                statusModel.setId(insertTimeStamp);
                statusModel.setTimeUploaded(timeUploaded);
                // The display name is looked up now and saved inside the JSON, so readers later
                // get the name as it was when the row was inserted.
                String userName = StatusUtil.getNameById(mContext, statusModel.getUserId());
                statusModel.setName(userName);
                // Keeps the model's doc id when it is non-empty; otherwise builds one from the
                // docId argument, a dash and the upload time, so docId "abc" with time 5000 gives
                // "abc-5000". addStatusViewedHistory relies on this shape when it falls back to an
                // _id lookup.
                String finalDocId = !((statusModel.getDocId()!=null) && (!statusModel.getDocId().isEmpty())) ? (docId+"-"+timeUploaded) : statusModel.getDocId();
                statusModel.setDocId(finalDocId);
                ContentValues values = new ContentValues();
                // _id is taken from the same id text that the JSON keeps, so getList's reset of
                // the id to _id returns the same value.
                values.put(KEY_ID, AppUtils.parseLong(insertTimeStamp));
                values.put(KEY_USER_ID, statusModel.getUserId());
                values.put(KEY_LOCAL_PATH, statusModel.getLocalPath());
                values.put(KEY_RECORD_ID, statusModel.getRecordId());
                // Every new row starts as not uploaded, whatever upload state the model carries.
                values.put(KEY_IS_UPLOADED, NOT_UPLOADED);
                values.put(KEY_IS_IMAGE, getSQLiteBoolean(statusModel.isImage()));
                values.put(KEY_IS_VIDEO, getSQLiteBoolean(statusModel.isVideo()));
                values.put(KEY_CAPTION, statusModel.getCaption() != null ? statusModel.getCaption() : "");
                values.put(KEY_UPLOADED_TIME, timeUploaded);
                values.put(KEY_STATUS, statusModel.getStatus());
                // The JSON is made after the id, time, name and doc id are set, so it matches the
                // columns written beside it.
                values.put(KEY_DATA, gson.toJson(statusModel));
                values.put(KEY_DOC_ID, finalDocId);
                // insert returns -1 rather than throwing when a row cannot be added, for example
                // on an _id that is already taken, so such a row is only logged and the rest of
                // the batch still commits.
                long result = getDatabaseInstance().insert(TABLE_STATUS, null, values);
                Log.d(TAG, "insertNewStatus result of insert: " + result);
                Log.d(TAG, "DOCID_TEST insertNewStatus: docId: " + finalDocId);
            }
            getDatabaseInstance().setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "insertNewStatus: ", e);
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise every
            // insert of this call is rolled back.
            getDatabaseInstance().endTransaction();
        }
    }

    /**
     * Records userId as muted and not yet sent to the server. The user's old row is deleted first,
     * outside the transaction, so that delete stays even if the insert that follows fails.
     */
    public void insertMutedUser(String userId) {
        if (userId == null) {
            Log.e(TAG, "insertNewStatus: statusModelList null.. check ");
            return;
        }
        try {
            deleteMutedUser(userId);
            getDatabaseInstance().beginTransaction();
            ContentValues values = new ContentValues();
            // One reading of the clock becomes both the row's _id and its last update time.
            long updateTimeStamp = System.currentTimeMillis();
            values.put(KEY_ID, updateTimeStamp);
            values.put(KEY_USER_ID, userId);
            values.put(KEY_STATUS, MUTED);
            values.put(KEY_IS_UPDATED_IN_SERVER, NOT_UPDATED_IN_SERVER);
            values.put(KEY_LAST_UPDATE_TIME, updateTimeStamp);
            long result = getDatabaseInstance().insert(TABLE_MUTED_USERS, null, values);
            Log.d(TAG, "insertMutedUser result of insert: " + result);
            getDatabaseInstance().setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "insertMutedUser: ", e);
        } finally {
            getDatabaseInstance().endTransaction();
        }
    }

    /**
     * Marks the first row with this doc id as UPLOADED and writes the same doc id back; when no
     * row matches nothing changes. Only the columns are touched, so the JSON in data keeps its old
     * values.
     */
    public void updateStatusUploaded(String docId) {
        try {
            Log.d(TAG, "updateStatusUploaded docId: " + docId);
            String SELECT_QUERY = "SELECT " +
                    KEY_ID +
                    " FROM " + TABLE_STATUS +
                    " WHERE " + KEY_DOC_ID + "=?";
            Cursor cursor = getDatabaseInstance().rawQuery(SELECT_QUERY, new String[]{docId});
            setStatusUploaded(cursor, docId);
        } catch (Exception ex) {
            Log.e(TAG, "updateStatusUploaded: ", ex);
        }
    }

    /**
     * Sets is_updated_in_server to 1 on the user's mute row; a user with no row is left as it is.
     */
    public void updateUserMuted(String userId) {
        try {
            Log.d(TAG, "updateUserMuted docId: " + userId);
            String SELECT_QUERY = "SELECT " +
                    KEY_ID +
                    " FROM " + TABLE_MUTED_USERS +
                    " WHERE " + KEY_USER_ID + "=?";
            Cursor cursor = getDatabaseInstance().rawQuery(SELECT_QUERY, new String[]{userId});
            updateSingleData(cursor, TABLE_MUTED_USERS, KEY_IS_UPDATED_IN_SERVER, UPDATED_IN_SERVER);
        } catch (Exception ex) {
            Log.e(TAG, "updateStatusUploaded: ", ex);
        }
    }

    /**
     * Stores convId on the first row with this doc id. Only the column changes and not the JSON,
     * so getConvId is the way to read it back.
     */
    public void updateConvId(String docId, String convId) {
        try {
            Log.d(TAG, "updateStatusUploaded docId: " + docId);
            String SELECT_QUERY = "SELECT " +
                    KEY_CONV_ID + "," + KEY_ID +
                    " FROM " + TABLE_STATUS +
                    " WHERE " + KEY_DOC_ID + "=?";
            Cursor cursor = getDatabaseInstance().rawQuery(SELECT_QUERY, new String[]{docId});
            updateSingleData(cursor, TABLE_STATUS, KEY_CONV_ID, convId);
        } catch (Exception ex) {
            Log.e(TAG, "updateStatusUploaded: ", ex);
        }
    }

    /**
     * Sets the user's mute status text, for example MUTED or UN_MUTED; unlike insertMutedUser it
     * neither adds a row nor resets is_updated_in_server.
     */
    public void updateMuteStatus(String userId, String status) {
        try {
            String SELECT_QUERY = "SELECT " +
                    "* FROM " + TABLE_MUTED_USERS +
                    " WHERE " + KEY_USER_ID + "=?";
            Cursor cursor = getDatabaseInstance().rawQuery(SELECT_QUERY, new String[]{userId});
            updateSingleData(cursor, TABLE_MUTED_USERS, KEY_STATUS, status);
        } catch (Exception ex) {
            Log.e(TAG, "updateMuteStatus: ", ex);
        }
    }

    /**
     * Writes recordId into both the record_id column and the JSON of the first row with this doc
     * id, and stores docId inside the JSON too, so getParticularStatusByRecordId can find the row
     * and readers see both ids.
     */
    public void updateRecordId(String recordId, String docId) {
        try {
            String SELECT_QUERY = "SELECT " +
                    KEY_DATA + "," + KEY_ID + "," + KEY_RECORD_ID +
                    " FROM " + TABLE_STATUS +
                    " WHERE " + KEY_DOC_ID + "=?";
            Cursor cursor = getDatabaseInstance().rawQuery(SELECT_QUERY, new String[]{docId});
            updateStatusModel(cursor, recordId, docId);
        } catch (Exception ex) {
            Log.e(TAG, "updateRecordId: ", ex);
        }
    }

    /**
     * Sets the status column of the row with this _id; getUnViewedStatusCount counts rows whose
     * status is "0". The id is a long, so it can go into the SQL without argument binding.
     */
    public void updateStatusOfStatus(long id, String status) {
        try {
            String SELECT_QUERY = "SELECT " +
                    KEY_STATUS + "," + KEY_ID +
                    " FROM " + TABLE_STATUS +
                    " WHERE " + KEY_ID + "=" + id;
            Cursor cursor = getDatabaseInstance().rawQuery(SELECT_QUERY, null);
            setStatusViewed(cursor, status);
        } catch (Exception ex) {
            Log.e(TAG, "updateStatusUploaded: ", ex);
        }
    }


    /**
     * Shared last step of the update methods: reads _id from the cursor's first row, closes the
     * cursor before writing, and updates the one column for that _id. The cursor must include _id;
     * an empty cursor is just closed, and errors are logged rather than thrown.
     */
    private void updateSingleData(Cursor cursor, String table, String column, String value) {
        try {
            Log.d(TAG, "updateSingleData: start");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                        cursor.close();
                        ContentValues values = new ContentValues();
                        values.put(column, value);
                        getDatabaseInstance().update(table, values, KEY_ID + "=" + id, null);
                    } catch (Exception e) {
                        Log.e(TAG, "updateSingleData: ", e);
                    }
                } else {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateSingleData: ", e);
        }
    }

    /**
     * Same steps as the String overload, for integer values such as the is_updated_in_server flag.
     */
    private void updateSingleData(Cursor cursor, String table, String column, int value) {
        try {
            Log.d(TAG, "updateSingleData: start");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                        cursor.close();
                        ContentValues values = new ContentValues();
                        values.put(column, value);
                        getDatabaseInstance().update(table, values, KEY_ID + "=" + id, null);
                    } catch (Exception e) {
                        Log.e(TAG, "updateSingleData: ", e);
                    }
                } else {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateSingleData: ", e);
        }
    }

    /**
     * Same pattern as updateSingleData, but it writes is_uploaded and doc_id in a single update.
     */
    private void setStatusUploaded(Cursor cursor, String docId) {
        try {
            Log.d(TAG, "setStatusUploaded: start");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                        Log.d(TAG, "setStatusUploaded: id: " + id);
                        cursor.close();
                        ContentValues values = new ContentValues();
                        values.put(KEY_IS_UPLOADED, UPLOADED);
                        values.put(KEY_DOC_ID, docId);
                        int statusUpdate = getDatabaseInstance().update(TABLE_STATUS, values, KEY_ID + "=" + id, null);
                        Log.d(TAG, "setStatusUploaded: " + statusUpdate);
                    } catch (Exception e) {
                        Log.e(TAG, "setStatusUploaded: ", e);
                    }
                } else {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setStatusUploaded: ", e);
        }
    }

    /**
     * Reads the first matching row's JSON, sets the record and doc ids in the model, then writes
     * the record_id column and the new JSON in one update. The cursor must carry both data and
     * _id.
     */
    private void updateStatusModel(Cursor cursor, String recordId, String docId) {
        try {
            Log.d(TAG, "updateStatusModel: start");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                        String data = cursor.getString(cursor.getColumnIndex(KEY_DATA));
                        // The model is rebuilt from the stored JSON and not from the columns, so
                        // every other field kept in data survives the rewrite.
                        StatusModel statusModel = gson.fromJson(data, StatusModel.class);
                        statusModel.setRecordId(recordId);
                        statusModel.setDocId(docId);
                        cursor.close();
                        ContentValues values = new ContentValues();
                        values.put(KEY_RECORD_ID, recordId);
                        values.put(KEY_DATA, gson.toJson(statusModel));
                        getDatabaseInstance().update(TABLE_STATUS, values, KEY_ID + "=" + id, null);
                    } catch (Exception e) {
                        Log.e(TAG, "updateStatusModel: ", e);
                    }
                } else {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "updateStatusModel: ", e);
        }
    }

    /**
     * Same pattern as updateSingleData, writing the status column and logging how many rows
     * changed.
     */
    private void setStatusViewed(Cursor cursor, String status) {
        try {
            Log.d(TAG, "setStatusViewed: start");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                        Log.d(TAG, "setStatusViewed: id: " + id);
                        cursor.close();
                        ContentValues values = new ContentValues();
                        values.put(KEY_STATUS, status);
                        int statusUpdate = getDatabaseInstance().update(TABLE_STATUS, values, KEY_ID + "=" + id, null);
                        Log.d(TAG, "setStatusViewed: " + statusUpdate);
                    } catch (Exception e) {
                        Log.e(TAG, "setStatusViewed: ", e);
                    }
                } else {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setStatusViewed: ", e);
        }
    }


    /**
     * The current user's statuses still at NOT_UPLOADED, oldest first, so they can be uploaded in
     * the order they were posted.
     */
    public synchronized ArrayList<StatusModel> getMyUnUploadedStatus() {
        mCurrentUserId = SessionManager.getInstance(mContext).getCurrentUserID();
        String SELECT_QUERY = "SELECT " +
                "* FROM " + TABLE_STATUS +
                " WHERE " + KEY_USER_ID + " = ?" +
                " AND " + KEY_IS_UPLOADED + "=" + NOT_UPLOADED +
                " ORDER BY " + KEY_UPLOADED_TIME + " ASC ";
        return getList(SELECT_QUERY, new String[]{mCurrentUserId});
    }

    /**
     * The current user's statuses still at UPLOADING, oldest first: uploads that started but never
     * reached UPLOADED.
     */
    public synchronized ArrayList<StatusModel> getMyFailToUploadStatus() {
        mCurrentUserId = SessionManager.getInstance(mContext).getCurrentUserID();
        String SELECT_QUERY = "SELECT " +
                "* FROM " + TABLE_STATUS +
                " WHERE " + KEY_USER_ID + " = ?" +
                " AND " + KEY_IS_UPLOADED + "=" + UPLOADING +
                " ORDER BY " + KEY_UPLOADED_TIME + " ASC ";
        return getList(SELECT_QUERY, new String[]{mCurrentUserId});
    }


    /**
     * Every status of the current user, newest first, whatever its upload state.
     */
    public ArrayList<StatusModel> getMyAllStatus() {
        mCurrentUserId = SessionManager.getInstance(mContext).getCurrentUserID();
        String SELECT_QUERY = "SELECT " +
                "* FROM " + TABLE_STATUS +
                " WHERE " + KEY_USER_ID + " = ?" +
                " ORDER BY " + KEY_UPLOADED_TIME + " DESC ";
        return getList(SELECT_QUERY, new String[]{mCurrentUserId});
    }

    /**
     * Current time minus 86,400,000 ms; the cut-off used by both insertNewStatus and
     * deleteOldStatus.
     */
    private long getOneDayBeforeMillis() {
        return System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
    }

    /**
     * Deletes the rows whose uploaded_time is more than a day before now and returns how many
     * went; -1 means the delete threw. A row with a NULL uploaded_time does not satisfy "<" and
     * stays.
     */
    public int deleteOldStatus() {
        try {
            return getDatabaseInstance().delete(TABLE_STATUS, KEY_UPLOADED_TIME + " < ?", new String[]{String.valueOf(getOneDayBeforeMillis())});
        } catch (Exception e) {
            Log.e(TAG, "deleteOldStatus: ", e);
        }
        return -1;
    }


    /**
     * Deletes every row with this doc id and returns the count, or -1 when the delete throws.
     */
    public int deleteStatus(String docId) {
        Log.d(TAG, "deleteStatus docId: " + docId);
        try {
            return getDatabaseInstance().delete(TABLE_STATUS, KEY_DOC_ID + " = ?", new String[]{docId});
        } catch (Exception e) {
            Log.e(TAG, "deleteStatus: ", e);
        }
        return -1;
    }


    /**
     * Removes every mute row of the user so that insertMutedUser can add a fresh one; errors are
     * only logged.
     */
    private void deleteMutedUser(String userId) {
        try {
            getDatabaseInstance().delete(TABLE_MUTED_USERS, KEY_USER_ID + " = ?", new String[]{userId});
        } catch (Exception e) {
            Log.e(TAG, "deleteStatus: ", e);
        }
    }


    public LinkedList<String> getStatusUserIds() {
        // The one-day cut-off is computed here and written into the SQL as a number, so the query
        // needs no arguments.
        long oneDayMillis = TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
        String SELECT_QUERY = "SELECT  DISTINCT " +
                KEY_USER_ID +
                " FROM " + TABLE_STATUS +
                " WHERE " + KEY_UPLOADED_TIME + ">" + (System.currentTimeMillis() - oneDayMillis) +
                " ORDER BY "
                + KEY_UPLOADED_TIME + " DESC ";
        // Filled in cursor order, each user id once because of DISTINCT; an error leaves the ids
        // read so far.
        LinkedList<String> list = new LinkedList<>();
        Cursor cursor = null;
        try {
            cursor = getDatabaseInstance().rawQuery(SELECT_QUERY, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String userId = cursor.getString(cursor.getColumnIndex(KEY_USER_ID));
                    list.add(userId);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getMyUnUploadedStatus: ", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * The user's newest status rebuilt from its JSON, or null when the user has none.
     */
    public StatusModel getRecentStatus(String userId) {
        String SELECT_QUERY = "SELECT * FROM " + TABLE_STATUS +
                " WHERE " + KEY_USER_ID + " = ? " +
                "ORDER BY " + KEY_UPLOADED_TIME + " DESC LIMIT 1";
        return getSingleData(SELECT_QUERY, new String[]{userId});
    }

    /**
     * Status text of the row with this _id, or null when no row matches.
     */
    public String getStatusOfStatus(long id) {
        String SELECT_QUERY = "SELECT " +
                KEY_STATUS +
                " FROM " + TABLE_STATUS +
                " WHERE " + KEY_ID +
                " = " + id;
        return getSingleData(SELECT_QUERY, KEY_STATUS, null);
    }

    /**
     * is_uploaded of the row with this doc id. 0 is also what comes back when no row matches or
     * the query fails, and with several matches the last row read wins.
     */
    public int uploadStatus(String docId) {
        String SELECT_QUERY = "SELECT " +
                KEY_IS_UPLOADED +
                " FROM " + TABLE_STATUS +
                " WHERE " + KEY_DOC_ID +
                " = ?";
        return getSingleDataInt(SELECT_QUERY, KEY_IS_UPLOADED, new String[]{docId});
    }

    /**
     * Conv id stored by updateConvId, or null when none was stored or no row has this doc id.
     */
    public String getConvId(String docId) {
        String SELECT_QUERY = "SELECT " +
                KEY_CONV_ID +
                " FROM " + TABLE_STATUS +
                " WHERE " + KEY_DOC_ID +
                " = ?";
        return getSingleData(SELECT_QUERY, KEY_CONV_ID, new String[]{docId});
    }

    /**
     * True only when the user has a row whose status is MUTED; a row set to UN_MUTED, no row at
     * all or an error all give false.
     */
    public boolean isMutedUser(String user_id) {
        try {
            String SELECT_QUERY = "SELECT * FROM " + TABLE_MUTED_USERS +
                    " WHERE " + KEY_USER_ID + " =?" +
                    " AND " + KEY_STATUS + " ='" + MUTED + "'";
            int i = getItemsCount(SELECT_QUERY, new String[]{user_id});
            if (i > 0)
                return true;
        } catch (Exception ex) {
            Log.e(TAG, "isMutedUser: ", ex);
        }
        return false;
    }


    /**
     * Number of mute rows marked MUTED, or 0 when the count fails.
     */
    public int getMutedUsersCount() {
        int i = 0;
        try {
            String SELECT_QUERY = "SELECT * FROM " + TABLE_MUTED_USERS +
                    " WHERE " +
                    KEY_STATUS + " ='" + MUTED + "'";
            i = getItemsCount(SELECT_QUERY, null);
        } catch (Exception ex) {
            Log.e(TAG, "isMutedUser: ", ex);
        }
        return i;
    }

    /**
     * User ids of every row marked MUTED, through the column overload of getList; an empty list on
     * error.
     */
    public List<String> getMutedUsersList() {
        List<String> list = new ArrayList<>();
        try {
            String SELECT_QUERY = "SELECT * FROM " + TABLE_MUTED_USERS +
                    " WHERE " +
                    KEY_STATUS + " ='" + MUTED + "'";
            list = getList(SELECT_QUERY, KEY_USER_ID);
            if (list != null)
                return list;
        } catch (Exception ex) {
            Log.e(TAG, "isMutedUser: ", ex);
        }
        return list;
    }

    /**
     * _id of the row with this doc id, or 0 when none matches, since 0 is getId's default.
     */
    private long getIdByDocId(String docId) {
        String SELECT_QUERY = "SELECT " +
                KEY_ID +
                " FROM " + TABLE_STATUS +
                " WHERE " + KEY_DOC_ID +
                " = ?";
        return getId(SELECT_QUERY, KEY_ID, new String[]{docId});
    }

    /**
     * The id is bound as text against the integer _id; SQLite applies the column's integer
     * affinity, so "5000" finds row 5000.
     */
    public StatusModel getParticularStatus(String id) {
        String SELECT_QUERY = "SELECT * FROM " + TABLE_STATUS +
                " WHERE " + KEY_ID + " = ?";
        return getSingleData(SELECT_QUERY, new String[]{id});
    }

    /**
     * Model of the row with this record id, or null; with several matches the last row read wins.
     */
    public StatusModel getParticularStatusByRecordId(String record_id) {
        String SELECT_QUERY = "SELECT * FROM " + TABLE_STATUS +
                " WHERE " + KEY_RECORD_ID + " = ?";
        return getSingleData(SELECT_QUERY, new String[]{record_id});
    }

    /**
     * Model of the row with this doc id, or null; addStatusViewedHistory tries this lookup first.
     */
    public StatusModel getParticularStatusByDocId(String docId) {
        String SELECT_QUERY = "SELECT * FROM " + TABLE_STATUS +
                " WHERE " + KEY_DOC_ID + " = ?";
        return getSingleData(SELECT_QUERY, new String[]{docId});
    }


    /**
     * Writes the upload state straight to the row with this _id without reading it first; an
     * unknown id just updates nothing.
     */
    public void updateFileUploadingStatus(long id, int status) {
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_IS_UPLOADED, status);
            int statusUpdate = getDatabaseInstance().update(TABLE_STATUS, values, KEY_ID + "=" + id, null);
            Log.d(TAG, "updateFileUploadingStatus: " + statusUpdate);
        } catch (Exception e) {
            Log.e(TAG, "updateFileUploadingStatus: ", e);
        }
    }

    /**
     * Adds a viewer to a status's view history, which lives only in the JSON. The status is looked
     * up by doc id first, then by the second dash-separated part of the doc id taken as an _id, so
     * "abc-5000" tries _id 5000; when both fail nothing is written.
     */
    public void addStatusViewedHistory(String docId, StatusHistoryModel statusHistoryModel) {
        StatusModel statusModel = getParticularStatusByDocId(docId);
        if (statusModel == null) {
            try {
                statusModel = getParticularStatus(docId.split("-")[1]);
            } catch (Exception e) {
                Log.e(TAG, "addStatusViewedHistory: ", e);
            }
        }
        if (statusModel != null) {
            // Viewers are matched by user id, so a user already in the history is not added a
            // second time.
            boolean alreadyViewed = false;
            List<StatusHistoryModel> statusViewHistory = new ArrayList<>();
            if (statusModel.getStatusViewHistory() != null && statusModel.getStatusViewHistory().size() > 0) {
                statusViewHistory = statusModel.getStatusViewHistory();
                if (statusViewHistory != null) {
                    for (StatusHistoryModel statusHistoryModel1 : statusViewHistory) {
                        if (statusHistoryModel1.getUserId().equals(statusHistoryModel.getUserId()))
                            alreadyViewed = true;
                    }
                }
            }
            if (!alreadyViewed) {
                if (statusViewHistory == null)
                    statusViewHistory = new ArrayList<>();
                statusViewHistory.add(statusHistoryModel);
                statusModel.setStatusViewHistory(statusViewHistory);
                // The row is found again through the doc id it stores, which also holds when it
                // was found by the fallback above.
                String SELECT_QUERY = "SELECT * FROM " + TABLE_STATUS +
                        " WHERE " + KEY_ID + " = " + getIdByDocId(statusModel.getDocId());
                Cursor cursor = getDatabaseInstance().rawQuery(SELECT_QUERY, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        try {
                            long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                            Log.d(TAG, "addStatusViewedHistory: id: " + id);
                            cursor.close();
                            ContentValues values = new ContentValues();
                            // Only data is rewritten; the other columns keep their values.
                            values.put(KEY_DATA, gson.toJson(statusModel));
                            int statusUpdate = getDatabaseInstance().update(TABLE_STATUS, values, KEY_ID + "=" + id, null);
                            Log.d(TAG, "addStatusViewedHistory: " + statusUpdate);
                        } catch (Exception e) {
                            Log.e(TAG, "addStatusViewedHistory: ", e);
                        }
                    } else {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * count of the user's statuses
     *
     * @param user_id id of the user
     * @return number of statuses
     */
    public int getStatusCount(String user_id) {
        String SELECT_QUERY = "SELECT * FROM " +
                TABLE_STATUS +
                " WHERE " + KEY_USER_ID +
                " = ?";
        // Counts by fetching every matching row and taking the cursor's size.
        return getItemsCount(SELECT_QUERY, new String[]{user_id});
    }

    /**
     * checking whether the particular status exists or not
     *
     * @param id id of the status
     * @return number of statuses with the given id
     */
    public int getStatusCountById(long id) {
        // insertNewStatus calls this in a loop to find a free _id. The id is a long, so it goes
        // into the SQL directly.
        String SELECT_QUERY = "SELECT * FROM " +
                TABLE_STATUS +
                " WHERE " + KEY_ID +
                " = " + id;
        return getItemsCount(SELECT_QUERY, null);
    }

    /**
     * Number of rows with this doc id; 0 also when the query fails.
     */
    public int getStatusCountByDocId(String docId) {
        String SELECT_QUERY = "SELECT * FROM " +
                TABLE_STATUS +
                " WHERE " + KEY_DOC_ID +
                " = ?";
        return getItemsCount(SELECT_QUERY, new String[]{docId});
    }

    /**
     * Rows of the user whose status column equals the given text exactly.
     */
    public int getStatusCount(String user_id, String status) {
        String SELECT_QUERY = "SELECT * FROM " +
                TABLE_STATUS +
                " WHERE " + KEY_USER_ID +
                " = ?" +
                " AND " + KEY_STATUS + " = ?";
        return getItemsCount(SELECT_QUERY, new String[]{user_id, status});
    }


    /**
     * Counts the current user's rows whose status equals 1; SQLite gives the number the TEXT
     * column's affinity, so it matches rows that store "1".
     */
    public int getMyUploadedStatusCount() {
        mCurrentUserId = SessionManager.getInstance(mContext).getCurrentUserID();
        String SELECT_QUERY = "SELECT * FROM " + TABLE_STATUS +
                " WHERE " + KEY_USER_ID + " = ? " +
                "AND " + KEY_STATUS + "=" + 1;
        return getItemsCount(SELECT_QUERY, new String[]{mCurrentUserId});
    }

    /**
     * Counts the user's rows whose status column is the text "0".
     */
    public int getUnViewedStatusCount(String user_id) {
        String SELECT_QUERY = "SELECT * FROM " + TABLE_STATUS +
                " WHERE " + KEY_USER_ID + " = ? " +
                "AND " + KEY_STATUS + "=" + "'" + 0 + "'";
        return getItemsCount(SELECT_QUERY, new String[]{user_id});
    }

    /**
     * Every status of one user, newest first, each with its id reset to the row's _id by getList.
     */
    public ArrayList<StatusModel> getParticularPersonStatusList(String user_id) {
        String SELECT_QUERY = "SELECT " +
                "* FROM " + TABLE_STATUS +
                " WHERE " + KEY_USER_ID + " = ?" +
                " ORDER BY " + KEY_UPLOADED_TIME + " DESC ";
        return getList(SELECT_QUERY, new String[]{user_id});
    }

    /**
     * Empties the status table; the muted table is left untouched.
     */
    public void clearStatusTable() {
        try {
            getDatabaseInstance().execSQL("DELETE FROM " + TABLE_STATUS);
            Log.d(TAG, "clearStatusTable: success");
        } catch (Exception e) {
            Log.e(TAG, "clearStatusTable: ", e);
        }
    }

    /**
     * Returns the query's row count and closes the cursor in finally; an error returns 0, the same
     * as an empty result.
     */
    private int getItemsCount(String query, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = getDatabaseInstance().rawQuery(query, selectionArgs);
            return cursor.getCount();
        } catch (Exception ex) {
            Log.e(TAG, "getItemsCount: ", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Walks every row and keeps the model built from the last one, or null when none matched or
     * reading failed. The query must select data, and unlike getList the id stays the one stored
     * in the JSON.
     */
    private StatusModel getSingleData(String SELECT_QUERY, String[] selectionArgs) {
        Cursor cursor = null;
        StatusModel statusModel = null;
        try {
            cursor = getDatabaseInstance().rawQuery(SELECT_QUERY, selectionArgs);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String statusStr = cursor.getString(cursor.getColumnIndex(KEY_DATA));
                    statusModel = gson.fromJson(statusStr, StatusModel.class);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getSingleData: ", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return statusModel;
    }

    /**
     * Value of columnName from the last row read, or null when no row matches or reading fails.
     */
    private String getSingleData(String SELECT_QUERY, String columnName, String[] selectionArgs) {
        Cursor cursor = null;
        String status = null;
        try {
            cursor = getDatabaseInstance().rawQuery(SELECT_QUERY, selectionArgs);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    status = cursor.getString(cursor.getColumnIndex(columnName));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getSingleData: ", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return status;
    }

    /**
     * Value of columnName from the last row read, or 0 when no row matches or reading fails.
     */
    private int getSingleDataInt(String SELECT_QUERY, String columnName, String[] selectionArgs) {
        Cursor cursor = null;
        int status = 0;
        try {
            cursor = getDatabaseInstance().rawQuery(SELECT_QUERY, selectionArgs);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    status = cursor.getInt(cursor.getColumnIndex(columnName));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getSingleDataInt: ", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return status;
    }

    /**
     * Long value of columnName from the last row read, or 0 when no row matches or reading fails.
     */
    private long getId(String SELECT_QUERY, String columnName, String[] selectionArgs) {
        Cursor cursor = null;
        long id = 0;
        try {
            cursor = getDatabaseInstance().rawQuery(SELECT_QUERY, selectionArgs);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    id = cursor.getLong(cursor.getColumnIndex(columnName));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getMyUnUploadedStatus: ", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return id;
    }


    /**
     * Builds a model from the data column of each row in cursor order, then replaces its id with
     * the row's _id, so callers get the key the update methods use. The query must return data and
     * _id; on an error the models read so far are returned.
     */
    private ArrayList<StatusModel> getList(String SELECT_QUERY, String[] selectionArgs) {
        ArrayList<StatusModel> list = new ArrayList<>();
        try {
            Cursor cursor = getDatabaseInstance().rawQuery(SELECT_QUERY, selectionArgs);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String statusStr = cursor.getString(cursor.getColumnIndex(KEY_DATA));
                    long id = cursor.getLong(cursor.getColumnIndex(KEY_ID));
                    StatusModel statusModelNew = gson.fromJson(statusStr, StatusModel.class);
                    statusModelNew.setId(String.valueOf(id));
                    list.add(statusModelNew);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getMyUnUploadedStatus: ", e);
        }
        return list;
    }

    /**
     * Collects one string column from every row. The query runs without arguments, so it must be
     * complete as given; an error returns what was read so far.
     */
    private ArrayList<String> getList(String SELECT_QUERY, String column) {
        ArrayList<String> list = new ArrayList<>();
        try {
            Cursor cursor = getDatabaseInstance().rawQuery(SELECT_QUERY, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String s = cursor.getString(cursor.getColumnIndex(column));
                    list.add(s);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getMyUnUploadedStatus: ", e);
        }
        return list;
    }


    /**
     * return a database boolean value for the given boolean value
     *
     * @param value boolean value
     * @return integer representation of the boolean value
     */
    private int getSQLiteBoolean(boolean value) {
        return value ? 1 : 0;
    }


}
