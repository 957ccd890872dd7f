/*
 * Chat message record kept in the device_allMessage table through xUtils, where a unique index on
 * messageId allows one row per message id. Messages are built locally for sending, parsed from
 * server JSON, or restored from a Parcel. The attr column holds a JSON string:
 * getJsonObjectWithAttr parses it, getValueInAttr reads it, and updateAttrWithKey and updateStatus
 * rewrite it whole. localMsgId links a local message to its server copy through the attr key
 * sendmsgId. compareTo orders messages by database id.
 */
package com.calvotor.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.StringUtil;

import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "device_allMessage", onCreated = "CREATE UNIQUE INDEX index_name ON device_allMessage (messageId)")
public class AllMessageModel  implements Parcelable,Comparable<AllMessageModel> {

    public static final String ID = "id";
    public static final String MESSAGE_ID = "messageId";
    public static final String LOCAL_MSG_ID = "localMsgId";
    public static final String READ_TIME = "readTime";
    public static final String RECEIVE_ID = "receiveId";
    public static final String TIME = "time";
    public static final String MESSAGE_TYPE = "messageType";
    public static final String CONTENT = "content";
    public static final String OWNER_ID = "ownerId";
    public static final String GROUP = "group";
    public static final String ATTR = "attr";
    /**
     * Prefix for the messageId of a locally created message.
     */
    public static final String SEND_MSG_SIGN = "send";
    /**
     * Suffix appended to a localMsgId generated for a received message that carried none.
     */
    public static final String RECEIVE_MSG_SIGN = "+";

    /**
     * With autoGen the database assigns the id on insert, and compareTo sorts on it.
     */
    @Column(name = ID, isId = true, autoGen = true)
    protected int id;
    @Column(name = MESSAGE_ID)
    protected String messageId; // 唯一码
    @Column(name = "sendId")
    protected String sendId;
    @Column(name = RECEIVE_ID)
    protected String receiveId; // 接收者
    @Column(name = "sendName")
    protected String sendName;
    @Column(name = OWNER_ID)
    protected String ownerId;
    @Column(name = GROUP)
    protected String group;
    @Column(name = ATTR)
    protected String attr;
    @Column(name = "contentType")
    protected String contentType;
    @Column(name = CONTENT)
    protected String content;
    @Column(name = TIME)
    protected long time;
    @Column(name = MESSAGE_TYPE)
    protected int messageType;
    @Column(name = LOCAL_MSG_ID)
    protected String localMsgId;
    @Column(name = READ_TIME)
    protected long readTime;

    public AllMessageModel() {
    }

    /**
     * Constructor for an outgoing message. content, attr and contentType stay null until set
     * afterwards.
     */
    public AllMessageModel(String ownerId, String sendId, String receiveId, long time, String sendName, String group, int messageType) {
        this.ownerId = ownerId;
        this.sendId = sendId;
        this.receiveId = receiveId;
        this.time = time;
        this.sendName = sendName;
        this.group = group;
        this.messageType = messageType;
        // Example: time 1234 gives messageId "send1234".
        this.messageId = SEND_MSG_SIGN + String.valueOf(time);
        // Must run after sendId and time are assigned, because the id is built by concatenating
        // them.
        createLocalMsgId();
    }

    public AllMessageModel(JSONObject json) {
        // A null JSON leaves every field at its default (null strings, zero numbers) instead of
        // throwing.
        if (json == null) {
            return;
        }

        // optString returns "" for a missing key, so these fields become empty strings rather than
        // null.
        messageId = json.optString("id");
        sendId = json.optString("sender_id");
        receiveId = json.optString("receiver_id");
        sendName = json.optString("sender_name");
        ownerId = json.optString("owner_id");
        group = json.optString("group");
        attr = json.optString("attr");
        contentType = json.optString("type");
        content = json.optString("m");
        time = json.optLong("time");
        // Once parsed, time holds the value converted by MyTimeUtils, not the raw server number.
        time = MyTimeUtils.convertMilToTimestamp(time);
        // The message type is derived from the group string rather than read from the JSON.
        messageType = StringUtil.convertMsgType(group);
        // A message that carries sendmsgId in attr reuses it as localMsgId, which matches it to
        // the local record made when sending. Otherwise this yields "".
        localMsgId = (String) getValueInAttr("sendmsgId", "");
        if (StringUtil.isEmpty(localMsgId)) {
            createLocalMsgId();
            // Example: sendId "42" and time 100 give "42100+". The trailing sign sets generated
            // ids for received messages apart from those built for sending.
            localMsgId = localMsgId + RECEIVE_MSG_SIGN;
        }
    }


