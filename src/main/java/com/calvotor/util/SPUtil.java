/*
 * Reads and writes the app's settings in one private SharedPreferences file through static
 * helpers; each write opens an editor and commits it at once. String entries go through setString,
 * getStringWithDefault and removeKey, which pass the key, and the value when writing, through
 * EncryptUtils. Booleans, ints and longs are stored under the plain key. A string entry therefore
 * has to be read and removed with the string helpers, not with the raw preferences. Many keys are
 * a constant prefix joined to a user, device or SSID, so each one gets its own entry. Timer checks
 * work in pairs: setActionDay feeds isOverDays and setActionTime feeds isOverTime through the same
 * key suffix.
 */
package com.calvotor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * sp操作
 *
 */
public class SPUtil {

    private static final String TAG = SPUtil.class.getSimpleName();

    public static final String DB_NAME = "dbName";
    public static final String USER_ID = "userId";

    /**
     * Constants ending in an underscore are prefixes: callers append a user id, device id or SSID
     * to form the actual key.
     */
    public static final String GET_LOCINFO_TIME = "getLocInfoTime_";

    public static final String USER_LIST = "userList";
    public static final String USERNAME = "username";
    public static final String LAST_CHECK_YEAR = "lcYear";
    public static final String LAST_CHECK_DAY = "lcDay";
    public static final String LAST_ACTION_TIME = "laTime";
    public static final String LAST_GET_MSG_TIME = "lastGetMsgTime";
    public static final String SSID_LIST = "ssidList";
    public static final String SSID_PASSWORD = "ssidPsw_";
    /**
     * Bound used by saveSsidAndPsw: old SSIDs are dropped only while more than this many remain,
     * so once the new one is appended the list can hold one more than this value.
     */
    public static final int SSID_COUNT_MAX = 5;

    public static final String CONTACTS_TAG = "contactsTag_";
    public static final String BIND_DEV_TAG = "bindDevTag_";

    public static final String GET_MSG_COUNT = "getMsgCount_";
    public static final String GET_PED_TIME = "getPedTime_";
    public static final String UPLOAD_PED_TIME = "uploadPedTime_";

    public static final String FOCUS_DEV = "focusDev_";

    public static final String BT_WALK_OPEN = "btWalkOpen_";
    public static final String BT_WALK_STATE = "btWalkState_";

    public static final String HAD_SHOW_PROMPT = "hadShowPrompt";
    public static final String CHECK_UPDATE = "checkUpdate";

    public static final String GOTO_GUIDE_WAY = "gotoguideway";
    public static final String ONCE_ALARM = "onceAlarm";

    public static final String CUR_VERSION = "curversion";
    public static final String NEW_VERSION_CODE = "newVersionCode";
    public static final String NEW_VERSION_APK = "newVersionApk";
    public static final String LOCAL_APK_PATH = "localApkPath";

    public static final String INTRODUCE_SCENE = "introduceScene";
    public static final String SETTING_REMIND = "settingRemind";
    public static final String SHOW_CHAT_REMARK = "showChatRemark";
    public static final String SHOW_UPDATE_TIPS = "showUpdateTips";
    public static final String ALL_MESSAGE_TAG = "allMessageTag_";

    public static final String FORCED_LOGOUT_CODE = "forcedLogoutCode";
    public static final String FORCED_LOGOUT_REASON = "forcedLogoutReason";

    public static final String PASSWORD = "comeOut";
    public static final String AUTH_TOKEN = "istanbul";
    public static final String AGREEMENT_TOS = "agreementTOS";
    public static final String AGREEMENT_POLICY = "agreementPrivacyPolicy";

    public static final String CHANGE_OFFLINE_TIME = "changeOfflineTime";
    public static final String ONEKEY_LOCA_TIME = "onekeyLocaTime";
    public static final String SERVER_CODE = "serverCode";

