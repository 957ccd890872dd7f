/*
 * Carries one reported location: coordinates, time, type, fence, GPS status, precision and
 * address. It is built from a JSON object with opt getters, which turn missing keys into NaN, 0 or
 * "" instead of errors. It is passed as a Parcelable whose write and read orders must match field
 * for field. getFormatTime turns the stored time into display text.
 */
package com.calvotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LocInfoModel implements Parcelable {
    private double lng;//經度
    private double lat;//緯度
    private long time;//時間
    private String type;
    /**
     * Filled from the JSON key "geo".
     */
    private String fence;
    private int status;//GPS有效性
    private int precision;//精度
    private String address;//地址
    public String getAddress() {
        return address;
    }

    public String getFence() {
        return fence;
    }

    /**
     * Treats time as seconds: 90 becomes Date(90000) in milliseconds, formatted in the default
     * locale's date-time style.
     */
    public String getFormatTime() {
        long latest = this.time;
        // latest is a long, so the multiply stays in long arithmetic.
        Date date = new Date(latest * 1000);
        DateFormat format = SimpleDateFormat.getDateTimeInstance();
        return format.format(date);
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getPrecision() {
        return precision;
    }

    public int getStatus() {
        return status;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setFence(String fence) {
        this.fence = fence;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.lng);
        dest.writeDouble(this.lat);
        dest.writeLong(this.time);
        dest.writeString(this.type);
        dest.writeString(this.fence);
        dest.writeInt(this.status);
        // Address is written before precision; the Parcel constructor reads in the same order.
        dest.writeString(this.address);
        dest.writeInt(this.precision);
    }

    public LocInfoModel(JSONObject object) throws JSONException {
        this.lng = object.optDouble("lng");
        this.lat = object.optDouble("lat");
        this.time = object.optLong("time");
        this.type = object.optString("type");
        this.fence = object.optString("geo");
        this.status = object.optInt("status");
        // Precision comes from the key "prec".
        this.precision = object.optInt("prec");
        // Starts as "" rather than null until setAddress replaces it.
        this.address = "";
    }

    private LocInfoModel(Parcel in) {
        this.lng = in.readDouble();
        this.lat = in.readDouble();
        this.time = in.readLong();
        this.type = in.readString();
        this.fence = in.readString();
        this.status = in.readInt();
        this.address = in.readString();
        this.precision = in.readInt();
    }

    public static final Creator<LocInfoModel> CREATOR = new Creator<LocInfoModel>() {
        @Override
        public LocInfoModel createFromParcel(Parcel source) {
            return new LocInfoModel(source);
        }

        @Override
        public LocInfoModel[] newArray(int size) {
            return new LocInfoModel[size];
        }
    };
}