    public void createLocalMsgId() {
        // Concatenates sendId with time. A null sendId becomes the text "null" in front of the
        // number.
        localMsgId = sendId + time;
        if (StringUtil.isEmpty(localMsgId)) {
            localMsgId = String.valueOf(MyTimeUtils.getTimestamp());
        }
    }

    public String getAttr() {
        return attr;
    }

    public String getContent() {
        return content;
    }

    public String getContentType() {
        return contentType;
    }

    public String getGroup() {
        return group;
    }

    public int getId() {
        return id;
    }

    /**
     * Parses attr as JSON. A null or malformed attr gives a new empty object, so callers never
     * receive null.
     */
    public JSONObject getJsonObjectWithAttr() {
        JSONObject json = null;
        try {
            json = new JSONObject(attr);
        } catch (Exception e) {
        }
        if (json == null) {
            json = new JSONObject();
        }
        return json;
    }

    public String getLocalMsgId() {
        return localMsgId;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getMessageType() {
        return messageType;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public long getReadTime() {
        return readTime;
    }

    public String getReceiveId() {
        return receiveId;
    }

    public String getSendId() {
        return sendId;
    }

    public String getSendName() {
        return sendName;
    }

    public long getTime() {
        return time;
    }

    /**
     * JSONObject.opt returns null for an absent key, which is replaced by defaultValue. Present
     * values come back as their JSON types, so callers cast them.
     */
    public Object getValueInAttr(String key, Object defaultValue) {
        Object object = null;
        try {
            JSONObject json = getJsonObjectWithAttr();
            object = json.opt(key);

            Log.i("AllMessageModel",  "=================key = " + key + "-----value = " + object);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }

        if (object == null) {
            object = defaultValue;
        }

        return object;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLocalMsgId(String localMsgId) {
        this.localMsgId = localMsgId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public void setReceiveId(String receiveId) {
        this.receiveId = receiveId;
    }

    public void setSendId(String sendId) {
        this.sendId = sendId;
    }

    public void setSendName(String sendName) {
        this.sendName = sendName;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Parses the whole attr, changes one key and serializes it back, so other keys are kept. If
     * put throws, attr is left unchanged.
     */
    public void updateAttrWithKey(String key, Object value) {
        try {
            JSONObject json = getJsonObjectWithAttr();
            json.put(key, value);
            attr = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same read-modify-write as updateAttrWithKey, fixed to the chatMsgStatus key.
     */
    public void updateStatus(int status){
        try {
            JSONObject json = getJsonObjectWithAttr();
            json.put("chatMsgStatus", status);
            attr = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the protected Parcel constructor exactly. A new column has to
        // be added at the same position in both.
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
        dest.writeInt(this.messageType);
        dest.writeString(this.localMsgId);
        dest.writeLong(this.readTime);
    }

    /**
     * Protected, so a subclass constructor can call it to restore these fields from the Parcel.
     */
    protected AllMessageModel(Parcel in) {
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
        this.messageType = in.readInt();
        this.localMsgId = in.readString();
        this.readTime = in.readLong();
    }


    public static final Creator<AllMessageModel> CREATOR = new Creator<AllMessageModel>() {
        @Override
        public AllMessageModel createFromParcel(Parcel source) {
            return new AllMessageModel(source);
        }

        @Override
        public AllMessageModel[] newArray(int size) {
            return new AllMessageModel[size];
        }
    };

    @Override
    public int compareTo(AllMessageModel model) {
        // Sorts by database id, ascending. Two unsaved messages both have id 0 and compare as
        // equal.
        return Integer.valueOf(this.getId()).compareTo(Integer.valueOf(model.getId()));
    }
}
