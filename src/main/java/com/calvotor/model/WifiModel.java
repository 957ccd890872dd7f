/*
 * Holds one Wi-Fi network's name and signal, built from JSON with the raw rssi turned into a 0–4
 * level, and can be passed as a Parcelable.
 */
package com.calvotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class WifiModel implements Parcelable {
    public String ssid;
    public int signal;
    public boolean hasPassword;

    public WifiModel(JSONObject object){
        this.ssid = object.optString("ssid");
        this.signal = changeWifiLevel(object.optInt("rssi"));
        // hasPassword is set true for every network built from JSON; a missing rssi reads as 0 and
        // so maps to level 4.
        this.hasPassword = true;
    }

    /**
     * Buckets rssi: 0 to -50 gives 4, down to -70 gives 3, down to -80 gives 2 and down to -100
     * gives 1; anything positive or below -100 gives 0. For example, -65 gives 3.
     */
    private int changeWifiLevel(int rssi){
        int level;
        if(rssi <= 0 && rssi >= -50){
            level = 4;
        }else if(rssi < -50 && rssi >= -70){
            level = 3;
        }else if(rssi < -70 && rssi >= -80){
            level = 2;
        }else if(rssi < -80 && rssi >= -100){
            level = 1;
        }else{
            level = 0;
        }
        return level;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeInt(signal);
        // The boolean travels as a byte and is read back as true when nonzero.
        dest.writeByte((byte) (hasPassword ? 1 : 0));
    }

    private WifiModel(Parcel in) {
        ssid = in.readString();
        signal = in.readInt();
        hasPassword = in.readByte() != 0;
    }

    public final static Creator<WifiModel> CREATOR = new Creator<WifiModel>() {
        public WifiModel createFromParcel(Parcel in) {
            return new WifiModel(in);
        }
        public WifiModel[] newArray(int size) {
            return new WifiModel[size];
        }
    };
}
