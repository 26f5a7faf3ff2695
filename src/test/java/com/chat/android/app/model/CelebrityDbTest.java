/*
 * Robolectric tests of Celebrity_DB: post items are stored with one payload per post ID, moved
 * through upload statuses, and read back by status, and comment status updates are checked. items
 * builds image models whose local path derives from the doc ID. docIds renders a result list as a
 * string so order and content can be compared in one assertion.
 */
package com.chat.android.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The post store. */
@RunWith(RobolectricTestRunner.class)
public class CelebrityDbTest {

    private Celebrity_DB db;

    @Before
    public void setUp() {
        // A new helper for each test, built on the Robolectric application context.
        db = new Celebrity_DB(RuntimeEnvironment.getApplication());
    }

    @Test
    public void postIsStoredThenListedAsPostedOnceUploaded() {
        db.insertCelebrityPost(items("p1-a", "p1-b"), "Hello fans", "p1");
        assertEquals("[p1-a, p1-b]", docIds(db.getMyUnUploadedPost()));
        // The thumbnail name is what getFileName returns later.
        db.update_ThumbNail("p1-a", "thumb_a.jpg");
        db.updatePostStatus("p1-a", Celebrity_DB.UPLOADED);
        db.updatePostStatus("p1-b", Celebrity_DB.UPLOADED);

        ArrayList<CreatePost_Model> posted = db.getPostingData("p1");
        assertEquals("[p1-a, p1-b]", docIds(posted));
        assertEquals("thumb_a.jpg", posted.get(0).getFileName());
        assertEquals("/media/p1-a.jpg", posted.get(0).getLocalPath());
        assertTrue(posted.get(0).isImage());
        assertEquals("Hello fans", db.getPayLoad("p1"));
        // Once every item is UPLOADED, nothing is left pending.
        assertEquals(0, db.getMyUnUploadedPost().size());
    }

    @Test
    public void queriesSeparatePendingUploadingAndPosted() {
        db.insertCelebrityPost(items("a1", "a2", "a3"), "first", "pa");
        db.insertCelebrityPost(items("b1"), "second", "pb");
        db.updatePostStatus("a2", Celebrity_DB.UPLOADING);
        db.updatePostStatus("a3", Celebrity_DB.UPLOADED);
        db.updatePostStatus("b1", Celebrity_DB.UPLOADED);
        // Updating an unknown doc ID neither throws nor adds a row.
        db.updatePostStatus("missing", Celebrity_DB.UPLOADED);
        // A null item list stores nothing, not even the payload, as getPayLoad("pn") returning
        // null shows.
        db.insertCelebrityPost(null, "none", "pn");

        assertEquals("[a1]", docIds(db.getMyUnUploadedPost()));
        // The New variant also returns UPLOADING items, while the plain one keeps only pending
        // ones.
        assertEquals("[a1, a2]", docIds(db.NewgetMyUnUploadedPost()));
        assertEquals("[a3]", docIds(db.getPostingData("pa")));
        assertEquals("[b1]", docIds(db.getPostingData("pb")));
        // An unknown post gives an empty list, not null.
        assertEquals("[]", docIds(db.getPostingData("missing")));
        assertEquals("second", db.getPayLoad("pb"));
        assertNull(db.getPayLoad("pn"));
    }

    @Test
    public void thumbnailsClearAndCommentStatus() {
        db.insertCelebrityPost(items("v1", "v2"), "clip", "pv");
        // A video thumbnail fills the same file name field as an image thumbnail.
        db.update_VideoThumbNail("v2", "thumb_v2.jpg");
        db.update_ThumbNail("nope", "x.jpg");
        ArrayList<CreatePost_Model> pending = db.getMyUnUploadedPost();
        // v1 never got a thumbnail; the update for "nope" matched nothing.
        assertNull(pending.get(0).getFileName());
        assertEquals("thumb_v2.jpg", pending.get(1).getFileName());
        assertEquals("/media/v2.jpg", pending.get(1).getLocalPath());

        db.close();
        // Clearing still works after close, and a second clear on an empty store does not throw.
        db.clear_Celebrity_DB();
        assertEquals(0, db.NewgetMyUnUploadedPost().size());
        assertNull(db.getPayLoad("pv"));
        db.clear_Celebrity_DB();

        // Only two columns are given; the status column starts from its default.
        db.getWritableDatabase().execSQL("INSERT INTO table_comments (comment_userid, comment_id) VALUES (?, ?)", new Object[]{"u1", "c1"});
        db.CommentUploadStatusUpdate("c1", Celebrity_DB.UPLOADED_COMPLETED);
        db.CommentUploadStatusUpdate("c2", Celebrity_DB.UPLOAD_SUCCESS);
        // UPLOADED_COMPLETED is stored as "3", while the update for the absent c2 adds no row, so
        // one row remains.
        assertEquals("3", DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT comment_uploadstatus FROM table_comments WHERE comment_id = ?", new String[]{"c1"}));
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "table_comments"));
    }

    private static ArrayList<CreatePost_Model> items(String... docIds) {
        ArrayList<CreatePost_Model> items = new ArrayList<>();
        for (String docId : docIds) {
            CreatePost_Model model = new CreatePost_Model();
            model.setUserId("u1");
            model.setDocId(docId);
            // Id and doc ID are the same, and every item is an image of user u1.
            model.setId(docId);
            model.setLocalPath("/media/" + docId + ".jpg");
            model.setImage(true);
            items.add(model);
        }
        return items;
    }

    private static String docIds(ArrayList<CreatePost_Model> posts) {
        String[] ids = new String[posts.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = posts.get(i).getDocId();
        // Gives "[a, b]" in the order the query returned.
        return Arrays.toString(ids);
    }
}