    public static final String FOTA_CHECK_TIME = "fotaCheckTime";
    public static final String FOTA_HAS_NEW_VERSION = "fotaHasNewVersion";
    public static final String FOTA_OLD_VERSION_NAME = "fotaOldVersionName";
    public static final String FOTA_NEW_VERSION_NAME = "fotaNewVersionName";
    public static final String FOTA_NEW_VERSION_URL = "fotaNewVersionUrl";
    public static final String FOTA_NEW_VERSION_MD5 = "fotaNewVersionMd5";
    public static final String FOTA_VERSION_CONTENT = "fotaVersionContent";

    public static final String FOTA_WATCH_UPDATING = "fotaWatchUpdating";
    public static final String FOTA_WATCH_UPDATE_TIME = "fotaWatchUpdateTime";
    public static final String FOTA_WATCH_UPDATE_RESULT = "fotaWatchUpdateResult";

    public static final String PUSH_TIMEOUT_COUNT = "pushTimeoutCount";

    public static final String USERINFO_SP_NAME = "SWUserInfo";

    /**
     * getSharedPreferences hands back the same instance for the same name, so the helpers call
     * this every time instead of holding a reference.
     */
    public static SharedPreferences getUserInfoSP(Context context) {
        return context.getSharedPreferences(SPUtil.USERINFO_SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives a new editor on each call, and its changes are written only when that editor is
     * committed, so separate getEditor results are separate writes.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getUserInfoSP(context).edit();
    }

    // userId
    public static void saveUserId(Context context, String userId) {
        setString(context, USER_ID, userId);
    }

    public static String getUserId(Context context) {
        return getString(context, USER_ID);
    }

    // username
    public static void saveUsername(Context context, String username) {
        setString(context, USERNAME, username);
    }

    public static String getUsername(Context context) {
        return getString(context, USERNAME);
    }

    /**
     * Makes the name the current username and moves it to the front of the remembered login list.
     */
    public static void saveUsernameAll(Context context, String name) {
        saveUsername(context, name);
        saveUsernameToList(context, true, name);
    }

    // userList
    public static boolean saveUsernameToList(Context context, Boolean top, String username) {
        // Returns false only for an empty name. Every copy of the name is removed first, so it
        // appears at most once, and with top false the name is simply dropped from the list. The
        // rest is joined with commas, the trailing comma is cut off, and an empty list deletes the
        // key. Example: with "bob,amy" stored, saving amy with top true gives [amy, bob] and
        // stores "amy,bob".
        if (StringUtil.isEmpty(username)) {
            return false;
        }
        ArrayList<String> users = getUsernameList(context);
        if (users.contains(username)) {
            // remove returns true while a copy is left, so this empty loop clears all duplicates.
            while (users.remove(username)) {

            }
        }

        if (top) {
            users.add(0, username);
        }

        StringBuilder sb = new StringBuilder();
        if (users != null) {
            for (int i = 0; i < users.size(); i++) {
                sb.append(users.get(i));
                sb.append(",");
            }
            String userName = sb.toString();
            if (userName.length() > 1) {
                setString(context, USER_LIST, userName.substring(0, userName.length() - 1));
            } else {
                removeKey(context, USER_LIST);
            }
        }
        return true;
    }

    public static ArrayList<String> getUsernameList(Context context) {
        // Splits the stored comma list and skips empty pieces. A missing key gives an empty list,
        // never null.
        ArrayList<String> users = new ArrayList<>();
        String userName = getString(context, USER_LIST);
        if (!StringUtil.isEmpty(userName)) {
            String[] sid = userName.split(",");
            if (sid != null) {
                for (int i = 0; i < sid.length; i++) {
                    if (!StringUtil.isEmpty(sid[i])) {
                        users.add(sid[i]);
                    }
                }
            }
        }
        return users;
    }

    // 告警再次提醒时间
    public static void saveOnceAlarmTime(Context context, String devSourceId, int count, long time) {
        // The key joins the prefix, the device id and the alarm index as text, so device "d7" with
        // index 2 gives "onceAlarmd72". The value is a long stored under the plain key.
        setLong(context, SPUtil.ONCE_ALARM + devSourceId + count, time);
    }

    public static void removeOnceAlarmTime(Context context, String devSourceId, int count) {
        // Removes through the editor with the plain key because setLong stored it unencrypted,
        // while removeKey would look under the encrypted key.
        getEditor(context).remove(SPUtil.ONCE_ALARM + devSourceId + count).commit();
    }

    public static long getOnceAlarmTime(Context context, String devSourceId, int count) {
        // Returns 0 when no time is stored for that index.
        return getLong(context, SPUtil.ONCE_ALARM + devSourceId + count, 0);
    }

    // Alarm count was deleted (size alarms are left): the later alarms' times move down by one.
    public static void deleteOnceAlarmTime(Context context, String devSourceId, int count, int size) {
        // Shifts each later slot down by one and then drops the last slot. Example: count 1 and
        // size 3 copy slot 2 into slot 1 and slot 3 into slot 2, then remove slot 3. A missing
        // slot is copied as 0.
        for (int i = count; i < size; i++) {
            saveOnceAlarmTime(context, devSourceId, i, getOnceAlarmTime(context, devSourceId, i + 1));
        }
        removeOnceAlarmTime(context, devSourceId, size);
    }

    public static void saveDbName(Context context, String dbName) {
        setString(context, SPUtil.DB_NAME, dbName);
    }

    public static String getDbName(Context context) {
        return getString(context, SPUtil.DB_NAME);
    }

    public static void removeDbName(Context context) {
        removeKey(context, SPUtil.DB_NAME);
    }

    public static void savePassword(Context context, String password) {
        setString(context, SPUtil.PASSWORD, password);
    }

    public static String getPassword(Context context) {
        return getString(context, SPUtil.PASSWORD);
    }

    public static void saveAuthToken(Context context, String token) {
        setString(context, SPUtil.AUTH_TOKEN, token);
    }

    public static String getAuthToken(Context context) {
        return getString(context, SPUtil.AUTH_TOKEN);
    }

    // 联系人、绑定设备tag
    public static void saveContactsTag(Context context, String userId, String tel, String tag) {
        setString(context, CONTACTS_TAG + userId + tel, tag);
    }

    public static String getContactsTag(Context context, String userId, String tel) {
        // Returns "0" when no tag has been saved for this user and number.
        return getStringWithDefault(context, CONTACTS_TAG + userId + tel, "0");
    }

    public static void saveBindDevTag(Context context, String userId, String tag) {
        setString(context, BIND_DEV_TAG + userId, tag);
    }

    public static String getBindDevTag(Context context, String userId) {
        return getStringWithDefault(context, BIND_DEV_TAG + userId, "0");
    }

    public static void saveLastGetMsgTime(Context context, String userId, long time) {
        setLong(context, SPUtil.LAST_GET_MSG_TIME + userId, time);
    }

    public static long getLastGetMsgTime(Context context, String userId) {
        // 0 means no time has been saved for this user.
        return getLong(context, SPUtil.LAST_GET_MSG_TIME + userId, 0L);
    }

    public static void saveLocInfoTime(Context context, String userId, long time) {
        setLong(context, SPUtil.GET_LOCINFO_TIME + userId, time);
    }

    public static long getLocInfoTime(Context context, String userId) {
        return getLong(context, SPUtil.GET_LOCINFO_TIME + userId, 0L);
    }

    public static void saveFocusDev(Context context, String userId, String devId) {
        setString(context, FOCUS_DEV + userId, devId);
    }

    public static String getFocusDev(Context context, String userId) {
        // Returns an empty string, not null, when no device has been saved.
        return getString(context, FOCUS_DEV + userId);
    }

    public static void saveAllMessageTag(Context context, String userId, String key) {
        setString(context, SPUtil.ALL_MESSAGE_TAG + userId, key);
    }

    public static void saveAllMessageMaxTag(Context context, String userId, String key) {
        String allMsgTag;
        // Lets the stored tag only move up: the new key replaces it only when it sorts after it by
        // String.compareTo, and any non-empty key passes an empty stored tag. The order is by
        // character, not by number, so with "9" stored, "10" is not saved.
        if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(key)) {
            return;
        }
        allMsgTag = getAllMessageTag(context, userId);
        if (key.compareTo(allMsgTag) > 0) {
            saveAllMessageTag(context, userId, key);
        }
    }

