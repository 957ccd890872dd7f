/*
 * Alarm settings (on/off, time, repeat pattern, name) that convert to and from a JSON object with
 * keys enabled, time, repeat and name. They can be passed between components either as a
 * Parcelable or through Java serialization, and parcel writing and reading share one field order.
 */
package com.calvotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AlarmModel implements Parcelable, java.io.Serializable {
    public boolean isOpen;
    public String time;
    public String week;
    public String name;

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        // Exceptions from put are swallowed, so a failure returns a partly filled object instead
        // of an error.
        try {
            json.put("enabled", isOpen);
            json.put("time", time);
            json.put("repeat", week);
            json.put("name", name);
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
        // The flag is stored as byte 1 or 0 and read back as any non-zero byte meaning true.
        dest.writeByte(this.isOpen ? (byte) 1 : (byte) 0);
        dest.writeString(this.time);
        dest.writeString(this.week);
        dest.writeString(this.name);
    }

    public AlarmModel(JSONObject json) {
        // The opt getters fall back to false and "" for missing keys, so a sparse JSON object
        // still builds an alarm.
        isOpen = json.optBoolean("enabled");
        time = json.optString("time");
        week = json.optString("repeat");
        name = json.optString("name");
    }

    public AlarmModel() {
        this.isOpen = false;
        this.time = "08:00";
        // Seven characters, one per weekday. All "0" means no repeat days are set.
        this.week = "0000000";
        this.name = "Alarm";
    }

    public AlarmModel(boolean isOpen, String time, String week, String name) {
        this.isOpen = isOpen;
        this.time = time;
        this.week = week;
        this.name = name;
    }

    private AlarmModel(Parcel in) {
        this.isOpen = in.readByte() != 0;
        this.time = in.readString();
        this.week = in.readString();
        this.name = in.readString();
    }

    public static final Creator<AlarmModel> CREATOR = new Creator<AlarmModel>() {
        @Override
        public AlarmModel createFromParcel(Parcel source) {
            return new AlarmModel(source);
        }

        @Override
        public AlarmModel[] newArray(int size) {
            return new AlarmModel[size];
        }
    };
}
