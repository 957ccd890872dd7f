/*
 * Holds app-wide session state: the signed-in user, the focused device, that device's contact list
 * with a contact-id-to-remark cache, and the bound-device list. Each is loaded on its first get
 * from the database, preferences or files, and reset by the clear and refresh methods. onCreate
 * only stores the static instance that the static helpers dereference. startApp, in the main
 * process only, creates the broadcast manager, starts and binds PushService and opens the
 * database. Screens learn of changes through local broadcasts, and two dialogs drawn over the
 * current activity handle forced prompts (scan to bind or switch user) and forced logout.
 */
package com.calvotor.watch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.OneBtnDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.BindDeviceModel;
import com.calvotor.model.ContactsModel;
import com.calvotor.model.DeviceModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.model.UserModel;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.util.AppManager;
import com.calvotor.util.FileUtil;
import com.calvotor.util.MyDbUtils;
import com.calvotor.util.MyToast;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.xutils.x;

/**
 * Crash reports are posted to this form URI once ACRA.init runs in attachBaseContext.
 */
@ReportsCrashes(formUri = "https://reports.example/report/acra")

public class SWApplication extends MultiDexApplication {
	/**
	 * Assigned in onCreate; before that, getMyDbUtils, getXImageLoader and initMyDbUtils would
	 * dereference null.
	 */
	private static SWApplication instance = null;
	private static final String TAG = SWApplication.class.getSimpleName();
	public static final boolean IS_NONE = true;
	public static final boolean IS_ENSURE = true;
	public static final boolean SHOW_TEST_WORD = false;

	public static final boolean CAN_USE_TEST_SERVER = false;
	/** 是否允許在控制台輸出log */
	public static final boolean CAN_LOG = true;

	/** 判斷當前聯絡人是否已滿 */
	public static final boolean JUDGE_CONTACTS_FULL = true;
	/** 判斷重要聯絡人是否已滿 */
	public static final boolean JUDGE_IMPORTANT_FULL = true;
	/** 判断号码是否已经存在 */
	public static final boolean JUDGE_PHONE_EXIST = true;
	/** 判断备注是否已经存在 */
	public static final boolean JUDGE_REMARK_EXIST = false;

	/** 服务器编号 */
	public static int serverCode = -1;

	/**
	 * Null means getUserModel reloads it from the file keyed by the user id stored in preferences.
	 */
	private UserModel mUserModel;
	/**
	 * Null means getDeviceModel reloads the device whose id is stored as the user's focus device.
	 */
	private DeviceModel mDeviceModel;

	/**
	 * Assigned only in startApp; until then a send in sendBroadcastMsg throws and is caught there.
	 */
	public LocalBroadcastManager lbm;
	/**
	 * An empty list means "not loaded" to getContactsList. The code below treats positions 0 and 1
	 * as the device header entries (monitor, then phone) that addContactsHeader inserts.
	 */
	private List<ContactsModel> contactsList = new ArrayList<ContactsModel>();// 聯絡人列表
	private List<BindDeviceModel> bindDeviceModels = new ArrayList<BindDeviceModel>();
	/**
	 * Maps contactsId to remark name; filled whenever contacts are loaded, added or updated, and
	 * emptied together with the list.
	 */
	private HashMap<String, String> remarkHMap = new HashMap<String, String>();
	private MyDbUtils myDbUtils;
	private XImageLoader xImageLoader;
	private PushService pushService;
	private MyFirebaseInstanceService firebaseInstanceService;

	public int connectStatus = -1;
	public boolean isManager = false;// 是否為管理員
	public boolean isOnLine = false;// 是否在線
	public boolean isNormalLogin;// 正常登入
	public boolean isForeGroundGetInfo;
	public boolean isLoginUIAction;

	public int counter = 0;

	/**
	 * Cached remark of the focused device; an empty value makes getDevRemarkName read it again.
	 */
	private String remarkName;

	private OneBtnDialog forceLogoutDialog;// 强制登出对话框
	private TwoBtnDialog forceTipsDialog;// 强制提示对话框——去绑定对话框--
	private boolean isLogoutDialogShowing = false;
	/**
	 * Types 1, 2 and 3 give the tips dialog its bind-device and switch-user buttons and enable
	 * their actions; -1 means no prompt is pending.
	 */
	private int forceTipsType = -1;// 强制提示类型：-1，没有
	private String forceTips = "";

