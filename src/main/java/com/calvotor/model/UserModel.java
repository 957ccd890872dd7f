/*
 * Holds a user's profile and session fields. The static loaders read a JSON string from a file and
 * pass it to the string constructor. writeModelToFile writes the same keys back to a file chosen
 * by userId. The Parcel constructor must read fields in the order writeToParcel writes them.
 * fcauth is carried in neither the JSON form nor the parcel.
 */
package com.calvotor.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotor.util.FileUtil;
import com.calvotor.util.StringUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UserModel implements Parcelable {
    public String userId = "";
    public String userName = "";
    public String nickname = "";
    public String phone = "";
    public String auth = "";
    public String language = "";
    public String fcauth = "";
    public long expire = 0;
    public long time = 0;
    public String current = "";
    public String csync = "";
    public int mute = 0;

    /**
     * A read failure leaves the string empty, which yields a model with every field at its
     * default.
     */
    public static UserModel getModelWithPath(Context context,String path){
        String userStr = "";
        try {
            userStr = FileUtil.readStringFromFile(new File(path),true);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return new UserModel(userStr);
    }

    public static UserModel getModelFromFile(Context context,String userId){
        String userStr = "";
        try {
            userStr = FileUtil.readUserInfoFile(context, userId,true);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return new UserModel(userStr);
    }

    public UserModel(){

    }

    /**
     * Missing keys become empty strings or zero through the opt getters; a JSON parse failure is
     * printed and leaves the defaults in place.
     */
    public UserModel(String userStr){
        if(StringUtil.isEmpty(userStr))
            return;

        try{
            JSONObject userObject = new JSONObject(userStr);
            userId = userObject.optString("id");
            nickname = userObject.optString("nickname");
            userName = userObject.optString("name");
            phone = userObject.optString("phone");
            auth = userObject.optString("auth");
            expire = userObject.optLong("expire");
            csync = userObject.optString("csync");
            current = userObject.optString("current");
            // The time field is stored under the short key "t", the same key writeModelToFile
            // uses.
            time = userObject.optLong("t");
            mute = userObject.optInt("mute");
            language = userObject.optString("language");
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Writes the same keys the string constructor reads, so every saved field loads back; returns
     * false if building the JSON or the write throws.
     */
    public boolean writeModelToFile(Context context){
        boolean ret = true;
        try{
            JSONObject userObject = new JSONObject();
            userObject.put("id",userId);
            userObject.put("name",userName);
            userObject.put("nickname",nickname);
            userObject.put("phone",phone);
            userObject.put("auth",auth);
            userObject.put("expire",expire);
            userObject.put("csync",csync);
            userObject.put("current", current);
            userObject.put("t", time);
            userObject.put("mute", mute);
            userObject.put("language", language);

            String userStr = userObject.toString();
            FileUtil.writeUserInfoFile(context,userId,userStr,true);
        }catch (JSONException ex){
            ex.printStackTrace();
            ret = false;
        }catch (Exception ex){
            ex.printStackTrace();
            ret = false;
        }
        return ret;
    }


    /**
     * For a phone longer than three characters, drops the first two characters and adds a plus
     * sign; e.g. "0044123" shows as "+44123". Shorter or null phones are returned as they are.
     */
    public String showtPhone(){
        if(phone != null && phone.length() > 3){
            return "+" + phone.substring(2);
        }
        return phone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor below exactly, since the parcel
     * carries no field names.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(nickname);
        dest.writeString(phone);
        dest.writeString(auth);
        dest.writeLong(expire);
        dest.writeString(csync);
        dest.writeString(current);
        dest.writeLong(time);
        dest.writeInt(mute);
        dest.writeString(language);
    }
    private UserModel(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        nickname = in.readString();
        phone = in.readString();
        auth = in.readString();
        expire = in.readLong();
        csync = in.readString();
        current = in.readString();
        time = in.readLong();
        mute = in.readInt();
        language = in.readString();
    }

    public final static Creator<UserModel> CREATOR = new Creator<UserModel>() {
        public UserModel createFromParcel(Parcel in) {
            return new UserModel(in);
        }
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };
}
