/*
 * Collects fixed values that other classes refer to by name: integer codes, string keys and
 * literals, numeric limits, and three enums that each carry an int code. The only logic is a
 * static initializer that builds AP_FOLDER, plus the enums' constructors and accessors. Nearly
 * every field is a compile-time constant, which the Java compiler copies into each class that
 * reads it, so changing a value means recompiling its users. AP_FOLDER is the exception: it is
 * computed once at class initialization and read at run time. Nothing here is mutable, and no call
 * order is needed.
 */
package com.calvotor.util;

import java.io.File;

/**
 * Several names share one value. For example, GROUP and NOTIF_GROUP are both "group", MODE and
 * KEY_MODE are both "mode", USERNAME and KEY_USERNAME are both "username", and MESSAGE_TYPE and
 * DEVICE_TYPE are both "type". Code that receives only the value cannot tell which name produced
 * it, and editing one field leaves its twin unchanged.
 */
public class Constant {
	/**
	 * The integer codes from 20005 to 20019 form one block. 20012 is not assigned, and
	 * RECORD_VOICE_TIPS takes 20018 further down. A new code here must be checked against both
	 * places to stay unique.
	 */
	public static final int DECODE_IMAGE_SUC = 20019;
	public static final int CLEAR_DATA_LIST = 20017;
	public static final int PULLDOWN_FAIL_LIST = 20016;
	public static final int PULLDOWN_NOMORE_LIST = 20015;
	public static final int PULLDOWN_LOADMORE_LIST = 20014;
	public static final int INIT_LIST = 20013;
	public static final int REFRESH_MESSAGE_PLAY_END = 20011;
	public static final int REFRESH_MESSAGE_LIST = 20010;
	public static final int SEND_MSG_UPDATE_LIST = 20009;
	public static final int GETMORE_MESSAGE_NOMORE = 20008;
	public static final int GET_BEFORE_MESSAGE_LIST = 20007;
	public static final int GET_LATER_MESSAGE_LIST = 20006;
	public static final int INIT_MESSAGE_LIST = 20005;
	public static final String ERRNO = "errno";
	public static final String ERRMSG = "errmsg";
	/**
	 * The BC_ strings come in SUC/FAIL pairs for device info, the bound device list and contacts.
	 * Each value is a distinct camelCase string, so any comparison by String.equals needs the
	 * exact spelling and case.
	 */
	public static final String BC_GET_DEV_INFO_SUC = "bcGetDevInfoSuc";
	public static final String BC_GET_DEV_INFO_FAIL = "bcGetDevInfoFail";
	public static final String BC_GET_DEV_ONLINE_SUC = "bcGetDevOnlineSuc";
	public static final String BC_GET_BIND_DEVLIST_SUC = "bcGetBindDevListSuc";
	public static final String BC_GET_BIND_DEVLIST_FAIL = "bcGetBindDevListFail";
	public static final String BC_GET_DEV_BATTERY_SUC = "bcGetDevBatterySuc";
	public static final String BC_FOCUS_DEV_CHANGED = "bcFocusDevChanged";
	public static final String BC_CLEAN_CHATLIST="bcCleanChatList";
	public static final String BC_GET_DEV_CONTACTS_SUC = "bcGetDevContactsSuc";
	public static final String BC_GET_DEV_CONTACTS_FAIL = "bcGetDevContactsFail";
	public static final String BC_REFRESH_CONVERSATION = "bcRefreshConversation";
	public static final String BC_REFRESH_AVATAR = "bcRefreshAvatar";
	public static final String BC_ACTION_INPUT_IMEI_SUC="bcInputImeiSuc";
	public static final String BC_GETLATE_LOCALMSG = "bcGetLateLocalMsg";
	public static final String BC_NOTIFY_CONTACTS = "bcNotifyContacts";
	
	public static final String BC_INPUTMETHOD_HIDE = "bcInputMethodHide";
	public static final String BC_INPUTMETHOD_SHOW = "bcInputMethodShow";
	
	public static final int SINA_WEIBO = 5000;
	