    public static String getAllMessageTag(Context context, String userId) {
        return getString(context, ALL_MESSAGE_TAG + userId);
    }

    public static boolean getShowPrompt(Context context) {
        return getBoolean(context, SPUtil.HAD_SHOW_PROMPT, false);
    }

    public static void saveShowPrompt(Context context, boolean showPrompt) {
        setBoolean(context, SPUtil.HAD_SHOW_PROMPT, showPrompt);
    }

    /**
     * Returns false only for an empty SSID. The stored list is oldest first. Copies of this SSID
     * are removed, the oldest entries and their passwords are dropped until at most SSID_COUNT_MAX
     * remain, and the SSID is appended. Example: with six stored and a new SSID, the oldest one
     * and its password are removed, leaving five old entries plus the new one.
     */
    public static boolean saveSsidAndPsw(Context context, String ssid, String psw) {
        if (StringUtil.isEmpty(ssid)) {
            return false;
        }
        String ssids = getString(context, SSID_LIST);
        // A missing list reads as "", which splits into one empty piece that the loop skips.
        String[] sid = ssids.split(",");
        ArrayList<String> ssidArray = new ArrayList<>();
        if (sid != null) {
            for (int i = 0; i < sid.length; i++) {
                if (!StringUtil.isEmpty(sid[i])) {
                    ssidArray.add(sid[i]);
                }
            }
        }

        if (ssidArray.contains(ssid)) {
            while (ssidArray.remove(ssid)) {
            }
        }
        int size = ssidArray.size();
        if (SSID_COUNT_MAX < size) {
            int addNum = size - SSID_COUNT_MAX;
            for (int i = 0; i < addNum; i++) {
                removeKey(context, SSID_PASSWORD + ssidArray.get(0));
                ssidArray.remove(0);
            }
        }

        ssidArray.add(ssid);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ssidArray.size(); i++) {
            sb.append(ssidArray.get(i));
            sb.append(",");
        }
        ssids = sb.toString();
        // Always true here, because the non-empty SSID is followed by a comma, so the password is
        // always saved.
        if (ssids.length() > 1) {
            // 保存 SSID_LIST
            setString(context, SPUtil.SSID_LIST, ssids.substring(0, ssids.length() - 1));
            // 保存ssid-password
            setString(context, SSID_PASSWORD + ssid, psw);
        }
        return true;
    }

    public static String getPswWithSsid(Context context, String ssid) {
        return getString(context, SSID_PASSWORD + ssid);
    }

    /**
     * Booleans, ints and longs use the key as given, unlike the string helpers.
     */
    public static boolean getBoolean(Context context, String key, boolean b) {
        return getUserInfoSP(context).getBoolean(key, b);
    }

    /**
     * Each setter commits straight away, so every call is a synchronous write of the file.
     */
    public static void setBoolean(Context context, String key, boolean b) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(key, b);
        editor.commit();
    }

    public static int getInt(Context context, String key, int n) {
        return getUserInfoSP(context).getInt(key, n);
    }

    /**
     * A missing key reads as an empty string.
     */
    public static String getString(Context context, String key) {
        return getStringWithDefault(context, key, "");
    }

    public static void setInt(Context context, String key, int i) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(key, i);
        editor.commit();
    }

    public static long getLong(Context context, String key, long n) {
        return getUserInfoSP(context).getLong(key, n);
    }

    public static void setLong(Context context, String key, long n) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putLong(key, n);
        editor.commit();
    }

    /**
     * Looks the value up under the encrypted key and decrypts it, unless it is empty or equal to
     * def, in which case it is returned as it is. If encryption or decryption throws, the trace is
     * printed and result keeps what it held: def, or the stored string not yet decrypted.
     */
    public static String getStringWithDefault(Context context, String key, String def) {
        SharedPreferences userInfo = getUserInfoSP(context);
        String result = def;
        try {
            result = userInfo.getString(EncryptUtils.encrypt(key), def);
            if (!StringUtil.isEmpty(result) && !result.equals(def)) {
                result = EncryptUtils.decrypt(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Encrypts both the value and the key before storing. If either step throws, nothing is
     * written and the caller gets no error.
     */
    public static void setString(Context context, String key, String string) {
        String saveValueEncode;
        String keyEncrypt;
        try {
            saveValueEncode = EncryptUtils.encrypt(string);
            keyEncrypt = EncryptUtils.encrypt(key);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(keyEncrypt, saveValueEncode);
        editor.commit();
    }

    // 删除某个key对应的设置
    public static void removeKey(Context context, String key) {
        // Uses the same key encryption as setString, so this removes entries written by setString.
        // If encryption fails, the file is left unchanged.
        SharedPreferences.Editor editor = getEditor(context);

        String encodeKey;
        try {
            encodeKey = EncryptUtils.encrypt(key);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        editor.remove(encodeKey);
        editor.commit();
    }

    public static boolean isOverOneDay(Context context, String timeKey) {
        return isOverDays(context, timeKey, 1);
    }

    /**
     * True when a later calendar year has begun, or when today's day of the year is at least the
     * saved day plus days within the same year. Example: saved day 100 with days 1 gives false on
     * day 100 and true on day 101. Any change of year gives true, however few days have passed. A
     * key that was never set reads as year 0, so the result is true.
     */
    public static boolean isOverDays(Context context, String timeKey, int days) {
        int lcyear = SPUtil.getInt(context, SPUtil.LAST_CHECK_YEAR + timeKey, 0);
        int lcday = SPUtil.getInt(context, SPUtil.LAST_CHECK_DAY + timeKey, 0);
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int day = cal.get(Calendar.DAY_OF_YEAR);
        if (year > lcyear || (year == lcyear && day >= lcday + days)) { // 跨年，或一年内超过days天
            return true;
        }
        return false;
    }

    public static boolean isOverTime(Context context, String key, long time) {
        // A key that was never set reads as 0, so the first check is true. Example: with time
        // 60000 after setActionTime at T, the result is true from T + 60000 ms on.
        long laTime = SPUtil.getLong(context, SPUtil.LAST_ACTION_TIME + key, 0);
        long curTime = System.currentTimeMillis();
        if (curTime >= laTime + time) {
            return true;
        }
        return false;
    }

    public static void setActionTime(Context context, String key) {
        long curTime = System.currentTimeMillis();
        SPUtil.setLong(context, SPUtil.LAST_ACTION_TIME + key, curTime);
    }

    /**
     * Stores today's year and day of the year under the two prefixes that isOverDays reads with
     * the same key.
     */
    public static void setActionDay(Context context, String key) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int day = cal.get(Calendar.DAY_OF_YEAR);

        SPUtil.setInt(context, SPUtil.LAST_CHECK_YEAR + key, year);
        SPUtil.setInt(context, SPUtil.LAST_CHECK_DAY + key, day);
    }

    /**
     * Clears a device's firmware update state after a successful update. Both flags are set to
     * false, and the update time, version names, URL, MD5 and content entries are removed through
     * removeKey.
     */
    public static void dealDeviceUpdateSuc(Context context, String devSourceId) {
        setBoolean(context, SPUtil.FOTA_HAS_NEW_VERSION + devSourceId, false);
        setBoolean(context, SPUtil.FOTA_WATCH_UPDATING + devSourceId, false);
        removeKey(context, SPUtil.FOTA_WATCH_UPDATE_TIME + devSourceId);

        removeKey(context, SPUtil.FOTA_OLD_VERSION_NAME + devSourceId);
        removeKey(context, SPUtil.FOTA_NEW_VERSION_NAME + devSourceId);
        removeKey(context, SPUtil.FOTA_NEW_VERSION_URL + devSourceId);
        removeKey(context, SPUtil.FOTA_NEW_VERSION_MD5 + devSourceId);
        removeKey(context, SPUtil.FOTA_VERSION_CONTENT + devSourceId);
    }
}
