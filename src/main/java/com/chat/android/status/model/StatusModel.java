/*
 * Serializable bean for one image or video status. It carries identity, media paths, caption,
 * owner details, view state and its viewer history. Because it is Serializable with a fixed id, it
 * can travel inside intents. It also keeps the selection and video trim state used while a new
 * status is being put together.
 */
package com.chat.android.status.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One status (image or video), own or received. Stored as Gson JSON in StatusDB and passed as
 * Serializable in intents.
 */
public class StatusModel implements Serializable {

    /**
     * A fixed serialization id lets copies passed through intents deserialize across compatible
     * field changes.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String userId;
    private String docId;
    private String caption;
    private long timeUploaded;
    private String localPath;
    private String serverPath;
    private String thumbNail;
    private String recordId;
    // setMsisdn and setMobileNumber both carry the owner's number
    private String msisdn;
    private String profileURL;
    private long fileSize;
    private String name;
    /**
     * image and video are separate flags, so both or neither can be true; callers set each one
     * themselves, and addCameraShot sets only image.
     */
    private boolean image;
    private boolean video;
    // "0" unviewed, "1" viewed locally, "3" seen-ack
    private String status = "0";
    /**
     * Starts as an empty list, so a fresh model never returns null history; setStatusViewHistory
     * can still replace it with null.
     */
    private List<StatusHistoryModel> statusViewHistory = new ArrayList<>();
    // UI selection only, not persisted
    private transient boolean selected;
    /**
     * Milliseconds when filled from System.currentTimeMillis, as addCameraShot does.
     */
    private long timeSelected;
    /**
     * Trim state: trimmed marks that a range was chosen, and both positions default to 0; whoever
     * fills them sets their unit.
     */
    private boolean trimmed;
    private int videoStartPosition;
    private int videoEndPosition;

    public StatusModel() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public long getTimeUploaded() {
        return timeUploaded;
    }

    public void setTimeUploaded(long timeUploaded) {
        this.timeUploaded = timeUploaded;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public String getThumbNail() {
        return thumbNail;
    }

    public void setThumbNail(String thumbNail) {
        this.thumbNail = thumbNail;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    /**
     * Writes the same msisdn field as setMsisdn, so whichever of the two is called last wins.
     */
    public void setMobileNumber(String mobileNumber) {
        this.msisdn = mobileNumber;
    }

    public void setProfileURL(String profileURL) {
        this.profileURL = profileURL;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isImage() {
        return image;
    }

    public void setImage(boolean image) {
        this.image = image;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns the stored list itself, so adding to it changes this model's history.
     */
    public List<StatusHistoryModel> getStatusViewHistory() {
        return statusViewHistory;
    }

    public void setStatusViewHistory(List<StatusHistoryModel> statusViewHistory) {
        this.statusViewHistory = statusViewHistory;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Lives only in memory: Java serialization and Gson both skip transient fields, so a copy sent
     * through an intent arrives unselected.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getTimeSelected() {
        return timeSelected;
    }

    public void setTimeSelected(long timeSelected) {
        this.timeSelected = timeSelected;
    }

    public boolean isTrimmed() {
        return trimmed;
    }

    public void setTrimmed(boolean trimmed) {
        this.trimmed = trimmed;
    }

    public int getVideoStartPosition() {
        return videoStartPosition;
    }

    public void setVideoStartPosition(int videoStartPosition) {
        this.videoStartPosition = videoStartPosition;
    }

    public int getVideoEndPosition() {
        return videoEndPosition;
    }

    public void setVideoEndPosition(int videoEndPosition) {
        this.videoEndPosition = videoEndPosition;
    }
}
