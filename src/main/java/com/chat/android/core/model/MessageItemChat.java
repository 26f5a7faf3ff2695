/*
 * A plain data object for one chat message, which MessageDbController writes whole to JSON with
 * Gson and rebuilds from it. Every non-transient field name is therefore part of the stored
 * format, and renaming one makes rows already stored lose that value on read. The builders in the
 * message package fill the id, type, direction, status, receiver, sender name, text and timestamp.
 * The reply fields describe a quoted message, and statusReply and statusDocId link a reply to a
 * status.
 */
package com.chat.android.core.model;

/**
 * One chat message as the lists and the message store hold it. Message types: "0" text,
 * "1" image, "2" video, "3" audio, "4" link, "5" contact, "6" document.
 */
public class MessageItemChat {

    /**
     * Built by BaseMessage as "<from>-<to>-<millis>"; it is also the primary key of the store, so
     * two items with the same id overwrite each other.
     */
    private String messageId;
    /**
     * The numeric type code held as a string, for example "3" for audio.
     */
    private String messageType;
    private boolean isSelf;
    private String deliveryStatus;
    private String receiverID;
    private String senderName;
    private String senderMsisdn;
    private String textMessage;
    private String caption;
    private String chatFileLocalPath;
    private String thumbnailData;
    /**
     * The same millisecond string that BaseMessage puts in the JSON "timestamp".
     */
    private String TS;
    /**
     * Not transient, so it is saved with the rest of the message in the store.
     */
    private long typingAt;
    private String typePerson;
    private String replyType;
    private String replyMessage;
    private String replyimagebase64;
    private String replyimagepath;
    private String replySender;
    private boolean statusReply;
    private String statusDocId;
    /**
     * Transient, so Gson skips it: a selection never reaches the store and always reloads as
     * false.
     */
    private transient boolean selected;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setIsSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public void setReceiverID(String receiverID) {
        this.receiverID = receiverID;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setSenderMsisdn(String senderMsisdn) {
        this.senderMsisdn = senderMsisdn;
    }

    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getChatFileLocalPath() {
        return chatFileLocalPath;
    }

    public void setChatFileLocalPath(String chatFileLocalPath) {
        this.chatFileLocalPath = chatFileLocalPath;
    }

    public void setThumbnailData(String thumbnailData) {
        this.thumbnailData = thumbnailData;
    }

    /** Time in ms, as a string. */
    public String getTS() {
        return TS;
    }

    public void setTS(String TS) {
        this.TS = TS;
    }

    /** Non-zero while the other side is typing. */
    public long getTypingAt() {
        return typingAt;
    }

    public void setTypingAt(long typingAt) {
        this.typingAt = typingAt;
    }

    public String getTypePerson() {
        return typePerson;
    }

    public void setTypePerson(String typePerson) {
        this.typePerson = typePerson;
    }

    public void setReplyType(String replyType) {
        this.replyType = replyType;
    }

    public void setReplyMessage(String replyMessage) {
        this.replyMessage = replyMessage;
    }

    public void setreplyimagebase64(String replyimagebase64) {
        this.replyimagebase64 = replyimagebase64;
    }

    public void setreplyimagepath(String replyimagepath) {
        this.replyimagepath = replyimagepath;
    }

    public void setReplySender(String replySender) {
        this.replySender = replySender;
    }

    public boolean isStatusReply() {
        return statusReply;
    }

    public void setStatusReply(boolean statusReply) {
        this.statusReply = statusReply;
    }

    public void setStatusDocId(String statusDocId) {
        this.statusDocId = statusDocId;
    }

    public boolean isSelected() {
        return selected;
    }
}
