/*
 * Holds one contact entry tied to a device. It is stored as a row of the device_contacts table
 * through xUtils column annotations and passed between Android components as a Parcelable. An
 * entry comes from one of four constructors: a server JSON object, a short field set whose contact
 * id is copied from the device id, a device id alone, or a blank entry with most strings empty.
 * writeToParcel and the private Parcel constructor must handle fields in the same order, and the
 * string constants give column names for query code.
 */
package com.calvotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "device_contacts")
public class ContactsModel implements Parcelable {
    /**
     * Database key marked isId; the JSON constructor does not read it, so entries built from
     * server data keep 0 until setId is called or a parcel supplies it.
     */
    @Column(isId = true, name = "id")
    private int id;
    @Column(name = "deviceId")
    private String deviceId;
    /**
     * Starts as an empty string, so even the device-id-only constructor leaves it non-null.
     */
    @Column(name = "contacts_id")
    private String contactsId = "";
    @Column(name = "relation")
    private int relation;
    @Column(name = "tRemarkName")
    private String tRemarkName;
    @Column(name = "sRemarkName")
    private String sRemarkName;
    @Column(name = "tPhone")
    private String tPhone;
    @Column(name = "tSPhone")
    private String tSPhone;
    @Column(name = "sPhone")
    private String sPhone;
    @Column(name = "tType")
    private String tType;
    @Column(name = "sType")
    private String sType;
    @Column(name = "important")
    private int important;
    @Column(name = "allowMap")
    private boolean allowMap;
    @Column(name = "xxmr")
    private int xxmr;
    @Column(name = "gXxmr")
    private int gXxmr;
    @Column(name = "reserve1")
    public String reserve1;
    @Column(name = "reserve2")
    public String reserve2;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "alertFence")
    private boolean alertFence;

    /**
     * Copies deviceId into contactsId as well, so both ids are equal; fields not passed in, such
     * as sPhone, stay null and ints stay 0.
     */
    public ContactsModel(String deviceId, String tRemarkName, String tPhone, String tType) {
        this.deviceId = deviceId;
        this.contactsId = deviceId;
        this.tRemarkName = tRemarkName;
        this.tPhone = tPhone;
        this.tType = tType;
    }

    /**
     * Sets only the device id; contactsId keeps its empty-string initializer and every other
     * string stays null.
     */
    public ContactsModel(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Sets seven strings to empty, but sRemarkName, sPhone, sType, reserve1 and reserve2 stay
     * null, so callers must still check those for null.
     */
    public ContactsModel() {
        deviceId = "";
        contactsId = "";
        tRemarkName = "";
        tPhone = "";
        tSPhone = "";
        tType = "";
        nickname = "";
    }

    /**
     * Maps short server keys to fields, such as sid to deviceId, tid to contactsId and rel to
     * relation. A missing key gives an empty string or 0 rather than an exception. reserve1 and
     * reserve2 are not read and stay null.
     */
    public ContactsModel(JSONObject data) {
        try {
            deviceId = data.optString("sid");
            contactsId = data.optString("tid");
            tPhone = data.optString("tphone");
            tSPhone = data.optString("tsphone");
            nickname = data.optString("name");
            relation = data.optInt("rel");
            tRemarkName = data.optString("tname");
            sRemarkName = data.optString("sname");
            important = data.optInt("important");
            // A missing allowMap key gives false.
            allowMap = data.optBoolean("allowMap", false);
            // The server sends an integer here: only 1 becomes true, so 0, 2 or a missing key all
            // give false.
            alertFence = data.optInt("alertFence") == 1;
            sPhone = data.optString("sphone");
            tType = data.optString("ttype");
            sType = data.optString("stype");
            xxmr = data.optInt("xxmr");
            gXxmr = data.optInt("gxxmr");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getAlertFence() {
        return alertFence;
    }

    public void setAlertFence(boolean alertFence) {
        this.alertFence = alertFence;
    }

    public boolean getAllowMap() {
        return allowMap;
    }

    public void setAllowMap(boolean allowMap) {
        this.allowMap = allowMap;
    }

    public String getContactsId() {
        return contactsId;
    }

    public void setContactsId(String contactsId) {
        this.contactsId = contactsId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getImportant() {
        return important;
    }

    public void setImportant(int important) {
        this.important = important;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public String getReserve1() {
        return reserve1;
    }

    public void setReserve1(String reserve1) {
        this.reserve1 = reserve1;
    }

    public String getReserve2() {
        return reserve2;
    }

    public void setReserve2(String reserve2) {
        this.reserve2 = reserve2;
    }

    public int getXxmr() {
        return xxmr;
    }

    public void setXxmr(int xxmr) {
        this.xxmr = xxmr;
    }

    public int getgXxmr() {
        return gXxmr;
    }

    public void setgXxmr(int gXxmr) {
        this.gXxmr = gXxmr;
    }

    public String getsPhone() {
        return sPhone;
    }

    public void setsPhone(String sPhone) {
        this.sPhone = sPhone;
    }

    public String getsRemarkName() {
        return sRemarkName;
    }

    public void setsRemarkName(String sRemarkName) {
        this.sRemarkName = sRemarkName;
    }

    public String getsType() {
        return sType;
    }

    public void setsType(String sType) {
        this.sType = sType;
    }

    public String gettPhone() {
        return tPhone;
    }

    public void settPhone(String tPhone) {
        this.tPhone = tPhone;
    }

    public String gettRemarkName() {
        return tRemarkName;
    }

    public void settRemarkName(String tRemarkName) {
        this.tRemarkName = tRemarkName;
    }

    public String gettSPhone() {
        return tSPhone;
    }

    public void settSPhone(String tSPhone) {
        this.tSPhone = tSPhone;
    }

    public String gettType() {
        return tType;
    }

    public void settType(String tType) {
        this.tType = tType;
    }

    /**
     * Formats the phone for display. A number longer than three characters that starts with 00 has
     * that prefix replaced by +, so 0044123 becomes +44123. Null, a short value such as 001, and
     * any other number are returned unchanged.
     */
    public String showtPhone() {
        if (tPhone != null && tPhone.length() > 3 && tPhone.substring(0, 2).equals("00")) {
            return tPhone.replaceFirst("00", "+");
        }
        return tPhone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the parcel layout. The Parcel constructor reads the same 19
        // values in the same order, so a new field must be added to both at the same position.
        dest.writeInt(this.id);
        dest.writeString(this.deviceId);
        dest.writeString(this.contactsId);
        dest.writeInt(this.relation);
        dest.writeString(this.tRemarkName);
        dest.writeString(this.sRemarkName);
        dest.writeString(this.tPhone);
        dest.writeString(this.tSPhone);
        dest.writeString(this.sPhone);
        dest.writeString(this.tType);
        dest.writeString(this.sType);
        dest.writeInt(this.important);
        // Booleans travel as ints, 1 for true and 0 for false.
        dest.writeInt(this.allowMap ? 1 : 0);
        dest.writeInt(this.xxmr);
        dest.writeInt(this.gXxmr);
        dest.writeString(this.reserve1);
        dest.writeString(this.reserve2);
        dest.writeString(this.nickname);
        dest.writeInt(this.alertFence ? 1 : 0);
    }

    /**
     * Called through CREATOR. It reads values in exactly the order writeToParcel wrote them, and a
     * mismatch would shift every later field.
     */
    private ContactsModel(Parcel in) {
        this.id = in.readInt();
        this.deviceId = in.readString();
        this.contactsId = in.readString();
        this.relation = in.readInt();
        this.tRemarkName = in.readString();
        this.sRemarkName = in.readString();
        this.tPhone = in.readString();
        this.tSPhone = in.readString();
        this.sPhone = in.readString();
        this.tType = in.readString();
        this.sType = in.readString();
        this.important = in.readInt();
        // Any nonzero int counts as true here, while alertFence below needs exactly 1. Both agree
        // with the 1 or 0 that writeToParcel writes.
        this.allowMap = in.readInt() != 0;
        this.xxmr = in.readInt();
        this.gXxmr = in.readInt();
        this.reserve1 = in.readString();
        this.reserve2 = in.readString();
        this.nickname = in.readString();
        this.alertFence = in.readInt() == 1;
    }

    public static final String ID = "id";
    public static final String DEVICE_ID = "deviceId";
    public static final String CONTACTS_ID = "contacts_id";
    public static final String TREMARKNAME = "tRemarkName";
    public static final String SREMARKNAME = "sRemarkName";
    public static final String RELATION = "relation";
    public static final String TPHONE = "tPhone";
    public static final String TSPHONE = "tSPhone";
    public static final String IMPORTANT = "important";
    public static final String ALLOWMAP = "allowMap";
    public static final String ALERTFENCE = "alertFence";
    public static final String NICKNAME = "nickname";

    /**
     * Lets Android recreate entries and typed arrays from a Parcel; newArray returns an array of
     * nulls.
     */
    public static final Creator<ContactsModel> CREATOR = new Creator<ContactsModel>() {
        public ContactsModel createFromParcel(Parcel in) {
            return new ContactsModel(in);
        }

        public ContactsModel[] newArray(int size) {
            return new ContactsModel[size];
        }
    };
}