	/**
	 * The scene codes are hex int literals and are not in numeric order; MAIN_SCENE 0x006E, for
	 * example, is 110. Across 0x0069 to 0x0083, together with PHOTO_GRAPH to LOCAL_PHONE_REQUEST
	 * at 0x65 to 0x68, every value is distinct. 0x0071, 0x007F and 0x0080 are not taken.
	 */
	public static final int MAIN_SCENE = 0x006E;
	public static final int BIND_DEV_SCENE = 0x006F;
	public static final int BIND_DEV_INPUT_IMEI_SCENE=0x0070;
	public static final int MODIFY_NICKNAME_SCENE = 0x0069;
	public static final int MODIFY_PHONE_SCENE = 0x006A;
	public static final int MODIFY_SEX_SCENE = 0x006B;
	public static final int MODIFY_BIRTHDAY_SCENE = 0x006C;
	public static final int MODIFY_GRADE_SCENE = 0x006D;
	public static final int MODIFY_RELATION_SCENE = 0x0075;
	public static final int MODIFY_FAMILYPHONE_SCENE = 0x0077;
	public static final int MODIFY_WATCHREMARK_SCENE = 0x007D;
	public static final int MODIFY_REMARK_SCENE = 0x0073;
	public static final int MODIFY_GROUPNAME_SCENE = 0x0072;
	public static final int CONTACTS_LIST_SCENE = 0x0074;
	public static final int CONTACTS_INFO_SCENE = 0x0076;
	public static final int CONTACTS_PHONE_INFO_SCENE = 0x007C;
	public static final int CHAT_SET_SCENE = 0x0078;
	public static final int DELETE_MSG = 0x007A;
	public static final int REFRESH_CHAT_LIST = 0x0079;
	public static final int CHANGE_DATE = 0x007B;
	public static final int PHOTO_GRAPH = 0x65;
	public static final int PHOTO_ZOOM = 0x66;
	public static final int PHOTO_RESOULT = 0x67;
	public static final int LOCAL_PHONE_REQUEST = 0x68;
	public static final int CHECKUPDATE_DAYS_GAP = 0;
	public static final int CHECK_DEVICEUPDATE_SCENE = 0x0081;
	public static final int CHOOSE_WIFI_SCENE = 0x0082;
	public static final int FENCE_SCHEDULE_SCENE = 0x0083;
	public static final int SEARCH_POI_SCENE = 0x007E;
	//after onekeyLoc,first GetLocInfo gapTime
	public static final int AFTER_ONEKEY_LOC_GAPTIME = 5000;
	public static final int GET_LOC_INFO_GAPTIME = 30000;
	public static final int GET_MSG_TIMEGAP = 120000;
	/**
	 * The four levels run consecutively from 0 to 3, so a level can index a four-entry array
	 * directly.
	 */
	public static final int WIFI_SIGNAL0 = 0;
	public static final int WIFI_SIGNAL1 = 1;
	public static final int WIFI_SIGNAL2 = 2;
	public static final int WIFI_SIGNAL3 = 3;
	/**
	 * Each pair puts latitude before longitude, and both pairs lie inside the valid ranges of -90
	 * to 90 and -180 to 180.
	 */
	public static final double BEIJING_LAT = 39.908606;
	public static final double BEIJING_LNG = 116.397514;
	public static final double DEFAULT_LAT = 48.8584;
	public static final double DEFAULT_LNG = 2.2945;
	
	public static final String CHANGE_SERVER_CMD = "//!server";
	
	public static final String COORDINATE_WGS = "wgs84";

	public static final String WEB_CACHE = "webCache";

	public static final String GROUP_CHAT = "G";
	public static final String GROUP = "group";
	public static final String DEVICE_ID = "deviceId";
	public static final String DATA = "data";
	public static final String REMARK = "remark";
	public static final String TEMP = "temp";
	public static final String COORDINATE = "coordinate";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String HISTORY_POSITION_TYPE = "hispos_type";
	public static final int HIS_POS_MAP = 0;
	public static final int HIS_POS_LIST = 1;
	public static final String GROUP_NAME = "groupName";
	public static final String ALARM_MODEL = "alarmModel";
	public static final int ALARM_COUNT_MAX = 5;
	public static final String FENCE_MODEL = "fenceModel";
	public static final String FENCE_SCHEDULE_MODEL = "fenceScheduleModel";
	public static final String CONTACTS_MODEL = "contactsModel";
	public static final String ALLMESSAGE_MODEL = "allMessageModel";
	/**
	 * LOCINFO_MODEL and LOC_INFO_MODEL differ only in the case of their first letter,
	 * "LocInfoModel" against "locInfoModel". String.equals is case-sensitive, so the two act as
	 * separate keys.
	 */
	public static final String LOCINFO_MODEL = "LocInfoModel";
	public static final String LOC_INFO_MODEL = "locInfoModel";
	public static final String SRCIMAGE_NAME = "srcname";
	
