/*
 * A bound device entry (id, nickname, type, IMEI) that converts to and from JSON with keys sid,
 * sname, stype and imei. It is passed between components as a Parcelable whose write and read
 * methods use the same order.
 */
package com.calvotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BindDeviceModel implements Parcelable {
    public String deviceId = ""; // sid
    public String nickname; // sname
    public String deviceType; // stype
    public String imei;

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        // Exceptions from put are swallowed, so the returned object may lack the later keys.
        try {
            json.put("sid", deviceId);
            json.put("sname", nickname);
            json.put("stype", deviceType);
            json.put("imei", imei);
        } catch (Exception e) {
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the reads in the Parcel constructor.
        dest.writeString(this.deviceId);
        dest.writeString(this.nickname);
        dest.writeString(this.deviceType);
        dest.writeString(this.imei);
    }

    public BindDeviceModel(JSONObject json) {
        // optString gives "" for missing keys, so a partial JSON object still fills every field
        // with a non-null string.
        this.deviceId = json.optString("sid");
        this.nickname = json.optString("sname");
        this.deviceType = json.optString("stype");
        this.imei = json.optString("imei");
    }

    public BindDeviceModel() {
        deviceId = "";
        nickname = "";
        // New entries default to device type "W3", and every other field to an empty string.
        deviceType = "W3";
        imei = "";
    }

    private BindDeviceModel(Parcel in) {
        this.deviceId = in.readString();
        this.nickname = in.readString();
        this.deviceType = in.readString();
        this.imei = in.readString();
    }

    public static final Creator<BindDeviceModel> CREATOR = new Creator<BindDeviceModel>() {
        @Override
        public BindDeviceModel createFromParcel(Parcel source) {
            return new BindDeviceModel(source);
        }

        @Override
        public BindDeviceModel[] newArray(int size) {
            return new BindDeviceModel[size];
        }
    };
}
