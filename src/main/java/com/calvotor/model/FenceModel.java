/*
 * Describes one geofence: its name, type, radius, active times, warning flags, boundary points and
 * address. A fence can be built from a server JSON object, turned back into JSON by toJsonObject,
 * written with Java serialization, or passed as a Parcelable. The points array is transient, and
 * the custom writeObject and readObject carry it as its JSON text instead.
 */
package com.calvotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//围栏模型
public class FenceModel implements Serializable, Parcelable {
    private String fenceName = "";//围栏名称
    private int fenceType = -1;//围栏类型，0：固定时间，1：始终开启
    private int radius = 100;//偏移量
    private String startTime = "";//围栏到达时间 格式为HH:MM
    private String endTime = "";//围栏结束时间  格式为HH:MM
    private boolean inWarn;//围栏内警告开启
    private boolean outWarn;//围栏外警告开启
    private transient JSONArray points = null;//围栏区域坐标
    private String address = "";//围栏的城市信息，格式为XXX市|XX区|详细信息

    private static final long serialVersionUID = 8228944647023351086L;

    public FenceModel() {

    }

    /**
     * After the default fields, writes the points as a string, or a null object when there are
     * none, so readObject can restore null as null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(points == null ? null : points.toString());
    }

    /**
     * Must read in the same order that writeObject wrote: default fields first, then the points
     * string. Unparseable text is rethrown as InvalidObjectException, so deserialization fails
     * instead of producing a fence with no points.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String json = (String) in.readObject();
        try {
            points = json == null ? null : new JSONArray(json);
        } catch (JSONException e) {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    /**
     * Reads a server fence object. The opt methods give defaults for missing keys, and these
     * replace the field initializers: a missing type yields 0 instead of -1, and a missing deviant
     * yields a radius of 0 instead of 100. points stays null when the key is absent or its value
     * is not an array.
     */
    public FenceModel(JSONObject jsonObject) throws JSONException {
        fenceName = jsonObject.optString("name");
        fenceType = jsonObject.optInt("type");
        radius = jsonObject.optInt("deviant");
        startTime = jsonObject.optString("start");
        endTime = jsonObject.optString("end");
        inWarn = jsonObject.optBoolean("inWarn");
        outWarn = jsonObject.optBoolean("outWarn");
        points = jsonObject.optJSONArray("points");
        address = jsonObject.optString("address");
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public boolean isInWarn() {
        return inWarn;
    }

    public void setInWarn(boolean inWarn) {
        this.inWarn = inWarn;
    }

    public JSONArray getPoints() {
        return points;
    }

    public void setPoints(JSONArray points) {
        this.points = points;
    }

    public boolean isOutWarn() {
        return outWarn;
    }

    public void setOutWarn(boolean outWarn) {
        this.outWarn = outWarn;
    }

    public String getFenceName() {
        return fenceName;
    }

    public void setFenceName(String fenceName) {
        this.fenceName = fenceName;
    }

    public int getFenceType() {
        return fenceType;
    }

    public void setFenceType(int fenceType) {
        this.fenceType = fenceType;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * Clears both times so that toJsonObject leaves start and end out.
     */
    public void removeTime() {
        startTime = "";
        endTime = "";
    }

    //将围栏信息转为jsonObject
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", fenceName);
            jsonObject.put("type", fenceType);
            // start and end are sent only as a pair; if either one is empty, neither key is
            // written.
            if (!startTime.isEmpty() && !endTime.isEmpty()) {
                jsonObject.put("start", startTime);
                jsonObject.put("end", endTime);
            }
            jsonObject.put("deviant", radius);
            jsonObject.put("inWarn", inWarn);
            jsonObject.put("outWarn", outWarn);
            jsonObject.put("points", points);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.fenceName);
        parcel.writeInt(this.fenceType);
        parcel.writeInt(this.radius);
        parcel.writeString(this.startTime);
        parcel.writeString(this.endTime);
        parcel.writeByte((byte) (this.inWarn ? 1 : 0));
        parcel.writeByte((byte) (this.outWarn ? 1 : 0));
        // A null points array is written as [], so an unparcelled fence always has a non-null
        // points array. The serialization path keeps null instead.
        parcel.writeString(this.points == null ? "[]" : this.points.toString());
        parcel.writeString(this.address);

    }

    /**
     * Reads in the same order that writeToParcel wrote. The booleans arrive as bytes, and any
     * nonzero byte counts as true.
     */
    private FenceModel(Parcel parcel) {
        this.fenceName = parcel.readString();
        this.fenceType = parcel.readInt();
        this.radius = parcel.readInt();
        this.startTime = parcel.readString();
        this.endTime = parcel.readString();
        this.inWarn = parcel.readByte() != 0;
        this.outWarn = parcel.readByte() != 0;
        String jsonString = parcel.readString();
        try {
            this.points = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            this.points = new JSONArray();
        }
        this.address = parcel.readString();
    }

    /**
     * Lets Android rebuild fences from a Parcel; newArray returns an array of nulls.
     */
    public static final Creator<FenceModel> CREATOR = new Creator<FenceModel>() {
        @Override
        public FenceModel createFromParcel(Parcel source) {
            return new FenceModel(source);
        }

        @Override
        public FenceModel[] newArray(int size) {
            return new FenceModel[size];
        }
    };
}