	public static final String LISTNAME_FENCE_LIST = "fenceList";
	public static final String LISTNAME_FENCE_SCHEDULE_LIST = "fenceScheduleList";
	public static final String LISTNAME_HISPOSITION_LIST = "hisPositionList";
	public static final String LISTNAME_MESSAGE_LIST = "messageList";
	public static final String LISTNAME_PHONECHARGE_LIST = "phoneChargeList";
	
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String VERIFY = "verify";
	public static final String ACTIVATION_CODE = "acode";
	/**
	 * AP_NAME and AP_FOLDERNAME both hold "SmartWatch", and the static initializer writes the same
	 * literal a third time. Changing the folder name therefore means editing all three.
	 */
	public static final String AP_NAME = "SmartWatch";

	/**
	 * These fields share names with MessageType constants, but not every value matches its name.
	 * POWER is "POWER", while FENCE is "GEO" and CALLRECORD is "RECORD". So
	 * MessageType.valueOf(POWER) returns MessageType.POWER, but MessageType.valueOf(FENCE) throws
	 * IllegalArgumentException.
	 */
	public static final String POWER = "POWER";
	public static final String FENCE = "GEO";
	public static final String SMS = "SMS";
	public static final String SOS = "SOS";
	public static final String SYSTEM = "SYSTEM";
	public static final String FRIEND = "FRIEND";
	public static final String BLUETOOTH = "BLUETOOTH";
	public static final String CAPTURE = "CAPTURE";
	public static final String CALLRECORD = "RECORD";
	public static final String SZFEED = "SZFEED";
	public static final String GXXMR = "gxxmr";
	public static final String XXMR = "xxmr";
	public static final String TDC_IMAGE = "tdc";
	public static final String MESSAGE_SYSTEM = "S";
	public static final String DEFAULT_BIRTHDAY = "20100101";

	public static final String AVATAR_FOLDER = ".avatar";
	public static final String LIST = "list";
	public static final String NAME = "name";
	public static final String MESSAGE_TYPE = "type";
	public static final String ATTR = "attr";
	public static final String IMPORTANT = "important";
	public static final String MUTE = "mute";
	public static final String FORBID_SHUTDOWN = "forbidShutdown";
	/**
	 * These are chars, so their numeric values are 49 and 48, not 1 and 0. A comparison such as
	 * '1' == FLAG_TRUE is false, so the char flags and the int flags below cannot be mixed.
	 */
	public static final char FLAG_CHOOSE = '1';
	public static final char FLAG_UNCHOOSE = '0';
	public static final String MESSAGE_ADAPTER_CHAR = "_";

	/**
	 * Together with FLAG_NOTHING at -1, this gives three states, which a boolean cannot hold.
	 */
	public static final int FLAG_TRUE = 1;
	public static final int FLAG_FALSE = 0;
	public static final int FLAG_NOTHING = -1;

	
	/**
	 * APPID holds "W3", the same value as DEVICE_TYPE_W3.
	 */
	public static final String APPID = "W3";
	
	public final static String SERIAL = "serial";
	public final static String DEFAULT_SERIAL = "0";
	public final static String MODE = "mode";
	
	public static final int AUTH_CODE_TIME = 120;
	public static final String SN = "YOUR_SN_KEY";
	public static final String ADMIN_ID = "adminId";
	public static final String ADMIN_PHONE = "adminPhone";
	public static final String TOKEN = "token";

	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	public static final String WEEK = "week";
	public static final String REPEAT = "repeat";
	public static final String SHOW_REMARK = "showRemark";
	public static final String LOG_FOLDER = "log";
	public static final String COME_FROM = "comeFrom";
	public static final String CACHE = "cache";
	public static final String DOWNLOAD_FOLDER = "download";
	public static final int DFT_CAMERA_SIZE = 3;
	public static final int MAP_CAMERA_SIZE = 16;
	public static final int MAP_MOVE_TIMEGAP = 1000;
	/**
	 * The modes run consecutively from 1 to 6 and none is 0, so a zero-initialized int field
	 * matches no mode.
	 */
	public static final int MODE_ADD = 1;
	public static final int MODE_EDIT = 2;
	public static final int MODE_DELETE = 3;
	public static final int MODE_AGREE = 4;
	public static final int MODE_REFUSE = 5;
	public static final int MODE_DEALED = 6;
	public static final String TIMEOUT = "timeout";

