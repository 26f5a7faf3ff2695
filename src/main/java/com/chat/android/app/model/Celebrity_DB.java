/*
 * Keeps post records as Gson-serialized JSON in a local SQLite database, alongside an upload
 * status per record, plus a second table of comment upload statuses. insertCelebrityPost writes
 * rows as NOT_UPLOADED, the status-update methods move them through UPLOADING and UPLOADED, and
 * the query methods select rows by status or post id and turn the data column back into
 * CreatePost_Model objects. Every query method goes through getDatabaseInstance, which shares one
 * writable handle and reopens it after close. Raising the schema version drops both tables, so all
 * pending rows are lost.
 */
package com.chat.android.app.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.chat.android.core.SessionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

/**
 * SQLiteOpenHelper for the posts and comments tables; a single instance holds one cached writable
 * handle that all its query methods reuse.
 */
public class Celebrity_DB extends SQLiteOpenHelper {
    private static final String DB_Name = "celebrity_db";
    private static final String TABLE_CELEBRITY = "table_celebrity";
    /**
     * Any increase of this value makes onUpgrade drop and recreate both tables on the next open,
     * deleting stored posts and comment statuses.
     */
    private static final int DB_Version = 3;
    private static final String KEY_DOC_ID = "doc_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ID = "id";
    private static final String KEY_POST_ID = "post_id";
    private static final String KEY_PAY_LOAD = "payload";
    private static final String KEY_IS_UPLOADED = "is_uploaded";

    // Uploading Comment Status
    private static final String COMMENT_UPLOADS = "comment_upload";
    private static final String COMMENT_DOCID = "comment_docid";

    private static final String KEY_DATA = "data";

    /**
     * Values stored in the is_uploaded column; NOT_UPLOADED equals the column default of 0, so a
     * row inserted without a status counts as not uploaded.
     */
    public static final int NOT_UPLOADED = 0;
    public static final int UPLOADING = 1;
    public static final int UPLOADED = 2;

    public static final int BEFORE_UPLOAD = 0;
    public static final int UPLOAD_SUCCESS = 1;
    public static final int UPLOADED_COMPLETED = 3;


    private static final String COMMENT_TIMESTAMP = "comment_timestamp";
    private static final String COMMENT_RECORDID = "comment_recordid";
    private static final String COMMENT_PAYLOD = "comment_payload";


    private static final String TABLE_COMMENTS = "table_comments";
    private static final String COMMENT_USERID = "comment_userid";
    private static final String COMMENT_ID = "comment_id";
    private static final String COMMENT_UPLOAD_STATUS = "comment_uploadstatus";
    /**
     * The posts table has no primary key or unique constraint, so inserting the same doc id twice
     * gives two rows, and every update keyed on doc_id changes all of them.
     */
    private static final String CREATE_TABLE_STATUS = "CREATE TABLE " + TABLE_CELEBRITY + "("
            + KEY_DOC_ID + " TEXT," + KEY_USER_ID + " TEXT,"
            + KEY_ID + " TEXT," + KEY_POST_ID + " TEXT," + KEY_PAY_LOAD + " TEXT," + KEY_IS_UPLOADED + " INTEGER DEFAULT 0,"
            + KEY_DATA + " TEXT" +
            ")";
    //Create Table for Comments
    private static final String CREATE_COMMENT_TABLE_STATUS = "CREATE TABLE " + TABLE_COMMENTS + "("
            + COMMENT_USERID + " TEXT," + COMMENT_ID + " TEXT," + COMMENT_UPLOAD_STATUS + " INTEGER DEFAULT 0,"
            + COMMENT_UPLOADS + " TEXT" +
            ")";

    // File Log TAG
    private static final String TAG = Celebrity_DB.class.getSimpleName();
    /**
     * Null until the first getDatabaseInstance call, since the constructor does not keep the
     * database it opens.
     */
    private SQLiteDatabase mDatabaseInstance;
    private Context mContext;
    /**
     * Refreshed from SessionManager by the post query methods; the SQL they build does not filter
     * on it.
     */
    private String mCurrentUserId;

    private Gson gson;

    /**
     * Opens a writable database lazily and opens it again if the cached one was closed, for
     * example after close(), so callers never get a closed handle.
     */
    private SQLiteDatabase getDatabaseInstance() {
        if (mDatabaseInstance == null) {
            mDatabaseInstance = getWritableDatabase();
        }

        if (!mDatabaseInstance.isOpen()) {
            mDatabaseInstance = getWritableDatabase();
        }

        return mDatabaseInstance;
    }


