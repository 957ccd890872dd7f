/*
 * Holds the details of one device, stored as a row of the device_info table through xUtils
 * annotations and passed between Android components as a Parcelable. It is filled either from a
 * server response string whose info object carries the device fields, or by a no-arg constructor
 * that sets blank defaults. showtPhone formats the device number for display. writeToParcel and
 * the private Parcel constructor share one field order. Several settings such as pedometer, alarm
 * and forbidClass are kept as delimited strings, with their formats noted beside the fields.
 */
package com.calvotor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotor.util.StringUtil;

import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "device_info")
public class DeviceModel implements Parcelable {

    /**
     * Parses the whole response text and reads fields from its nested info object, using short
     * keys such as sim for phone and ver for softVersion. A missing key gives an empty string or
     * 0. A missing info object or invalid JSON throws inside the try, which prints the error and
     * leaves the fields assigned so far plus the declared initializers.
     */
    public DeviceModel(String strData) {
        try {
            JSONObject jsonObject = new JSONObject(strData);
            JSONObject object = jsonObject.optJSONObject("info");
            deviceId = object.optString("id");
            nickname = object.optString("name");
            phone = object.optString("sim");
            familyPhone = object.optString("sphone");
            deviceType = object.optString("type");
            sex = object.optInt("sex");
            adminId = object.optString("adminId");
            adminPhone = object.optString("adminPhone");
            iMei = object.optString("imei");
            birthday = object.optString("birthday");
            grade = object.optInt("grade");
            softVersion = object.optString("ver");
            siri = object.optInt("siri");
            remarkName = object.optString("sname");
            // A device with no remark name falls back to its nickname.
            if (StringUtil.isEmpty(remarkName)) {
                remarkName = nickname;
            }
            relationName = object.optString("tname");
            relation = object.optInt("rel");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Most strings become empty and the flags become 0. workMode is set to 0 here, replacing the
     * field initializer of 1 that the JSON constructor leaves in place. alarm, location,
     * relationName, fence and fenceSchedule stay null.
     */
    public DeviceModel() {
        deviceId = "";
        iMei = "";
        adminId = "";
        adminPhone = "";
        nickname = "";
        phone = "";
        familyPhone = "";
        bluetoothFollow = "";
        remarkName = "";
        forbidShutdown = 0;
        forbidClass = "";
        online = 0;
        deviceType = "";
        sex = 0;
        birthday = "20100101";
        softVersion = "";
        workMode = 0;
        reserve1 = "";
        reserve2 = "";
        pedometer = "";
    }

    /**
     * Applies the same display rule as the contact model. A phone longer than three characters
     * that starts with 00 has that prefix turned into +, so 0033612 becomes +33612; null and every
     * other value are returned as is.
     */
    public String showtPhone() {
        if (phone != null && phone.length() > 3 && phone.substring(0, 2).equals("00")) {
            return phone.replaceFirst("00", "+");
        }
        return phone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the parcel layout and must match the Parcel constructor read
        // for read, so a new field has to be added to both at the same position.
        dest.writeInt(this.id);
        dest.writeString(this.deviceId);
        dest.writeString(this.iMei);
        dest.writeString(this.nickname);
        dest.writeString(this.phone);
        dest.writeInt(this.sex);
        dest.writeString(this.birthday);
        dest.writeInt(this.grade);
        dest.writeString(this.softVersion);
        dest.writeString(this.bluetoothFollow);
        dest.writeInt(this.forbidShutdown);
        dest.writeString(this.forbidClass);
        dest.writeInt(this.online);
        dest.writeString(this.deviceType);
        dest.writeInt(this.workMode);
        dest.writeString(this.reserve1);
        dest.writeString(this.reserve2);
        dest.writeString(this.pedometer);
        dest.writeString(this.adminId);
        dest.writeString(this.adminPhone);
        dest.writeInt(this.battery);
        dest.writeString(this.location);
    }

    /**
     * Called only through CREATOR. It reads values back in the exact order writeToParcel wrote
     * them, so the two lists must change together.
     */
    private DeviceModel(Parcel in) {
        this.id = in.readInt();
        this.deviceId = in.readString();
        this.iMei = in.readString();
        this.nickname = in.readString();
        this.phone = in.readString();
        this.sex = in.readInt();
        this.birthday = in.readString();
        this.grade = in.readInt();
        this.softVersion = in.readString();
        this.bluetoothFollow = in.readString();
        this.forbidShutdown = in.readInt();
        this.forbidClass = in.readString();
        this.online = in.readInt();
        this.deviceType = in.readString();
        this.workMode = in.readInt();
        this.reserve1 = in.readString();
        this.reserve2 = in.readString();
        this.pedometer = in.readString();
        this.adminId = in.readString();
        this.adminPhone = in.readString();
        this.battery = in.readInt();
        this.location = in.readString();
    }

    public static final String DEVICE_ID = "deviceId";
    public static final String FENCE = "fence";
    public static final String FENCE_SCHEDULE = "fenceSchedule";
    public static final String ALARM = "alarm";
    public static final String PEDOMETER = "pedometer";
    public static final String WORKMODE = "workMode";
    public static final String ADMIN_ID = "adminId";
    public static final String BATTERY = "battery";
    public static final String FORBID_CLASS = "forbidClass";
    public static final String FORBID_SHUTDOWN = "forbidShutdown";
    public static final String LOCATION = "location";
    public static final String ONLINE = "online";
    public static final String SIRI = "siri";
    /**
     * Public columns are read and written directly; this class has no accessors for them.
     */
    @Column(name = "deviceId")
    public String deviceId;
    @Column(name = "iMei")
    public String iMei;
    @Column(name = "adminId")
    public String adminId;
    @Column(name = "adminPhone")
    public String adminPhone;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "phone")
    public String phone;
    @Column(name = "familyPhone")
    public String familyPhone;
    @Column(name = "bluetoothFollow")
    public String bluetoothFollow;
    @Column(name = "remarkName")
    public String remarkName;
    @Column(name = "forbidShutdown")
    public int forbidShutdown; // 是否禁止关机：1--禁用 0：不禁用
    @Column(name = "forbidClass")
    public String forbidClass;  // 禁用类型：1.语音功能，2.短信功能，3.通话功能，4.蓝牙功能，5.上网功能，例如 Data：1,2,3,4,5
    @Column(name = "online")
    public int online;            // 是否在线:1--是   0-否
    @Column(name = "deviceType")
    public String deviceType; // 终端型号:FA41
    @Column(name = "sex")
    public int sex;
    @Column(name = "birthday")
    public String birthday;
    @Column(name = "grade")
    public int grade;
    @Column(name = "softVersion")
    public String softVersion;
    @Column(name = "workMode")
    public int workMode = 1;          // 模式:1.普通模式   2.学生模式
    @Column(name = "reserve1")
    public String reserve1;
    @Column(name = "reserve2")
    public String reserve2;
    @Column(name = "pedometer")
    public String pedometer;  // 计步器 格式：0.是否显示，1.男性平均步长，2.女性平均步长，3.计步器步数,例如：1|75|65|200
    @Column(name = "alarm")
    public String alarm; // 定时开关机 格式：0.关机时间，1.是否开启，2.开机时间，3.是否开启，周期，例如：20:00|1|06:30|1|1,2,3,4,5
    /**
     * siri and relation both start at 0, and in this class only the JSON constructor assigns them.
     */
    @Column(name = "siri")
    public int siri = 0;    //是否开启语音
    @Column(name = "location")
    public String location; //用户定位信息
    @Column(name = "battery")
    public int battery = 0; //电池电量百分比
    @Column(name = "relation")
    public int relation = 0; //关注人与设备的关系
    @Column(name = "relationName")
    public String relationName;//关注人名称
    @Column(name = "fence")
    public String fence; // 电子围栏信息保存
    @Column(name = "fenceSchedule")
    public String fenceSchedule; // 安全区域定时任务信息保存
    /**
     * Database key marked isId. The JSON constructor does not set it, and the parcel carries it
     * first.
     */
    @Column(isId = true, name = "id")
    private int id;
    @Column(name = "contacts")
    private byte[] contacts;

    /**
     * Lets Android rebuild devices from a Parcel; newArray returns an array of nulls.
     */
    public static final Creator<DeviceModel> CREATOR = new Creator<DeviceModel>() {
        public DeviceModel createFromParcel(Parcel in) {
            return new DeviceModel(in);
        }

        public DeviceModel[] newArray(int size) {
            return new DeviceModel[size];
        }
    };
}