	public static final String SERVER_INTERNAL_ERROR = "error";

	/**
	 * With male at 0, a zero-initialized int field reads as SEX_MALE until it is set.
	 */
	public static final int SEX_MALE = 0;
	public static final int SEX_FEMALE = 1;

	public static final String KEY_APPID = "appid";

	public static final int SAVE_IMAGE_SUC = 0;
	public static final int SAVE_IMAGE_FAIL = 1;
	public static final int SAVE_IMAGE_RE = 2;

	public static final int OFFLINE = 0;
	public static final int ONLINE = 1;

	public static final String START = "start";
	public static final String END = "end";

	public static final String CONTENT = "m";
	public static final String NICKNAME = "nickname";
	public static final String MOBILE = "mobile";
	public static final String GRADE = "grade";
	public static final String SEX = "sex";
	public static final String RELATION = "rel";
	public static final String BIRTHDAY = "birthday";
	public static final String LANGUAGE = "language";
	public static final String FAMILY_PHONE = "familyPhone";
	public static final String PHONE = "sphone";
	public static final String CHAT_MSG_STATUS = "chatMsgStatus";

	public static final String TIME = "time";

	public static final int WORK_MODE_SAVING = 0;
	public static final int WORK_MODE_NORMAL = 1;

	public static final int ACTIVATION_CODE_LENGTH = 6;
	public static final int SMS_VERIFICATION_LENGTH = 6;
	public static final int CHAT_TEXT_MAX = 64;
	public static final int PHONE_LENGTH_MAX = 15;
	public static final int PHONE_LENGTH_MIN = 2;
	public static final int CONTACTS_COUNT_MAX = 50;
	public static final int IMPORT_CONTACTS_COUNT_MAX = 10;
	/**
	 * This equals CONTACTS_COUNT_MAX plus CONTACTS_EXPAND, 50 + 2 = 52, but it is written as a
	 * literal. Changing either of the other two fields leaves it at 52.
	 */
	public static final int CONTACTS_ITEM_MAX = 52;
	public static final int CONTACTS_EXPAND = 2;
	public static final int IMAGE_WIDHT_DEFAULT = 120;
	public static final int IMAGE_WIDHT_MAX = 180;
	public static final int RECORD_TIME_MIN = 1;
	public static final int RECORD_TIME_TIPS = 10;
	public static final int RECORD_TIME_MAX = 20;
	/**
	 * RECORD_VOICE_TIPS sits with the recording limits, but its value 20018 falls in the code
	 * block at the top, between CLEAR_DATA_LIST (20017) and DECODE_IMAGE_SUC (20019).
	 */
	public static final int RECORD_VOICE_TIPS = 20018;
	public static final int RECORD_AUDIO_FILE_MIN_SIZE = 30;
	/**
	 * The default radius equals FENCE_RADIUS_MIN. The span from 100 to 1000 divides evenly by
	 * FENCE_RADIUS_GAP: (1000 - 100) / 20 = 45 steps, or 46 radii counting both ends.
	 */
	public static final int FENCE_DEFAULT_RADIUS = 100;
	public static final int FENCE_RADIUS_MIN = 100;
	public static final int FENCE_RADIUS_MAX = 1000;
	public static final int FENCE_RADIUS_GAP = 20;
	public static final int FENCE_COUNT_MAX = 10;
	/**
	 * FENCENAME_MAX here and FENCE_NAME_MAX further down are separate fields that both hold 200.
	 */
	public static final int FENCENAME_MAX = 200;
	public static final int SENDCMD_GETCHARGE_TIME_GAP = 300;
	public static final int UPLOAD_PEDOMETER_SIMULATE_TIME = 3500;
	public static final int UPLOAD_PEDOMETER_GAPTIME = 300;
	public static final int GET_PEDOMETER_GAPTIME = 5;
	public static final int ONEKEY_LISTEN_TIMEOUT = 30;
	/**
	 * The connection states run in order from -2 to 1. Only LOGOUT_FORCED and DISCONNECTED are
	 * negative, CONNECTED is 0 and CONNECTING is 1.
	 */
	public static final int LOGOUT_FORCED = -2;
	public static final int DISCONNECTED = -1;
	public static final int CONNECTED = 0;
	public static final int CONNECTING = 1;
	public static final String TARGET_ID = "targetId";