    /**
     * Runs on a fresh install and from onUpgrade; the comments table is created first, then the
     * posts table.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_COMMENT_TABLE_STATUS);
        db.execSQL(CREATE_TABLE_STATUS);
        System.out.println("Table Created Successfully");
    }

    /**
     * Schema changes are handled by dropping both tables and rebuilding them, with no data
     * migration.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CELEBRITY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMMENTS);
        onCreate(db);
    }


    /**
     * getReadableDatabase is called here only to force onCreate or onUpgrade to run at
     * construction time; its result is discarded.
     */
    public Celebrity_DB(Context context) {
        super(context, DB_Name, null, DB_Version);
        mContext = context;
        gson = new GsonBuilder().create();
        getReadableDatabase();
    }

    /**
     * Closes only the cached handle and leaves the rest to the next getDatabaseInstance call,
     * which reopens it.
     */
    public void close() {
        if (mDatabaseInstance != null && mDatabaseInstance.isOpen()) {
            mDatabaseInstance.close();
        }
    }

    /**
     * Inserts one row per model, all sharing the given payload and post id, with status
     * NOT_UPLOADED and the whole model as JSON in the data column. A null list is logged and
     * ignored; an empty list commits an empty transaction.
     */
    public void insertCelebrityPost(ArrayList<CreatePost_Model> statusModelList, String payload, String Post_id) {
        if (statusModelList == null) {
            Log.e(TAG, "insertNewStatus: statusModelList null.. check ");
            return;
        }

        try {
            getDatabaseInstance().beginTransaction();
            for (CreatePost_Model model : statusModelList) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(KEY_USER_ID, model.getUserId());
                contentValues.put(KEY_DOC_ID, model.getDocId());
                contentValues.put(KEY_ID, model.getId());
                contentValues.put(KEY_POST_ID, Post_id);
                contentValues.put(KEY_PAY_LOAD, payload);
                contentValues.put(KEY_IS_UPLOADED, NOT_UPLOADED);
                contentValues.put(KEY_DATA, gson.toJson(model));

                // insert returns -1 instead of throwing on a failed row, so such a row is skipped
                // and only logged, while the rest still commit.
                long result = getDatabaseInstance().insert(TABLE_CELEBRITY, null, contentValues);
                Log.d(TAG, "insertNewStatus result of insert: " + result);
            }
            // Reached only if no exception was thrown; otherwise endTransaction rolls back every
            // row of this batch.
            getDatabaseInstance().setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "insertNewStatus: ", e);
        } finally {

            // endTransaction must pair with beginTransaction even on failure, or the database
            // stays locked inside an open transaction.
            getDatabaseInstance().endTransaction();
        }
    }

    /**
     * Takes the JSON of the first row with this doc id, sets its file name, and writes that JSON
     * back to every row with the same doc id. If no row matches, nothing changes.
     */
    public void update_ThumbNail(String docId, String thumb_file) {
        String getQuery = "SELECT  " + KEY_DATA + " FROM " + TABLE_CELEBRITY + " WHERE " + KEY_DOC_ID + "=?";
        Cursor c = getDatabaseInstance().rawQuery(getQuery, new String[]{String.valueOf(docId)});
        if (c != null) {
            if (c.moveToFirst()) {
                String data = c.getString(c.getColumnIndex(KEY_DATA));
                CreatePost_Model model = gson.fromJson(data, CreatePost_Model.class);
                model.setFileName(thumb_file);


                ContentValues values = new ContentValues();
                values.put(KEY_DATA, gson.toJson(model));
                getDatabaseInstance().update(TABLE_CELEBRITY, values, KEY_DOC_ID + "=?", new String[]{String.valueOf(docId)});

                c.close();


            } else {
                c.close();
            }
        }
    }

    /**
     * Reads is_uploaded only to check that the doc id exists; setStatusUploaded updates just in
     * that case. A null docId becomes the string "null" through String.valueOf and matches no real
     * id.
     */
    public void updatePostStatus(String docId, int status) {
        try {

            Log.d(TAG, "updateStatusUploaded docId: " + docId);
            String getQuery = "SELECT " + KEY_IS_UPLOADED + " FROM " + TABLE_CELEBRITY + " WHERE " + KEY_DOC_ID + "=?";
            Cursor c = getDatabaseInstance().rawQuery(getQuery, new String[]{String.valueOf(docId)});

            setStatusUploaded(c, docId, status);
        } catch (Exception e) {
            Log.e(TAG, "updateStatusUploaded: ", e);
        }
    }


    /**
     * The cursor is closed before the update because only the presence of a first row matters, not
     * its contents.
     */
    private void setStatusUploaded(Cursor c, String docId, int status) {
        try {
            Log.d(TAG, "setStatusUploaded: start");
            if (c != null) {
                if (c.moveToFirst()) {
                    c.close();
                    try {

                        ContentValues contentValues = new ContentValues();
                        contentValues.put(KEY_IS_UPLOADED, status);
                        int rowsAffected = getDatabaseInstance().update(TABLE_CELEBRITY, contentValues, KEY_DOC_ID + " =?", new String[]{String.valueOf(docId)});
                        Log.d(TAG, "setStatusUploaded: " + rowsAffected);
                    } catch (Exception e) {
                        Log.e(TAG, "setStatusUploaded: ", e);
                    }
                } else {
                    c.close();
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "setStatusUploaded: ", e);
        }
    }


    /**
     * Returns rows with status 0 across all users, since the query has no user condition.
     */
    public synchronized ArrayList<CreatePost_Model> getMyUnUploadedPost() {
        mCurrentUserId = SessionManager.getInstance(mContext).getCurrentUserID();
        String query = "SELECT * FROM " + TABLE_CELEBRITY + " WHERE " + KEY_IS_UPLOADED + " = " + NOT_UPLOADED;
        return getList(query, null);
    }

    /**
     * Only rows already marked UPLOADED for this post id are returned; the post id is bound as an
     * argument, while the status is put directly into the SQL.
     */
    public synchronized ArrayList<CreatePost_Model> getPostingData(String postId) {
        mCurrentUserId = SessionManager.getInstance(mContext).getCurrentUserID();
        String query = "SELECT * FROM " + TABLE_CELEBRITY + " WHERE " + KEY_POST_ID + " =?" + " AND " + " " + KEY_IS_UPLOADED + " = " + UPLOADED;
        return getList(query, new String[]{String.valueOf(postId)});
    }


    /**
     * Follows the same read-modify-write path as update_ThumbNail, replacing the file name in the
     * stored JSON of every row with this doc id.
     */
    public void update_VideoThumbNail(String docId, String thumb_file) {
        String getQuery = "SELECT  " + KEY_DATA + " FROM " + TABLE_CELEBRITY + " WHERE " + KEY_DOC_ID + "=?";
        Cursor c = getDatabaseInstance().rawQuery(getQuery, new String[]{String.valueOf(docId)});
        if (c != null) {
            if (c.moveToFirst()) {
                String data = c.getString(c.getColumnIndex(KEY_DATA));
                CreatePost_Model model = gson.fromJson(data, CreatePost_Model.class);
                model.setFileName(thumb_file);


                ContentValues values = new ContentValues();
                values.put(KEY_DATA, gson.toJson(model));
                getDatabaseInstance().update(TABLE_CELEBRITY, values, KEY_DOC_ID + "=?", new String[]{String.valueOf(docId)});

                c.close();


            } else {
                c.close();
            }
        }
    }


    /**
     * Same existence check and update as setStatusUploaded, but the status is always UPLOADED.
     */
    private void setVideoUploaded(Cursor c, String docId) {
        try {
            Log.d(TAG, "setStatusUploaded: start");
            if (c != null) {
                if (c.moveToFirst()) {
                    c.close();
                    try {

                        ContentValues contentValues = new ContentValues();
                        contentValues.put(KEY_IS_UPLOADED, UPLOADED);
                        int rowsAffected = getDatabaseInstance().update(TABLE_CELEBRITY, contentValues, KEY_DOC_ID + " =?", new String[]{String.valueOf(docId)});
                        Log.d(TAG, "setStatusUploaded: " + rowsAffected);
                    } catch (Exception e) {
                        Log.e(TAG, "setStatusUploaded: ", e);
                    }
                } else {
                    c.close();
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "setStatusUploaded: ", e);
        }
    }


    /**
     * Builds models only from the data column; other columns are ignored. If a query or JSON parse
     * throws, the models read so far are returned instead of an exception.
     */
    private ArrayList<CreatePost_Model> getList(String query, String[] selectionArgs) {
        ArrayList<CreatePost_Model> modelList = new ArrayList<>();
        try {


            Cursor c = getDatabaseInstance().rawQuery(query, selectionArgs);
            if (c != null) {
                while (c.moveToNext()) {
                    String statusString = c.getString(c.getColumnIndex(KEY_DATA));
                    modelList.add(gson.fromJson(statusString, CreatePost_Model.class));
                }
                c.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getMyUnUploadedStatus: ", e);
        }
        return modelList;
    }


    /**
     * The first delete, with a null where clause, removes every row; an empty table never reaches
     * the delete call.
     */
    public void clear_Celebrity_DB() {

        try {

            String query = "SELECT * FROM  " + TABLE_CELEBRITY;
            Cursor c = getDatabaseInstance().rawQuery(query, null);
            if (c != null) {
                while (c.moveToNext()) {
                    getDatabaseInstance().delete(TABLE_CELEBRITY, null, null);
                }
                c.close();
            }

        } catch (Exception e) {
            Log.e(TAG, "clear_Celebrity_DB: ", e);
        }


    }

    /**
     * Rows inserted in one insertCelebrityPost call share the same payload, so any matching row
     * gives the post's payload; null if the post id is unknown.
     */
    public String getPayLoad(String postId) {
        String query = "SELECT " + KEY_PAY_LOAD + " FROM " + TABLE_CELEBRITY + " WHERE " + KEY_POST_ID + " = ?";
        return getSingleData(query, KEY_PAY_LOAD, new String[]{String.valueOf(postId)});
    }

    /**
     * Walks every row and keeps the last value, so with several matches the last row read wins.
     * The cursor is closed in finally, and the result is null on no rows or on error.
     */
    private String getSingleData(String query, String key_name, String[] selectionArgs) {
        String singleData = null;
        Cursor c = null;

        try {

            c = getDatabaseInstance().rawQuery(query, selectionArgs);
            if (c != null) {
                while (c.moveToNext()) {
                    singleData = c.getString(c.getColumnIndex(key_name));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getSingleData: ", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return singleData;
    }

    /**
     * Unlike getMyUnUploadedPost, this also returns UPLOADING rows, so posts whose upload was
     * interrupted before reaching UPLOADED are picked up again.
     */
    public synchronized ArrayList<CreatePost_Model> NewgetMyUnUploadedPost() {
        mCurrentUserId = SessionManager.getInstance(mContext).getCurrentUserID();
        String query = "SELECT * FROM " + TABLE_CELEBRITY + " WHERE " + KEY_IS_UPLOADED + " = " + NOT_UPLOADED + " OR " + KEY_IS_UPLOADED + " = " + UPLOADING;
        return getList(query, null);
    }

    /**
     * Same check-then-update pattern as updatePostStatus, applied to the comments table keyed on
     * comment_id; a comment id with no row leaves the table unchanged.
     */
    public void CommentUploadStatusUpdate(String commentid, int status) {

        try {

            Log.d(TAG, "updateCommentStatusUploaded docId: " + commentid);
            String getQuery = "SELECT " + COMMENT_UPLOAD_STATUS + " FROM " + TABLE_COMMENTS + " WHERE " + COMMENT_ID + "=?";
            Cursor c = getDatabaseInstance().rawQuery(getQuery, new String[]{String.valueOf(commentid)});

            CommentStatusUpdated(c, commentid, status);
        } catch (Exception e) {
            Log.e(TAG, "updateCommentStatusUploaded: ", e);
        }


    }

    /**
     * Closes the cursor first, then writes the status to every row with this comment id, because
     * the table has no unique key.
     */
    private void CommentStatusUpdated(Cursor c, String CommentId, int status) {
        try {
            Log.d(TAG, "setCommentStatusUploaded: start");
            if (c != null) {
                if (c.moveToFirst()) {
                    c.close();
                    try {

                        ContentValues contentValues = new ContentValues();
                        contentValues.put(COMMENT_UPLOAD_STATUS, status);
                        int rowsAffected = getDatabaseInstance().update(TABLE_COMMENTS, contentValues, COMMENT_ID + " =?", new String[]{String.valueOf(CommentId)});
                        Log.d(TAG, "setCommentStatusUploaded: " + rowsAffected);
                    } catch (Exception e) {
                        Log.e(TAG, "setCommentStatusUploaded: ", e);
                    }
                } else {
                    c.close();
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "setStatusUploaded: ", e);
        }

    }
}
