/*
 * Carries one point of a location history: coordinates, time, gap text, type, precision, speed,
 * mileage and address. It is filled from a JSON object with opt getters, so missing keys give
 * defaults instead of errors. It moves between components as a Parcelable whose write and read
 * order must stay identical. The address is not read from JSON and only arrives through setAddress
 * or a Parcel.
 */
package com.calvotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class HisPointModel implements Parcelable {
    private double lng;//經度
    private double lat;//緯度
    private long time;//時間
    /**
     * Filled from the JSON key "times".
     */
    private String timeGap;
    private String type;
    private int presion;//精度
    private int speed;//速度
    private double mileage;//里程

    private String address;//地址

    public String getAddress() {
        return address;
    }

    public double getLat() {
        return lat;
    }

    /**
     * Builds a new LatLng on each call, latitude first.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public double getLng() {
        return lng;
    }

    public double getMileage() {
        return mileage;
    }

    public int getPresion() {
        return presion;
    }

    public int getSpeed() {
        return speed;
    }

    public long getTime() {
        return time;
    }

    public String getTimeGap() {
        return timeGap;
    }

    public String getType() {
        return type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setMileage(double mileage) {
        this.mileage = mileage;
    }

    public void setPresion(int presion) {
        this.presion = presion;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTimeGap(String timeGap) {
        this.timeGap = timeGap;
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
        // Field order here must match the reads in the Parcel constructor, including address last.
        dest.writeDouble(this.lng);
        dest.writeDouble(this.lat);
        dest.writeLong(this.time);
        dest.writeString(this.timeGap);
        dest.writeString(this.type);
        dest.writeInt(this.presion);
        dest.writeInt(this.speed);
        dest.writeDouble(this.mileage);
        dest.writeString(this.address);
    }

    /**
     * optDouble gives NaN for a missing lng, lat or mileage; optLong and optInt give 0, and
     * optString gives ""; address stays null.
     */
    public HisPointModel(JSONObject object) throws JSONException {
        this.lng = object.optDouble("lng");
        this.lat = object.optDouble("lat");
        this.time = object.optLong("time");
        this.timeGap = object.optString("times");
        this.type = object.optString("type");
        this.presion = object.optInt("presion");
        this.speed = object.optInt("speed");
        this.mileage = object.optDouble("mileage");
    }

    private HisPointModel(Parcel in) {
        this.lng = in.readDouble();
        this.lat = in.readDouble();
        this.time = in.readLong();
        this.timeGap = in.readString();
        this.type = in.readString();
        this.presion = in.readInt();
        this.speed = in.readInt();
        this.mileage = in.readDouble();
        this.address = in.readString();
    }

    /**
     * Lets Parcel readers rebuild instances through the private Parcel constructor.
     */
    public static final Creator<HisPointModel> CREATOR = new Creator<HisPointModel>() {
        @Override
        public HisPointModel createFromParcel(Parcel source) {
            return new HisPointModel(source);
        }

        @Override
        public HisPointModel[] newArray(int size) {
            return new HisPointModel[size];
        }
    };
}