	public final static String POSITION = "position";
	public final static String VOICE_PATH = "voicePath";
	public final static String IMAGE_PATH = "imagePath";
	public final static String IMAGE_SMALL_PATH = "imageSmallPath";
	public final static String VOICE_URL = "voiceUrl";
	public final static String VOICE_LENGTH = "length";
	public final static String IMAGE_X = "imageX";
	public final static String IMAGE_Y = "imageY";
	public final static String ITEM_COUNT = "itemCount";
	public final static String FILE_NAME = "filename";
	public final static String IMAGE_URL = "src";
	public final static String IMAGE_SMALL_URL = "imageSmallUrl";
	public final static String IMAGE_WIDTH = "w";
	public final static String IMAGE_HEIGHT = "h";
	public final static String ISREAD = "isRead";
	public final static String SNAME = "sname";
	public final static String TNAME = "tname";
	public final static String TPHONE = "tphone";
	public final static String TSPHONE = "tsphone";
	public final static String SCENE_ID = "sceneId";
	public final static String NOTIFY_UI = "notifyUi";
	public final static String START_SERVICE = "startService";
	public final static String UPDATE_TO_SERVER = "updateToServer";

	public final static String MSG_ADAPTER_ID = "msgAdapterId";
	public final static int VOICE_MSG_DEFAULT_ID = -1;
	public static final String AP_SHAREDPREFERENCES_KEY = "user_files";
	public static final String ALLMESSAGE_NAME = "AllMessageName";
	public static final String INPUTMETHOD_HEIGHT = "inputMethodHeight";

	/**
	 * Single chat is 1 and group chat is 0, so a zero-initialized int field reads as
	 * CHAT_TYPE_GROUP.
	 */
	public static final int CHAT_TYPE_SINGLE = 1;
	public static final int CHAT_TYPE_GROUP = 0;

	public static final String ALLMESSAGE_TYPE = "AllMessageType";
	public static final String AP_FOLDERNAME = "SmartWatch";
	/**
	 * This is a blank final with no initializer here; the static block below assigns it once.
	 * Because it is not a compile-time constant, other classes read it at run time instead of
	 * copying it in.
	 */
	public static final String AP_FOLDER;
	public final static String AVATAR_SMALL = "@!s";
	public final static String AVATAR_MIDDLE = "@!m";
	/**
	 * HEAD_POSTFIX and IMAGE_POSTFIX both hold ".jpg", but they are separate fields.
	 */
	public final static String HEAD_POSTFIX = ".jpg";
	public final static String IMAGE_POSTFIX = ".jpg";
	public final static String VOICE_POSTFIX = ".amr";
	public final static String VOICE_FOLDER = "voice";
	public final static String CHAT_IMAGE_FOLDER = "chatImage";

	public final static int CIRCLE_INMAP_STROKE_WIDTH = 1;
	/**
	 * A hex int literal may use all 32 bits. This value and both LINE_INMAP colors have the top
	 * bit set, so their int values are negative. CIRCLE_INMAP_FILL, 0x21C0FC80, is positive.
	 */
	public final static int CIRCLE_INMAP_STROKE = 0xAA00FF50;
	public final static int CIRCLE_INMAP_FILL = 0x21C0FC80;
	public final static int CIRCLE_INMAP_RADIUS = 500;
	public final static int LINE_INMAP_WIDTH = 8;
	public final static int LINE_INMAP_COLOR_RED = 0xAAFF0000;
	public final static int LINE_INMAP_COLOR_BLUE = 0xAA14418A;

	public final static String DEVICE_TYPE = "type";
	public final static String DEVICE_TYPE_W3 = "W3";
	public final static String DEVICE_TYPE_W5 = "W5";
	
	public final static String UUID = "uuid";
	public final static String S_UUID = "suuid";
	public final static String T_UUID = "tuuid";
	public final static String KEY_DEVICE_NAME = "device_name";
	public final static String NOTIF_APP="notifApp";
	public final static String NOTIF_GENERAL="notifGeneral";
	public final static String NOTIF_CONTENT="body";
	public final static String NOTIF_TITLE="title";
	public static final String NOTIF_GROUP = "group";
	public final static String NOTIF_OTHER="notifOther";
	
	public final static String CHAT_TYPE="chatType";
	public final static String WIFI_SSID = "ssid";
	public final static String WIFI_RSSI = "rssi";
	
	public final static String KEY_INFO = "info";
	
