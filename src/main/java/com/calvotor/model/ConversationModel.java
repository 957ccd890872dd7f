/*
 * Stores one conversation message as a row of the device_conversation table via xUtils annotations
 * and passes it between Android components as a Parcelable. A message is built empty and filled
 * through setters, or made by copying the message fields of an AllMessageModel. writeToParcel and
 * the private Parcel constructor share one field order, and the string constants repeat the column
 * names for query code.
 */
package com.calvotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "device_conversation")
public class ConversationModel implements Parcelable {
    /**
     * Database key marked isId; neither public constructor sets it, so it stays 0 until setId is
     * called or a parcel supplies it.
     */
    @Column(isId = true, name = "id")
    protected int id;
    @Column(name = "messageId")
    protected String messageId;
    @Column(name = "sendId")
    protected String sendId;
    @Column(name = "receiveId")
    protected String receiveId;
    @Column(name = "sendName")
    protected String sendName;
    @Column(name = "ownerId")
    protected String ownerId;
    @Column(name = "group")
    protected String group;
    @Column(name = "attr")
    protected String attr;
    @Column(name = "contentType")
    protected String contentType;
    @Column(name = "content")
    protected String content;
    /**
     * time and readTime are longs, and the parcel carries them with writeLong and readLong at
     * matching positions.
     */
    @Column(name = "time")
    protected long time;
    /**
     * Not copied from AllMessageModel, so a converted message starts here with 0 until setUnRead
     * is called.
     */
    @Column(name = "unRead")
    private int unRead;
    @Column(name = "readTime")
    private long readTime;
    @Column(name = "messageType")
    protected int messageType;

    public ConversationModel(){

    }

    /**
     * Copies the message fields one by one, taking messageType through getMessageType(). id and
     * unRead are not copied and keep 0.
     */
    public ConversationModel(AllMessageModel model) {
        messageId = model.messageId;
        sendId = model.sendId;
        receiveId = model.receiveId;
        sendName = model.sendName;
        ownerId = model.ownerId;
        group = model.group;
        attr = model.attr;
        contentType = model.contentType;
        content = model.content;
        time = model.time;
        readTime = model.readTime;
        messageType = model.getMessageType();
    }

    public String getAttr() {
        return attr;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public String getReceiveId() {
        return receiveId;
    }

    public void setReceiveId(String receiveId) {
        this.receiveId = receiveId;
    }

    public String getSendId() {
        return sendId;
    }

    public void setSendId(String sendId) {
        this.sendId = sendId;
    }

    public String getSendName() {
        return sendName;
    }

    public void setSendName(String sendName) {
        this.sendName = sendName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getUnRead() {
        return unRead;
    }

    public void setUnRead(int unRead) {
        this.unRead = unRead;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the parcel layout. All 14 fields are written here, and the
        // Parcel constructor reads them back in the same order and with the same types.
        dest.writeInt(this.id);
        dest.writeString(this.messageId);
        dest.writeString(this.sendId);
        dest.writeString(this.receiveId);
        dest.writeString(this.sendName);
        dest.writeString(this.ownerId);
        dest.writeString(this.group);
        dest.writeString(this.attr);
        dest.writeString(this.contentType);
        dest.writeString(this.content);
        dest.writeLong(this.time);
        dest.writeInt(this.unRead);
        dest.writeLong(this.readTime);
        dest.writeInt(this.messageType);
    }

    /**
     * Called only through CREATOR. Each read must match the type and position of its write, or
     * every later value is misread.
     */
    private ConversationModel(Parcel in) {
        this.id = in.readInt();
        this.messageId = in.readString();
        this.sendId = in.readString();
        this.receiveId = in.readString();
        this.sendName = in.readString();
        this.ownerId = in.readString();
        this.group = in.readString();
        this.attr = in.readString();
        this.contentType = in.readString();
        this.content = in.readString();
        this.time = in.readLong();
        this.unRead = in.readInt();
        this.readTime = in.readLong();
        this.messageType = in.readInt();
    }

    public static final String ID = "id";
    public static final String MESSAGE_ID = "messageId";
    public static final String SEND_ID = "sendId";
    public static final String RECEIVE_ID = "receiveId";
    public static final String SEND_NAME = "sendName";
    public static final String OWNER_ID = "ownerId";
    public static final String GROUP = "group";
    public static final String ATTR = "attr";
    public static final String CONTENT_TYPE = "contentType";
    public static final String CONTENT = "content";
    public static final String TIME = "time";
    public static final String READTIME = "readTime";
    public static final String UNREAD = "unRead";
    public static final String MESSAGE_TYPE = "messageType";

    /**
     * Android uses this to rebuild messages from a Parcel; newArray returns an array of nulls.
     */
    public static final Creator<ConversationModel> CREATOR = new Creator<ConversationModel>() {
        @Override
        public ConversationModel createFromParcel(Parcel source) {
            return new ConversationModel(source);
        }

        @Override
        public ConversationModel[] newArray(int size) {
            return new ConversationModel[size];
        }
    };
}
