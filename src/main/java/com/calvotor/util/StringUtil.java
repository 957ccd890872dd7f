package com.calvotor.util;

import android.app.Activity;
import android.content.Context;

import com.calvotor.model.AllMessageModel;
import com.calvotor.watch.ChatActivity;
import com.calvotor.watch.CheckCaptureActivity;
import com.calvotor.watch.PhoneChargeActivity;
import com.calvotor.watch.R;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String checks and the id / message-group conventions: users are "U...", watches "D...", phone
 * contacts anything else; a message group is the family chat "G" + deviceId, the peer's id for a
 * one-to-one chat, or one of the category names of Constant (SYSTEM, POWER, FRIEND, BLUETOOTH, GEO,
 * CAPTURE, SMS, SOS, RECORD).
 */
public class StringUtil {

    private static final Pattern MAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern MOBILE = Pattern.compile("^\\+?\\d{" + Constant.PHONE_USERNAME_MIN + "," + Constant.PHONE_LENGTH_MAX + "}$");
    private static final Pattern LETTER = Pattern.compile("[A-Za-z]");
    private static final Pattern DIGIT = Pattern.compile("\\d");
    private static final Pattern SPACE = Pattern.compile("\\s");

    private static final String[] GROUPS = {Constant.SYSTEM, Constant.POWER, Constant.FRIEND, Constant.BLUETOOTH,
            Constant.FENCE, Constant.CAPTURE, Constant.SMS, Constant.SOS, Constant.CALLRECORD};
    private static final Constant.MessageType[] GROUP_TYPES = {Constant.MessageType.SYSTEM, Constant.MessageType.POWER,
            Constant.MessageType.FRIEND, Constant.MessageType.BLUETOOTH, Constant.MessageType.FENCE,
            Constant.MessageType.CAPTURE, Constant.MessageType.SMS, Constant.MessageType.SOS, Constant.MessageType.CALLRECORD};

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Equal, with two nulls counting as equal.
     */
    public static boolean isTwoStringSame(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes.
     */
    public static String getMd5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * At least one letter and one digit, no blanks (the length is checked by the callers).
     */
    public static boolean isPwdValid(String pwd) {
        return !isEmpty(pwd) && LETTER.matcher(pwd).find() && DIGIT.matcher(pwd).find() && !SPACE.matcher(pwd).find();
    }

    public static boolean isMail(String mail) {
        return !isEmpty(mail) && MAIL.matcher(mail.trim()).matches();
    }

    /**
     * 9 to 15 digits, optionally after a "+".
     */
    public static boolean isMobileNO(String phone) {
        return !isEmpty(phone) && MOBILE.matcher(phone.trim()).matches();
    }

    /**
     * Keeps only the digits and "+" of a phone number.
     */
    public static String filterUnNumber(String str) {
        return str == null ? "" : str.replaceAll("[^0-9+]", "");
    }

    /**
     * Two digits, e.g. 7 -> "07".
     */
    public static String getDoubleIntString(int n) {
        return n < 10 && n >= 0 ? "0" + n : String.valueOf(n);
    }

    /**
     * The part after the last split, e.g. ("/", "http://h/a/b.amr") -> "b.amr".
     */
    public static String getLastStringWithSplit(String split, String str) {
        if (isEmpty(str)) {
            return "";
        }
        return str.substring(str.lastIndexOf(split) + split.length());
    }

    /**
     * A one-time alarm is one without any weekday set, e.g. "0000000".
     */
    public static boolean isOnceAlarm(String week) {
        return week == null || week.indexOf(Constant.FLAG_CHOOSE) < 0;
    }

    public static boolean isDeviceId(String id) {
        return !isEmpty(id) && id.startsWith(Constant.ACCOUNT_SIGN_DEV);
    }

    /**
     * Constant.ContactsType code of the id: DEVICE for "D...", USER for "U...", else MOBILE.
     */
    public static int getContactsType(String id) {
        if (isDeviceId(id)) {
            return Constant.ContactsType.DEVICE.getCode();
        } else if (!isEmpty(id) && id.startsWith(Constant.ACCOUNT_SIGN_USER)) {
            return Constant.ContactsType.USER.getCode();
        }
        return Constant.ContactsType.MOBILE.getCode();
    }

    /**
     * Device id of a family-chat group: "GD12" -> "D12".
     */
    public static String groupToDeviceId(String group) {
        if (!isEmpty(group) && group.startsWith(Constant.GROUP_CHAT + Constant.ACCOUNT_SIGN_DEV)) {
            return group.substring(Constant.GROUP_CHAT.length());
        }
        return group;
    }

    /**
     * The group as the key of its conversation (the chat screen's msgAdapterId and the pattern of
     * the message queries); null becomes "".
     */
    public static String convertGroupString(String group) {
        return group == null ? "" : group;
    }

    /**
     * Constant.MessageType code of a message group.
     */
    public static int convertMsgType(String group) {
        if (isEmpty(group)) {
            return Constant.MessageType.SYSTEM.getCode();
        }
        for (int i = 0; i < GROUPS.length; i++) {
            if (GROUPS[i].equals(group)) {
                return GROUP_TYPES[i].getCode();
            }
        }
        if (group.startsWith(Constant.GROUP_CHAT)) {
            return Constant.MessageType.GROUP_CHAT.getCode();
        } else if (group.startsWith(Constant.ACCOUNT_SIGN_DEV)) {
            return Constant.MessageType.DEVICE_CHAT.getCode();
        } else if (group.startsWith(Constant.ACCOUNT_SIGN_USER)) {
            return Constant.MessageType.USER_CHAT.getCode();
        }
        return Constant.MessageType.SYSTEM.getCode();
    }

    /**
     * Group name of a category message type, "" for the chat types.
     */
    public static String msgTypeToGroup(int msgType) {
        for (int i = 0; i < GROUP_TYPES.length; i++) {
            if (GROUP_TYPES[i].getCode() == msgType) {
                return GROUPS[i];
            }
        }
        return "";
    }

    /**
     * Title of a conversation: the category name, or sendName for the one-to-one chats.
     */
    public static String getSendNameWithType(Context context, int msgType, String sendName) {
        int resId;
        if (msgType == Constant.MessageType.SYSTEM.getCode()) {
            resId = R.string.util_msg_system;
        } else if (msgType == Constant.MessageType.POWER.getCode()) {
            resId = R.string.util_msg_power;
        } else if (msgType == Constant.MessageType.FRIEND.getCode()) {
            resId = R.string.newFriend;
        } else if (msgType == Constant.MessageType.BLUETOOTH.getCode()) {
            resId = R.string.util_msg_bluetooth;
        } else if (msgType == Constant.MessageType.FENCE.getCode()) {
            resId = R.string.util_msg_fence;
        } else if (msgType == Constant.MessageType.GROUP_CHAT.getCode()) {
            resId = R.string.homechatting;
        } else if (msgType == Constant.MessageType.CAPTURE.getCode()) {
            resId = R.string.util_msg_capture;
        } else if (msgType == Constant.MessageType.SMS.getCode()) {
            resId = R.string.phone_charge_scene;
        } else if (msgType == Constant.MessageType.SOS.getCode()) {
            resId = R.string.util_msg_sos;
        } else if (msgType == Constant.MessageType.CALLRECORD.getCode()) {
            resId = R.string.util_msg_callrecord;
        } else {
            return sendName;
        }
        return context.getString(resId);
    }

    /**
     * True when the activity on top shows this message: the chat of its group, the phone charge
     * list for SMS messages, or the watch's photos for CAPTURE messages.
     */
    public static boolean isMessageFitCurrentScene(Activity activity, AllMessageModel model) {
        if (activity == null || model == null) {
            return false;
        }
        if (activity instanceof ChatActivity) {
            return convertGroupString(model.getGroup()).equals(((ChatActivity) activity).getMsgAdapterId());
        }
        if (activity instanceof PhoneChargeActivity) {
            return model.getMessageType() == ((PhoneChargeActivity) activity).getMsgType();
        }
        if (activity instanceof CheckCaptureActivity) {
            return model.getMessageType() == Constant.MessageType.CAPTURE.getCode();
        }
        return false;
    }

    /**
     * A fence point as [longitude, latitude].
     */
    public static JSONArray pointToJson(LatLng point) {
        JSONArray array = new JSONArray();
        try {
            array.put(point.longitude);
            array.put(point.latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * A route as [[longitude, latitude], ...].
     */
    public static JSONArray pointListToJson(List<LatLng> points) {
        JSONArray array = new JSONArray();
        for (LatLng point : points) {
            array.put(pointToJson(point));
        }
        return array;
    }

    /**
     * The route read back from pointListToJson's form; entries that are not pairs are skipped.
     */
    public static List<LatLng> jsonToPointList(JSONArray array) {
        List<LatLng> points = new ArrayList<>();
        if (array == null) {
            return points;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONArray pair = array.optJSONArray(i);
            if (pair != null && pair.length() >= 2) {
                points.add(new LatLng(pair.optDouble(1), pair.optDouble(0)));
            }
        }
        return points;
    }
}