	public final static String KEY_Q="q";
	public final static String KEY_TIME="t";
	public final static String KEY_DEVICE_ID = "device_id";
	public final static String KEY_AUTH="auth";
	public final static String KEY_CURRENT="current";
	public final static String KEY_FACTORY="factory";
	public final static String KEY_LISTEN="listen";
	public final static String KEY_CAPTURE="capture";
	public final static String KEY_REBOOT="reboot";
	
	public final static String KEY_BT_CHECK="btcheck";
	public final static String KEY_BT_CLOSE="btclose";
	public final static String KEY_BT_OPEN="btopen";
	public final static String KEY_BT_MAC="mac";
	
	public final static String KEY_PRAISE="praiseped";
	public static final String KEY_PEDOMETER="pedometer";
	/**
	 * This holds the same "pedometer" as KEY_PEDOMETER, so anything keyed by one is keyed by the
	 * other.
	 */
	public static final String KEY_UPLOAD_PEDOMETER="pedometer";
	public final static String KEY_RESULT="n";
	
	public final static String KEY_AVATAR="avatar";

	
	public final static String KEY_SET_WIFI="setwifi";
	public final static String KEY_SCAN_WIFI="scanwifi";
	
	public final static String KEY_MODE="mode";
	public final static String KEY_LOCATION="loc";
	public final static String KEY_ALLOW_MAP="allowMap";
	public final static String KEY_HEARTRATE="heartrate";
	public final static String KEY_SN="sn";
	public final static String KEY_BATTERY="battery";
	public final static String KEY_ONLINE="online";
	public final static String KEY_VERSION="v";
	public final static String KEY_K="k";
	public final static String KEY_R="r";
	public final static String KEY_ALARM="clock";
	
	public final static String KEY_FORBID_CLASS="class";
	public final static String KEY_FORBID_SHUTDOWN="power";
	public final static String KEY_FENCE="geo";
	public final static String KEY_FENCE_SCHEDULE="geo_sche";
	public final static String KEY_FOTA_UPDATE="update";
	public final static String KEY_VERIFY = "verify";
	
	public static final int BASE_YEAR = 1900;
	public static final int BASE_MONTH = 1;
	public static final int BASE_DAY = 1;
	public static final int START_YEAR = 1900;
	public static final int END_YEAR = 2050;
	/**
	 * Java reads 00 as an octal literal equal to 0. In that form a literal such as 08 would not
	 * compile, and 010 would mean 8.
	 */
	public static final int BASE_HOUR = 00;
	public static final int BASE_MINUTE = 00;
	
	public final static String KEY_DATA="data";
	
	public static final String CMCC_NUMBER="10086";
	public static final String TELCOMM_NUMBER="10001";
	public static final String UNICOMM_NUMBER="10010";
	
	/**
	 * UNICOMM_CHECK_CHARGE holds "102" like TELCOMM_CHECK_CHARGE, and all three CHECK_FLOW values
	 * are "CXLL". These values alone do not show which carrier they belong to.
	 */
	public static final String CMCC_CHECK_CHARGE="101";
	public static final String TELCOMM_CHECK_CHARGE="102";
	public static final String UNICOMM_CHECK_CHARGE="102";
	public static final String CMCC_CHECK_FLOW="CXLL";
	public static final String TELCOMM_CHECK_FLOW="CXLL";
	public static final String UNICOMM_CHECK_FLOW="CXLL";
	public static final String IS_COM_MSG="isComMsg";
	public static final String PHONE_CHARGE_TYPE="phoneChargeType";
	public static final int PHONE_CHARGE=0;
	public static final int PHONE_FLOW=1;
	public static final String LIST1="list1";
	public static final String PHONE_CMCC="cmcc";
	public static final String PHONE_TELCOMM="telcomm";
	public static final String PHONE_UNICOMM="unicomm";
	public static final int NONE=100;
	public static final int LOCATION_RANGE=1000;
	public static final String LOCATION_TYPE="locationType";
	/**
	 * As a regex, an unescaped "|" matches the empty string, so "a|b".split(LOCATION_SPLIT)
	 * returns ["a", "|", "b"]. With LOCATION_SPLIT_DEAL it returns ["a", "b"].
	 */
	public static final String LOCATION_SPLIT="|";
	// regex form of LOCATION_SPLIT, for String.split
	public static final String LOCATION_SPLIT_DEAL="\\|";
	
