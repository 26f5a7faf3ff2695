/*
 * Plain data holder for one post media item: ids, file name, local path and image/video flags. No
 * setter checks its input, so unset fields stay null or false.
 */
package com.chat.android.app.model;

/**
 * One media item of a celebrity post, stored whole as JSON (Gson) in Celebrity_DB. fileName is
 * swapped for the uploaded thumbnail name after upload; the post text is the row's payload.
 */
public class CreatePost_Model {

    /**
     * userId, docId and id are opaque strings set by the caller, and this class never builds or
     * checks them.
     */
    private String userId;
    private String docId;
    private String id;
    private String fileName;
    private String localPath;
    /**
     * image and video are separate flags, and nothing here keeps them exclusive or stops both from
     * being false.
     */
    private boolean image;
    private boolean video;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }
}
