/*
 * Holds one friend-request style record (id, device id, time, content, type) whose fields map to
 * database columns through xUtils annotations, and passes it between Android components as a
 * Parcelable. Instances come from the no-argument constructor, from a JSON object, or from a
 * Parcel through CREATOR. The parcel write and read methods must keep the same field order.
 */
package com.calvotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.xutils.db.annotation.Column;

public class AddFriendModel implements Parcelable {
    /**
     * Primary-key column for xUtils.
     */
    @Column(name = "id", isId = true)
    private int id;

    @Column(name = "deviceId")
    private String deviceId;

    @Column(name = "time")
    private String time;

    @Column(name = "content")
    private String content;
    @Column(name = "type")
    private int type;

    public String getContent() {
        return content;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTime(String time) {
        this.time = time;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads fields back in this exact order. Swapping two writes would
        // shift every later value.
        dest.writeInt(this.id);
        dest.writeString(this.deviceId);
        dest.writeString(this.time);
        dest.writeString(this.content);
    }

    public AddFriendModel() {
        // New records start with time "08:00" rather than null.
        this.time = "08:00";
    }

    private AddFriendModel(Parcel in) {
        this.id = in.readInt();
        this.deviceId = in.readString();
        this.time = in.readString();
        this.content = in.readString();
    }

    public AddFriendModel(JSONObject json){
     // Only "time" is read from the JSON, and optString yields "" when the key is missing. The id
     // stays 0 and the other strings stay null.
     this.time = json.optString("time");
    }

    public static final Creator<AddFriendModel> CREATOR = new Creator<AddFriendModel>() {
        @Override
        public AddFriendModel createFromParcel(Parcel source) {
            return new AddFriendModel(source);
        }

        @Override
        public AddFriendModel[] newArray(int size) {
            return new AddFriendModel[size];
        }
    };
}