	/**
	 * The tip codes are -1, 1, 2 and 3, with 0 unused, so a zero-initialized int field matches
	 * none of them.
	 */
	public static final int FORCE_TIPS_NULL = -1;
	public static final int FORCE_TIPS_BIND_DEV = 1;
	public static final int FORCE_TIPS_WAIT_BIND_VERIFY = 2;
	public static final int FORCE_TIPS_MANAGER_REFUSED_BAND = 3;
	
	public static final String KEY_AUDIO="audio";
	public static final String MSG_TYPE_TEXT="text";
	public static final String MSG_TYPE_AUDIO="audio";
	public static final String MSG_TYPE_IMAGE="image";
	public static final String MSG_TYPE_VIDEO="video";
	public static final String MSG_TYPE_LINK="link";
	
	public final static String BC_ACTION_LOGINING = "logining";
	public final static String BC_ACTION_LOGINSUC = "loginsuc";
	public final static String BC_ACTION_LOGINFAIL = "loginfail";
	public final static String BC_ACTION_LOGIN_REPEAT = "loginrepeat";
	
	public final static String ENABLED = "enabled";
	
	public final static String APPICON_IMAGE="appIcon";
	public final static String BINDABLE = "bindable";
	public static final String IS_MODIFY_REMARK = "isModifyRemark";
	public final static String TIME_DIVIDER = "-";
	public final static String COLON = ":";
	
	public static final String IS_MODIFY_DEVINFO = "isModifyDevInfo";
	public static final String IS_AVATAR_UPDATE = "isAvatarUpdate";
	public static final String ALLOW_MAP = "allowMap";
	
	public final static String BIND_STATUS="status";
	public final static String BIND_STATUS_ACCEPTED="accepted";
	public final static String BIND_STATUS_REFUSED="refused";
	public final static String BIND_STATUS_OUTMODED="outmoded";
	
	public final static int MESSAGE_COUNT_MAX=20;
	public final static int NICKNAME_MIN=1;
	public final static int NICKNAME_MAX=35;
	public final static int REMARK_MIN=1;
	public final static int REMARK_MAX=20;
	
	public final static int PHONE_USERNAME_MIN=9;
	public final static int RELATION_MAX_LENGTH=15;

	public final static int PASSWORD_LENGTH_MIN=8;
	public final static int GROUPNAME_MIN=1;
	public final static int GROUPNAME_MAX=40;
	public final static int FENCE_NAME_MAX=200;
	public final static int FENCE_TYPE_AREA=0;
	public final static int FENCE_TYPE_LINE=1;
	public final static int IMEI_LENGTH = 15;
	
	public static final String KEY_USERNAME = "username";
	public static final String KEY_SERIAL = "o";
	
	public static final String KEY_SID = "sid";
	public static final String KEY_IMEI = "imei";
	public static final String KEY_FIREBASETOKEN = "fcauth";
	public static final String KEY_ID = "id";
	public static final String KEY_TID = "tid";
	public static final String KEY_IMAGE = "image";
	public static final String PACKAGE ="com.calvotor.childwatchw.";
	/**
	 * PACKAGE already ends with a dot, so this yields "com.calvotor.childwatchw.finishActivity". Both
	 * broadcast names are compile-time constants inlined where they are used, so changing one
	 * needs those classes recompiled.
	 */
	public static final String BROADCAST_FINISH_ACTIVITY = PACKAGE+"finishActivity";
	public static final String BROADCAST_SERVICE_DESTROY = PACKAGE+"serviceDestroy";
	public static final String SEND_MSG_ID = "sendmsgId";
	/**
	 * The send states are 0, 1 and 2, so a zero-initialized status field starts as SEND_MSG_ING.
	 */
	public static final int SEND_MSG_ING = 0;
	public static final int SEND_MSG_SUC = 1;
	public static final int SEND_MSG_FAIL = 2;
	
	
	public static final String BC_CODE = "broadcastCode";
	public static final String BC_DATA = "broadcastResult";
	public static final String KEY_USER_INFO = "uinfo";
	