	public SWApplication() {
		super();
	}

	/**
	 * getContactsList runs first so the cached list is loaded before the append. The remark is
	 * cached, and the whole list is then re-sorted by ModelUtil with the device's admin id, so the
	 * new entry lands wherever the sort places it.
	 */
	public void addContactsToList(ContactsModel m) {
		List<ContactsModel> list = getContactsList();
		if (list != null || list.size() > 0) {
			setRemarkWithContactsId(m.getContactsId(), m.gettRemarkName());
			this.contactsList.add(m);
			this.contactsList = ModelUtil.sortContactsList(this.contactsList, true, getDeviceModel().adminId);
		}
	}

	/**
	 * MultiDex.install must run here, before onCreate, so classes in secondary dex files can load.
	 * ACRA.init also sits here so that crashes from onCreate onward are reported.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
		ACRA.init(this);
	}

	/**
	 * Scans the list for the signed-in user's own entry and takes its sRemarkName as the device's
	 * remark. It then inserts two entries at positions 0 and 1: a monitor entry built from the
	 * device id, and a phone entry carrying the remark, phone number and device type. For example,
	 * a 3-item list comes back with 5 items.
	 */
	private List<ContactsModel> addContactsHeader(List<ContactsModel> allDbList) {
		String remark = "";
		int size = allDbList.size();
		String userId = getUserModel().userId;
		// Any exception in the lookup, such as a null user id, is swallowed and leaves the remark
		// empty.
		try {
			for (int i = 0; i < size; i++) {
				if (userId.equals(allDbList.get(i).getContactsId())) {
					remark = allDbList.get(i).getsRemarkName();
				}
			}
		} catch (Exception e) {
		}

		DeviceModel deviceModel = getDeviceModel();
		String phone = deviceModel.phone;
		String dType = deviceModel.deviceType;
		String deviceId = deviceModel.deviceId;
		Log.i(TAG, "------addContactsHeader----sPhone = " + phone);
		// A found remark is also cached, so later getDevRemarkName(false) calls skip the database.
		// Without one, the phone entry gets the name re-read by getDevRemarkName(true).
		if (!StringUtil.isEmpty(remark)) {
			setDevRemarkName(remark);
			ContactsModel childMonitor = new ContactsModel(deviceId);
			ContactsModel childPhone = new ContactsModel(deviceId, remark, phone, dType);
			allDbList.add(0, childMonitor);
			allDbList.add(1, childPhone);
		} else {
			ContactsModel childMonitor = new ContactsModel(deviceId);
			ContactsModel childPhone = new ContactsModel(deviceId, getDevRemarkName(true), phone, dType);
			allDbList.add(0, childMonitor);
			allDbList.add(1, childPhone);
		}
		return allDbList;
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running. pushService is filled only when
	 * pushServiceConnection receives the binder.
	 */
	private void bindPushService() {
		final Intent intent = new Intent(this, PushService.class);
		bindService(intent, pushServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
	}

	private void bindServices() {
		bindPushService();
	}

	/**
	 * Removes the password, auth token and database name from preferences and drops the cached
	 * user and device. The stored user id is kept, so getUserModel can still reload the user from
	 * file.
	 */
	public void clearAccountSp(Context context) {
		SPUtil.removeKey(context, SPUtil.PASSWORD);
		SPUtil.removeKey(context, SPUtil.AUTH_TOKEN);
		SPUtil.removeKey(context, SPUtil.DB_NAME);
		setUserModel(null);
		setDeviceModel(null);
	}

	/**
	 * getBindDevModels may reload the list from storage before it is emptied. The four broadcasts
	 * tell listening screens to redraw with the cleared state. Any exception stops the sequence
	 * silently, and the broadcasts after it are not sent.
	 */
	public void clearAllScene() {
		try {
			clearContacts();
			getBindDevModels().clear();
			setDeviceModel(null);
			setDevRemarkName("");
			sendBroadcastMsg("bcGetDevInfoSuc");
			sendBroadcastMsg("bcGetDevContactsSuc");
			sendBroadcastMsg("bcRefreshAvatar");
			sendBroadcastMsg("bcRefreshConversation");
		} catch (Exception e) {
		}
	}

	public void clearContacts() {
		if (contactsList != null) {
			contactsList.clear();
		}
		clearRemarkMap();
	}

	/**
	 * The focus is set to "" before clearAllScene, so the next getDeviceModel reloads using an
	 * empty focus id. The preference key joins "contactsTag_", the user id and the device id with
	 * no separator.
	 */
	public void clearDeviceAllData(String userId, String deviceId) {
		getMyDbUtils().clearDeviceData(deviceId);
		ModelUtil.removeBindDevModel(this, userId, deviceId, getBindDevModels());
		SPUtil.saveFocusDev(this, userId, "");
		SPUtil.removeKey(this, "contactsTag_" + userId + deviceId);
		clearAllScene();
	}

	public void clearRemarkMap() {
		remarkHMap.clear();
	}

	/**
	 * Matches this process's pid against the running processes and returns "" when none matches.
	 */
	private String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				return appProcess.processName;
			}
		}
		return "";
	}

	/**
	 * All three prompt fields are reset even when no dialog is showing, so getForceTipsType
	 * returns -1 afterwards.
	 */
	public void dismissForceTipsDialog() {
		if (forceTipsDialog != null && forceTipsDialog.isShowing()) {
			try {
				forceTipsDialog.dismiss();
			} catch (Exception e) {
				Log.i(TAG, "----------catch ForceTipsDialog dismiss exception");
				e.printStackTrace();
			}
		}
		forceTipsDialog = null;
		forceTips = "";
		forceTipsType = -1;
	}

	/** 获取设备列表 */
	public List<BindDeviceModel> getBindDevModels() {
		if (bindDeviceModels == null || bindDeviceModels.size() == 0) {
			bindDeviceModels = ModelUtil.getBindDevModels(this, SPUtil.getUserId(this));
		}
		return bindDeviceModels;
	}

	/**
	 * 联系人只返回当前设备的联系人
	 */
	public List<ContactsModel> getContactsList() {
		if (contactsList == null || contactsList.size() == 0) {
			Log.i(TAG, "=================kkkkkkkkk--size = " + contactsList.size());
			String focusDev = SPUtil.getFocusDev(this, SPUtil.getUserId(this));
			contactsList = myDbUtils.getDeviceContacts(focusDev, isManager, getUserModel().userId);

			if (!StringUtil.isEmpty(focusDev)) {
				int size = contactsList.size();
				for (int i = 0; i < size; i++) {
					ContactsModel cModel = contactsList.get(i);
					setRemarkWithContactsId(cModel.getContactsId(), cModel.gettRemarkName());
				}
				contactsList = addContactsHeader(contactsList);
			}
			contactsList = ModelUtil.sortContactsList(contactsList, true, getDeviceModel().adminId);

			if (contactsList != null && contactsList.size() > 0) {
				sendBroadcastMsg("bcGetDevContactsSuc");
			}
		}

		return contactsList;
	}

	/**
	 * Reads again when asked or when the cache is empty. The value comes from the device's own
	 * contact row for this user: its sRemarkName, else the device nickname, and the nickname too
	 * when there is no row. For example, an empty sRemarkName with nickname "Watch" yields
	 * "Watch". Any exception caches "".
	 */
	public String getDevRemarkName(boolean reRead) {
		try {
			if (reRead || StringUtil.isEmpty(remarkName)) {
				ContactsModel contactsModel = getMyDbUtils().getDeviceOneContacts(getDeviceModel().deviceId, getUserModel().userId);
				Log.i(TAG, "------------getDevRemarkName------contactsModel = " + contactsModel);

				if (contactsModel != null) {
					remarkName = contactsModel.getsRemarkName();
					if (StringUtil.isEmpty(remarkName)) {
						remarkName = getDeviceModel().nickname;
					}
					Log.i(TAG, "------------getDevRemarkName------remarkName = " + remarkName);
				} else {
					remarkName = getDeviceModel().nickname;
				}
			}
		} catch (Exception e) {
			remarkName = "";
		}

		return remarkName;
	}

	/**
	 * The first call goes through refreshDeviceModel, which also updates isOnLine.
	 */
	public DeviceModel getDeviceModel() {
		if (mDeviceModel == null) {
			mDeviceModel = refreshDeviceModel();
		}
		return mDeviceModel;
	}

	public MyFirebaseInstanceService getFirebaseInstanceService() {
		return firebaseInstanceService;
	}

	public String getForceTips() {
		return forceTips;
	}

	public int getForceTipsType() {
		return forceTipsType;
	}

	/**
	 * @return 数据库Manager，未打开时重新初始化
	 */
	public static MyDbUtils getMyDbUtils() {
		if (instance.myDbUtils == null || instance.myDbUtils.getDbManager() == null) {
			initMyDbUtils();
		}
		return instance.myDbUtils;
	}

	public PushService getPushService() {
		return pushService;
	}

	/** 通过联系人Id获取联系人备注名 */
	public String getRemarkWithContactsId(String contactsId) {
		if (StringUtil.isEmpty(contactsId)) {
			return "";
		}

		if (contactsId.equals(getDeviceModel().deviceId)) {
			return getDevRemarkName(false);
		}

		String name = "";
		name = remarkHMap.get(contactsId);
		if (!StringUtil.isEmpty(name)) {
			return name;
		}
		return "";
	}

	public static int getServerCode() {
		return 0;
	}

	public static SWApplication getInstance() {
		return instance;
	}

	/**
	 * Used only for logging; Locale.US keeps the formatting independent of the device locale.
	 */
	private String getSuccessfulMessage(Barcode barcode) {
		String barcodeValue = String.format(Locale.US, "Display Value: %s\nRaw Value: %s\nFormat: %s\nValue Type: %s", barcode.getDisplayValue(), barcode.getRawValue(), barcode.getFormat(), barcode.getValueType());
		return barcodeValue;
	}

	public static XImageLoader getXImageLoader() {
		return instance.xImageLoader;
	}

	/**
	 * The mapped message is only logged; the user sees the fixed deal_ing toast.
	 */
	private void handleScanError(Activity activity, Exception e) {
		Log.d(TAG, getErrorMessage(e));
		MyToast.showLongToast(activity, R.string.deal_ing, null);
	}

	/** 处理扫描结果 */
	private void handleScanResult(Activity activity, Barcode barcode) {
		Log.d(TAG, "Result: " + barcode);
		Log.d(TAG, "Message: " + getSuccessfulMessage(barcode));
		String deviceId = barcode.getRawValue();
		DeviceListActivity.getDeviceInfo(activity, pushService, deviceId);
	}

	@SuppressLint("SwitchIntDef")
	private String getErrorMessage(Exception e) {
		if (e instanceof MlKitException) {
			switch (((MlKitException) e).getErrorCode()) {
				case 202:
					return getString(R.string.open_camera_fail);
				case 203:
					return "App name is not set.";
				default:
					return String.format("Failed to scan code: %1$s", e);
			}
		}
		return e.getMessage();
	}

	/**
	 * The first call constructs MyDbUtils. Later calls reopen the same object, so references
	 * already handed out stay valid.
	 */
	public static void initMyDbUtils() {
		String dbName = SPUtil.getDbName(instance);
		Log.v(TAG, "--------------------initMyDbUtils--dbName = " + dbName);
		if (instance.myDbUtils == null) {
			instance.myDbUtils = new MyDbUtils(instance, dbName);
		} else {
			instance.myDbUtils.openDb(instance, SPUtil.getDbName(instance));
		}
	}

	/**
	 * True only if a process named exactly as the package has IMPORTANCE_FOREGROUND; any exception
	 * or a null process list gives false.
	 */
	public static boolean isAppOnForeground(Context context) {
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(
					Context.ACTIVITY_SERVICE
			);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses == null) {
				return false;
			}
			final String packageName = context.getPackageName();
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Starts the Google code scanner with default options. A success goes to handleScanResult, a
	 * failure to handleScanError, and a cancel is only logged.
	 */
	private void openBinding(Activity activity) {
		GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder().build();
		GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this, options);
		scanner.startScan().addOnSuccessListener(barcode -> {
			handleScanResult(activity, barcode);
		}).addOnFailureListener(e -> {
			handleScanError(activity, e);
		}).addOnCanceledListener(() -> {
			Log.d(TAG, "Code scanner is cancelled.");
		});
	}

	/**
	 * pushService is set only when the binder is a PushService.PushBinder, and it is cleared on
	 * disconnect, so callers null-check it.
	 */
	ServiceConnection pushServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

			pushService = null;
		}

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			if (service instanceof PushService.PushBinder) {
				Log.i(TAG, "------------bind service suc = " + service.toString() + "---time = " + System.currentTimeMillis());
				pushService = ((PushService.PushBinder) service).getService();
			}
		}
	};

	public boolean isFroceTipsDialogShow() {
		return (forceTipsDialog != null && forceTipsDialog.isShowing());
	}

	/**
	 * Updates the cached remark, then renames the first bound-device entry that matches the
	 * focused device and saves the list only if one matched. Finally it renames header entry 1 of
	 * the contacts. Each step swallows its exceptions, so a contacts list shorter than two entries
	 * is left unchanged.
	 */
	public void modifyDevRemarkName(String newRemark) {
		remarkName = newRemark;
		getBindDevModels();
		try {
			String deviceId = getDeviceModel().deviceId;
			boolean save = false;
			int size = bindDeviceModels.size();
			for (int i = 0; i < size; i++) {
				BindDeviceModel model = bindDeviceModels.get(i);
				if (model.deviceId.equals(deviceId)) {
					model.nickname = newRemark;
					save = true;
					break;
				}
			}
			// 如果保存，保存数据
			if (save) {
				ModelUtil.saveBindDevModlesToFile(this, getUserModel().userId, bindDeviceModels);
			}
		} catch (Exception e) {
		}

		try {
			getContactsList();
			contactsList.get(1).settRemarkName(newRemark);
		} catch (Exception e) {
		}
	}

	/**
	 * Changes only the in-memory phone header entry at position 1; nothing is persisted here.
	 */
	public void modifyPhone(String newPhone) {
		try {
			getContactsList();
			contactsList.get(1).settPhone(newPhone);
		} catch (Exception e) {
		}
	}

	/**
	 * Only publishes the instance; services, broadcasts, database and image loader wait for
	 * startApp.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "---------SWApplication onCreate ");
		instance = this;
	}

	/** 重新刷新绑定设备缓存列表 */
	public List<BindDeviceModel> refreshBindDevModels() {
		if (bindDeviceModels != null) {
			bindDeviceModels.clear();
		}
		return getBindDevModels();
	}

	/**
	 * When the reload is non-empty, listeners get bcGetDevContactsSuc twice: once from
	 * getContactsList and once here.
	 */
	public void refreshContactsList() {
		clearContacts();
		getContactsList();
		sendBroadcastMsg("bcGetDevContactsSuc");
	}

	/** 重新读取当前设备信息 */
	public DeviceModel refreshDeviceModel() {
		DeviceModel deviceModel = getMyDbUtils().getDeviceModel(SPUtil.getFocusDev(this, SPUtil.getUserId(this)));
		mDeviceModel = deviceModel;
		if (deviceModel.online == 1) {// 在线
			isOnLine = true;
		} else {
			isOnLine = false;
		}
		return deviceModel;
	}

	/** 刷新强制提示对话框的显示 */
	public void refreshForceTipsDialog(String tips, int tipsType) {
		if (forceTipsDialog == null || !forceTipsDialog.isShowing()) {
			showForceTipsDialog(tips, tipsType);
		} else {
			forceTips = tips;
			forceTipsType = tipsType;
			forceTipsDialog.setContent(tips);
		}
	}

	/**
	 * Extra arguments are read as key/value pairs converted with toString. For example, ("bcX",
	 * "id", 5) adds the extra "id" = "5". An odd count sends nothing and returns false. Called
	 * with no extras, objects is an empty array and the plain intent is sent.
	 */
	public boolean sendBroadcastMsg(String action, Object... objects) {
		boolean result = false;

		if (StringUtil.isEmpty(action)) {
			return result;
		}

		Intent intent = new Intent(action);
		if (objects == null) {
			try {
				lbm.sendBroadcast(intent);
			} catch (Exception e) {
				Log.e(TAG, "--------sendBroadcastMsg(...) for objects == null. Exception:" + e.getMessage());
			}
			// This path reports true even when the send threw.
			result = true;
		} else if (objects.length % 2 == 0) {
			try {
				int size = objects.length;
				for (int i = 0; i < size; i = i + 2) {
					intent.putExtra(objects[i].toString(), objects[i + 1].toString());
				}
				lbm.sendBroadcast(intent);
				result = true;
			} catch (Exception e) {
				Log.e(TAG, "--------sendBroadcastMsg(...) for odd (impair) objects length. Exception:" + e.getMessage());
			}
		}

		return result;
	}

	/** 发送firebase Token */
	public void sendFirebaseToken(String token) {
		if (mUserModel != null) {
			String userId = this.mUserModel.userId;
			ArrayList<String> list = new ArrayList<>();
			list.add(userId);

			list.add("android");
			for (BindDeviceModel bindModel : getBindDevModels()) {
				String bindDeviceId = bindModel.deviceId;
				list.add(bindDeviceId);
				DeviceModel deviceModel = myDbUtils.getDeviceModel(bindDeviceId);
				if (deviceModel.adminId.equals(mUserModel.userId)) {
					list.add(deviceModel.deviceType);
					list.add(deviceModel.softVersion);
				}
			}

			for (String topicEach : list) {
				try {
					FirebaseMessaging.getInstance().subscribeToTopic(topicEach);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}

			// Sent only when pushService is bound.
			if (pushService != null) {
				PushApi.setFirebaseToken(pushService.getPushManager(), mUserModel.userId, token, new PushInterface() {

					@Override
					public void pushFail(String userId, String deviceId, int type, String msg) {

					}

					@Override
					public void pushSuc(String userId, String deviceId, int type, String msg, String datas) {

					}
				});
			}
		}
	}

	public void setBindDevModels(List<BindDeviceModel> bindDeviceModels) {
		this.bindDeviceModels = bindDeviceModels;
	}

	/**
	 * Removing before putting has the same effect as a plain put: the latest name replaces the old
	 * one.
	 */
	public void setRemarkWithContactsId(String contactsId, String tRemarkName) {
		if (remarkHMap.containsKey(contactsId)) {
			remarkHMap.remove(contactsId);
		}
		remarkHMap.put(contactsId, tRemarkName);
	}

	public void setDeviceModel(DeviceModel deviceModel) {
		this.mDeviceModel = deviceModel;
	}

	public void setDevRemarkName(String name) {
		this.remarkName = name;
	}

	public void setForceTips(String forceTips) {
		this.forceTips = forceTips;
	}

	public void setForceTipsType(int forceTipsType) {
		this.forceTipsType = forceTipsType;
	}

	/**
	 * Compares against the stored value, with -1 as the default. When they already match, neither
	 * the preference nor the static serverCode is written.
	 */
	public void setServerCode(Context context, int code) {
		if (code != SPUtil.getInt(context, SPUtil.SERVER_CODE, -1)) {
			Log.i(TAG, "----------code = " + code);
			SPUtil.setInt(context, SPUtil.SERVER_CODE, code);
			serverCode = code;
		}
	}

	public void setUserModel(UserModel model) {
		this.mUserModel = model;
	}

	/**
	 * May still return null if no user file exists for the stored user id.
	 */
	public UserModel getUserModel() {
		if (mUserModel == null) {
			mUserModel = UserModel.getModelFromFile(this, SPUtil.getUserId(this));
		}
		return mUserModel;
	}

	/**
	 * The type and text are stored before any dialog exists, so getForceTips reflects the prompt
	 * even when none can be shown. No dialog appears when there is no current activity, or on the
	 * start, login, forget-password or register screens.
	 */
	public void showForceTipsDialog(String tips, int tipsType) {
		Log.i(TAG, "----------------forceTipsDialog = " + forceTipsDialog);
		try {
			if (forceTipsDialog != null && forceTipsDialog.isShowing()) {
				forceTipsDialog.dismiss();
				Log.i(TAG, "----------------forceTipsDialog " + forceTipsDialog.isShowing());
			}
		} catch (Exception e) {
		}

		forceTipsDialog = null;
		// 防止forceTipsDialog已经dismiss,但是本地变量没有销毁
		try {
			forceTipsType = tipsType;
			forceTips = tips;
			Activity activity = AppManager.getAppManager().currentActivity();
			Log.i(TAG, "----------------forceTipsDialog--lastActivity = " + activity);
			if (activity == null) {
				return;
			}

			if (activity instanceof StartActivity || activity instanceof LoginActivity || activity instanceof LoginForget2_Activity || activity instanceof LoginReg2_Activity) {
				return;
			}

			forceTipsDialog = new TwoBtnDialog(activity, new MyDialogCallback() {

				@Override
				public void back() {
					// Back only sends the task to the background; the dialog stays.
					activity.moveTaskToBack(false);
				}

				@Override
				public void cancel() {
					// Switch user: clears credentials and this dialog, then disconnects push,
					// directly when bound or otherwise through the "disconnect" service action. It
					// finishes every activity and opens the login screen.
					if (forceTipsType == 1 || forceTipsType == 2 || forceTipsType == 3) {
						clearAccountSp(activity);
						dismissForceTipsDialog();
						if (pushService != null) {
							pushService.getPushManager().disConnect();
						} else {
							startActionService("disconnect");
						}
						AppManager.getAppManager().finishAllActivity();
						Intent intent = new Intent(activity, LoginActivity.class);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.push_up_in, R.anim.keep);
					}
				}

				@Override
				public void confirm() {
					// With the camera permission it scans at once. Otherwise it requests camera
					// and storage permissions, and the answer goes to the activity's
					// onRequestPermissionsResult, not to this callback.
					if (forceTipsType == 1 || forceTipsType == 2 || forceTipsType == 3) {
						if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1402);
						} else {
							openBinding(activity);
						}
					}
				}
			});
			if (forceTipsType == 1 || forceTipsType == 2 || forceTipsType == 3) {
				forceTipsDialog.setBtnText(R.string.gotoBindDev, R.string.changeUser);
			}
			// Back, outside touches and both buttons are all prevented from closing it, so only
			// dismissForceTipsDialog removes it.
			forceTipsDialog.setBackDismiss(false);
			forceTipsDialog.setCancelable(false);
			forceTipsDialog.setCanceledOnTouchOutside(false);
			forceTipsDialog.setSureDismissSelf(false);
			forceTipsDialog.setCancelDismissSelf(false);
			forceTipsDialog.setTitle(R.string.prompt);
			forceTipsDialog.setContent(tips);
			forceTipsDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without a current activity it returns before credentials are cleared. Otherwise credentials
	 * are cleared before the dialog shows, so they are gone even if the user never taps.
	 */
	public void showLogoutDialog(String tips) {
		Activity activity = AppManager.getAppManager().currentActivity();
		Log.i(TAG, "----------------forcedLogout--lastActivity = " + activity);
		if (activity == null) {
			return;
		}

		try {
			Log.i(TAG, "----------------forcedLogout--forceLogoutDialog = " + forceLogoutDialog);
			if (forceLogoutDialog != null && forceLogoutDialog.isShowing()) {
				Log.i(TAG, "----------------forcedLogout--forceLogoutDialog = " + forceLogoutDialog);
				try {
					forceLogoutDialog.dismiss();
				} catch (Exception e) {
					Log.i(TAG, "----------catch LogoutDialog dismiss exception");
					e.printStackTrace();
				}
				forceLogoutDialog = null;
			}

			clearAccountSp(this);
			forceLogoutDialog = new OneBtnDialog(activity, new MyDialogCallback() {

				@Override
				public void confirm() {
					// Clears the stored logout reason and any tips dialog, then restarts the UI at
					// the login screen.
					forceLogoutDialog = null;
					dismissForceTipsDialog();
					SPUtil.setString(instance, SPUtil.FORCED_LOGOUT_REASON, "");
					AppManager.getAppManager().finishAllActivity();
					Intent intent = new Intent(activity, LoginActivity.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.push_up_in, R.anim.keep);
				}
			});

			forceLogoutDialog.setBackDismiss(false);
			forceLogoutDialog.setCancelable(false);
			forceLogoutDialog.setCanceledOnTouchOutside(false);
			forceLogoutDialog.setTitle(R.string.prompt);
			// An empty message falls back to the login_fail_timeout_otherLogin text.
			if (StringUtil.isEmpty(tips)) {
				tips = String.format(activity.getString(R.string.login_fail_timeout_otherLogin));
			}
			forceLogoutDialog.setContent(tips);
			forceLogoutDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like sendBroadcastMsg but with string pairs as service extras, and an odd count starts
	 * nothing. In the pairs path, exceptions, including a null key or value, are swallowed and
	 * return false. In the null path, an exception from startService propagates.
	 */
	public boolean startActionService(String action, String... objects) {
		boolean result = false;

		if (StringUtil.isEmpty(action)) {
			return result;
		}

		Intent intent = new Intent(this, PushService.class);
		intent.setAction(action);

		if (objects == null) {
			startService(intent);
			result = true;
		} else if (objects.length % 2 == 0) {
			try {
				Bundle bundle = new Bundle();
				int size = objects.length;
				for (int i = 0; i < size; i = i + 2) {
					Log.i(TAG, "-------startActionService--key = " + objects[i].toString() + "----value = " + objects[i + 1].toString());
					intent.putExtra(objects[i], objects[i + 1]);
				}
				startService(intent);
				result = true;
			} catch (Exception e) {

			}
		}
		return result;
	}

	/** 以Bundle传递参数启动PushService */
	public boolean startActionServiceBundle(String action, Bundle bundle) {
		boolean result = false;

		if (StringUtil.isEmpty(action)) {
			return result;
		}

		Intent intent = new Intent(this, PushService.class);
		intent.setAction(action);
		if (bundle != null) {
			intent.putExtras(bundle);
		}

		startService(intent);
		result = true;

		return result;
	}

	/**
	 * Runs only when the current process name equals the package name, so other processes of the
	 * app neither start services nor open the database. The broadcast manager is created first,
	 * the push service is started before it is bound, and the database is opened last.
	 */
	public void startApp() {
		String processName = getCurProcessName(getApplicationContext());
		if (processName != null) {
			if (processName.equals(getPackageName().toString())) {
				Log.v(TAG, "---------SWApplication started ");
				lbm = LocalBroadcastManager.getInstance(this);
				getServerCode();
				startServices();
				bindServices();
				FileUtil.makeAllDirs(this);// 文件夹创建
				// x初始化
				x.Ext.init(this);
				// 是否输出debug日志
				x.Ext.setDebug(false);
				xImageLoader = new XImageLoader();
				initMyDbUtils();
			}
		}
	}

	/**
	 * Both services are started with the action "startService".
	 */
	private void startFirebaseServices() {
		Intent firebaseInstanceIdIntent = new Intent(this, MyFirebaseInstanceService.class);
		Intent firebaseMessagingIntent = new Intent(this, MyFirebaseMessagingService.class);
		firebaseMessagingIntent.setAction("startService");
		firebaseInstanceIdIntent.setAction("startService");

		startService(firebaseInstanceIdIntent);
		startService(firebaseMessagingIntent);
	}

	public void startPushService() {
		final Intent intent = new Intent(this, PushService.class);
		intent.setAction("startService");
		startService(intent);
	}

	public void startServices() {
		startPushService();
	}

	/**
	 * A service that is still bound with BIND_AUTO_CREATE keeps running until it is unbound.
	 */
	public void stopPushService() {
		final Intent intent = new Intent(this, PushService.class);
		stopService(intent);
	}

	private void unbindPushService() {
		try {
			// Unbinding when not bound throws IllegalArgumentException, which is caught here.
			unbindService(pushServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "-----unbind service error");
		}
	}

	/** 修改成员 */
	public void updateContactsModel(ContactsModel model) {
		if (model != null) {// 修改成员
			int size = contactsList.size();
			int id = model.getId();
			setRemarkWithContactsId(model.getContactsId(), model.gettRemarkName());
			for (int i = 2; i < size; i++) {// 前两个不需要修改
				if (id == (contactsList.get(i).getId())) {
					contactsList.remove(i);
					contactsList.add(i, model);
					sendBroadcastMsg("bcGetDevContactsSuc");
					break;
				}
			}
		}
	}
}