	//action
	public static final String ACTION = "action";
	public static final String ACTION_DELETE = "del";
	public static final String ACTION_SET = "set";
	public static final String ACTION_ADD = "add";
	public static final String ACTION_GET = "get";
	public static final String ACTION_GET_ALL_INFO = "loginSucGetAllInfo";
	public static final String ACTION_MODIFY_CONTACTS = "modifyContacts";
	public static final String ACTION_SET_DEVICE_INFO = "setDeviceInfo";
	public static final String ACTION_MSG = "msg";
	public static final String ACTION_NOTIFY = "notify";
	public static final String ACTION_TRANSFER="transfer";
	public static final String ACTION_SMS="sms";
	public static final String ACTION_H="h";
	public static final String ACTION_CONNECT = "connect";
	public static final String ACTION_DISCONNECT = "disconnect";
	public static final String ACTION_RESET = "reset";
	public static final String ACTION_ACCEPT = "accept";
	public static final String ACTION_REFUSE = "refuse";
	public static final String ACTION_BIND = "bind";
	public static final String ACTION_UNBIND = "unbind";
	public static final String ACTION_LOGIN_TEST = "login_test";
	
	public static final String ACTION_LOGIN = "login";
	public static final String ACTION_LOGOUT = "logout";
	public static final String ACTION_UPDATE = "update";
	public static final String ACTION_CONTACT = "contact";
	public static final String ACTION_CMD = "cmd";
	public static final String ACTION_HISTROY = "histroy";
	public static final String ACTION_MGET="mget";
	public static final String ACTION_MDEL="mdel";
	public static final String ACTION_MSEND="msend";
	
	/**
	 * ACCOUNT_SIGN_GROUP "GD" ends with ACCOUNT_SIGN_DEV "D" and starts with GROUP_CHAT "G". So
	 * "GD".endsWith(ACCOUNT_SIGN_DEV) and "GD".startsWith(GROUP_CHAT) are both true, while
	 * startsWith(ACCOUNT_SIGN_DEV) still tells the group sign apart from the device sign.
	 */
	public static final String ACCOUNT_SIGN_GROUP = "GD";
	public static final String ACCOUNT_SIGN_DEV = "D";
	public static final String ACCOUNT_SIGN_USER = "U";
	
	public static final int DEFAULT_CROP_WIDTH = 256;

	static {
		// Runs once when Constant is initialized. File.separator is "/" on Unix-like systems,
		// giving "/SmartWatch/", and a backslash on Windows.
		String separator = File.separator;
		AP_FOLDER = separator + "SmartWatch" + separator;
	}

	/**
	 * Each code equals its constant's ordinal, 0 to 2, but is stored explicitly. Reordering the
	 * constants changes ordinal() but not getCode().
	 */
	public enum ContactsType {
		DEVICE(0),
		USER(1),
		MOBILE(2);

		/**
		 * Only the constructor assigns this, so each constant's code stays fixed for the whole
		 * run.
		 */
		private int index;

		ContactsType(int index) {
			this.index = index;
		}

		public int getCode() {
			return index;
		}

		@Override
		public String toString() {
			return "" + index;
		}
	}

	/**
	 * Codes run from 0 to 11 in declaration order, matching ordinal(). Inside this enum, SYSTEM,
	 * POWER, FENCE, SMS, SOS, GROUP_CHAT and the other shared names refer to these constants and
	 * hide the same-named String fields of Constant. Those fields must be written with the
	 * Constant prefix here.
	 */
	public enum MessageType {
		SYSTEM(0),
		POWER(1),
		FRIEND(2),
		BLUETOOTH(3),
		FENCE(4),
		USER_CHAT(5),
		DEVICE_CHAT(6),
		GROUP_CHAT(7),
		CAPTURE(8),
		SMS(9),
		SOS(10),
		CALLRECORD(11);

		private int index;

		MessageType(int index) {
			this.index = index;
		}

		public int getCode() {
			return index;
		}

		@Override
		public String toString() {
			// For example, SOS gives "10" and CALLRECORD gives "11". As in ContactsType, name()
			// still returns the identifier.
			return "" + index;
		}
	}

	/**
	 * These codes differ from the MODE_ values above: ADD is 0 here but MODE_ADD is 1, REFUSE is 1
	 * against MODE_REFUSE at 5, and ACCEPT is 2 against MODE_AGREE at 4. Only DELETE and
	 * MODE_DELETE share 3.
	 */
	public enum AddFriendType {
		ADD(0),
		REFUSE(1),
		ACCEPT(2),
		DELETE(3);

		private int index;

		AddFriendType(int index) {
			this.index = index;
		}

		public int getCode() {
			return index;
		}

		@Override
		public String toString() {
			// For example, ACCEPT gives "2" and DELETE gives "3".
			return "" + index;
		}
	}
}
