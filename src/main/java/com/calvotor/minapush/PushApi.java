/*
 * Builds JSON request strings for a push connection and tracks each request's callback until a
 * reply, a failure or a timeout ends it. Each request builder sets "q" (the command) and "o" (a
 * serial from getSerial, often with a suffix), then calls addInterfaceTask. That call registers
 * the callback under q+o in the shared static map, starts a MsgManager timeout task and sends the
 * text through the PushManager. Replies come back through dealInterfaceSuc or dealInterfaceFail,
 * which stop the timer, remove the callback and post it to mHandler. The q and o given to those
 * must equal the ones used when the request was sent.
 */
package com.calvotor.minapush;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.calvotor.model.ContactsModel;
import com.calvotor.model.DeviceModel;
import com.calvotor.model.UserModel;
import com.calvotor.task.MsgManager;
import com.calvotor.task.MsgProcessor;
import com.calvotor.util.Installation;
import com.calvotor.util.MyTelephonyManager;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.StringUtil;
import com.calvotor.util.VersionUtil;
import com.calvotor.watch.SWApplication;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushApi {

	private final static String TAG = PushApi.class.getSimpleName();

	/**
	 * Pending callbacks keyed by q concatenated with o; for example q "set" and o "<serial>geo"
	 * give key "set<serial>geo". An entry lives until a reply, a failure, a timeout or
	 * removeInterface takes it out.
	 */
	private static HashMap<String, PushInterface> mPushInterfaceMap = new HashMap<String, PushInterface>();
	/**
	 * Created when the class loads, so callbacks are posted to the Looper of whichever thread
	 * first touches PushApi; that thread must have a Looper.
	 */
	private static Handler mHandler = new Handler();

	/**
	 * Same as addInterfaceTask but with a timeout of 40000 instead of 10000; the "cmd" requests
	 * sent to devices go through here.
	 */
	public static void addCmdInterfaceTask(PushManager manager,
			String jsonStr, final String q, final String o,
			final PushInterface pushInterface) {
		addInterfaceTask(manager, jsonStr, q, o,
				40000L, pushInterface);
	}

	public static void addInterfaceTask(PushManager manager,
			String jsonStr, final String q, final String o,
			final PushInterface pushInterface) {
		addInterfaceTask(manager, jsonStr, q, o,
				10000L, pushInterface);
	}

	/**
	 * Registers the callback only if the key is free: for a duplicate q+o the earlier callback
	 * stays and the new one is dropped without notice.
	 */
	private static void addPushInterface(String q, String o,
			PushInterface pushInterface) {
		String key = q + o;
		// Null q and o concatenate to "nullnull", not an empty string, so this returns only when
		// both are empty strings.
		if (StringUtil.isEmpty(key)) {
			return;
		}
		if (mPushInterfaceMap == null)
			return;

		// The map is locked here and in kickPushInterface, because callbacks are added and removed
		// from different call paths.
		synchronized (mPushInterfaceMap) {
			if (!mPushInterfaceMap.containsKey(key)) {
				mPushInterfaceMap.put(key, pushInterface);
			}
		}
	}

	/**
	 * Sends a "bind" request with imei, rel, tname (from phone) and acode inside "data"; the reply
	 * is routed under "bind" plus the plain serial.
	 */
	public static void bindDevice(PushManager manager, String imei,
			int rel, String phone, String version, String acode,
			final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();
		JSONObject data = new JSONObject();

		String o = getSerial();
		try {
			jsonObject.put("q", "bind");
			jsonObject.put("o", o);
			data.put("imei", imei);
			data.put("rel", rel);
			data.put("tname", phone);
			data.put("acode", acode);
			jsonObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "bind", o,
				pushInterface);
	}

	/**
	 * The caller's encode string is used both as "q" in the payload and as the command part of the
	 * callback key, so the reply must carry that same command.
	 */
	public static void dealBindDeviceRequest(PushManager manager, String encode,
			String id, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial();
		try {
			jsonObject.put("q", encode);
			jsonObject.put("o", o);
			jsonObject.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), encode, o,
				pushInterface);
	}

	/**
	 * Stops the timer, then takes the callback out of the map; because of that removal, a late
	 * reply or second timeout for the same q+o finds nothing, so each registered callback runs at
	 * most once.
	 */
	public static void dealInterfaceFail(final String q, final String o,
			final int error_code, final String error_msg) {
		MsgManager.stopMsgTask(q, o);

		// Null when the request was already answered, timed out or cancelled; then the failure is
		// dropped.
		final PushInterface pushInterface = kickPushInterface(q, o);
		if (pushInterface != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					pushInterface.pushFail(q, o, error_code, error_msg);
				}
			});
		}
	}

	/**
	 * Mirrors dealInterfaceFail for replies: stop the timer, remove the callback, post pushSuc
	 * with the reply fields unchanged.
	 */
	public static void dealInterfaceSuc(final String cmd, final String serial,
			final int code, final String data,
			final String response) {
		MsgManager.stopMsgTask(cmd, serial);
		final PushInterface pushInterface = kickPushInterface(cmd, serial);
		Log.i(TAG, "--------------pushInterface = " + pushInterface);
		if (pushInterface != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					pushInterface.pushSuc(cmd, serial, code, data,
							response);
				}
			});
		}
	}

	/**
	 * Sends "mdel" for the given device with the plain serial as "o".
	 */
	public static void delAllMessage(PushManager manager, String device_id,
			final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial();
		try {
			jsonObject.put("q", "mdel");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "mdel", o,
				pushInterface);
	}

	/**
	 * The "del" suffix keeps this key apart from a contact "get" built from the same serial; "tid"
	 * is sent only for a non-empty id.
	 */
	public static void deletePhoneContacts(PushManager manager, String device_id,
			String id, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial() + "del";
		try {
			jsonObject.put("q", "contact");
			jsonObject.put("o", o);
			jsonObject.put("k", "del");
			jsonObject.put("id", device_id);
			if (!StringUtil.isEmpty(id)) {
				jsonObject.put("tid", id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "contact", o,
				pushInterface);
	}

	public static void getAllMessage(PushManager manager, String time,
			final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial();
		try {
			jsonObject.put("q", "mget");
			jsonObject.put("o", o);
			// org.json drops a key put with null, so an empty string is used to keep "t" present.
			if (time == null) {
				time = "";
			}
			jsonObject.put("t", time);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "mget", o,
				pushInterface);
	}

	/**
	 * Suffix "get", plus "D" when a device id is given, so with serial S a device-scoped fetch
	 * registers "contactSgetD" and an account-wide one "contactSget".
	 */
	public static void getContacts(PushManager manager, String device_id, String t,
			final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial() + "get";
		if (!StringUtil.isEmpty(device_id)) {

			o = o + "D";
		}
		try {
			jsonObject.put("q", "contact");
			jsonObject.put("o", o);
			jsonObject.put("k", "get");
			jsonObject.put("t", t);
			if (!StringUtil.isEmpty(device_id)) {
				jsonObject.put("id", device_id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "contact", o,
				pushInterface);
	}

	/**
	 * Both the payload and the callback key use the command text "histroy", so the two must stay
	 * identical; coordinates are always requested as "wgs84".
	 */
	public static void getDevHistoryLoc(PushManager manager, String device_id,
			long start_time, long end_time, int hispos_type,
			final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();
		JSONObject data = new JSONObject();
		String o = getSerial() + "loc";
		try {
			jsonObject.put("q", "histroy");
			jsonObject.put("o", o);
			jsonObject.put("k", "loc");
			jsonObject.put("id", device_id);
			data.put("start_time", start_time);
			data.put("end_time", end_time);
			data.put("hispos_type", hispos_type);
			data.put("coordinate", "wgs84");
			jsonObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "histroy", o,
				pushInterface);
	}

	/**
	 * Uses the same "bind" command as bindDevice, but "data" carries only the imei.
	 */
	public static void getDeviceBindInfo(PushManager manager, String identify,
			final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();
		JSONObject data = new JSONObject();

		String o = getSerial();
		try {
			jsonObject.put("q", "bind");
			jsonObject.put("o", o);

			data.put("imei", identify);
			jsonObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "bind", o,
				pushInterface);
	}

	/**
	 * The requested key is appended to the serial, so parallel reads of different keys on one
	 * device don't share a callback.
	 */
	public static void getDeviceInfoWithKey(PushManager manager, String device_id,
			String key, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial() + key;
		try {
			jsonObject.put("q", "get");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
			jsonObject.put("k", key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "get", o,
				pushInterface);
	}

	public static void getDeviceOnline(PushManager manager, String id,
			final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial();
		try {
			jsonObject.put("q", "online");
			jsonObject.put("o", o);
			jsonObject.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "online", o,
				pushInterface);
	}

	/**
	 * Takes the token-login object and overwrites "auth" with md5(t + md5(pwd_md5) + username +
	 * timeString), reusing the "t" already in the object so the receiver can recompute it.
	 * Example: t "T", hash "P", user "u", time "X" give md5("T" + md5("P") + "uX").
	 */
	public static JSONObject getLoginJson(Context context,
			String username, String pwd_md5, String timeString, final String id) {
		JSONObject login = getTokenLoginJson(context, username, pwd_md5,
				timeString, id);
		try {
			pwd_md5 = StringUtil.getMd5(pwd_md5);
			String t = login.optString("t");
			// Fallback for a missing "t"; the new serial is then not in the object, so "auth" is
			// built from a value that isn't sent.
			if (StringUtil.isEmpty(t)) {
				t = getSerial();
			}
			String auth = t + pwd_md5 + username + timeString;
			auth = StringUtil.getMd5(auth);
			login.put("auth", auth);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return login;
	}

	/**
	 * The serial is the current time string; if two requests with the same command and suffix get
	 * the same string, addPushInterface keeps only the first callback.
	 */
	public static String getSerial() {
		return MyTimeUtils.getTimeString();
	}

	/**
	 * Returns the login object without sending it or registering a callback; "o" is the caller's
	 * timeString, while "t" is a fresh serial.
	 */
	public static JSONObject getTokenLoginJson(Context context,
			String username, String auth, String timeString, final String id) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("q", "login");
			jsonObject.put("o", timeString);
			jsonObject.put("username", username);
			jsonObject.put("auth", auth);
			if (!StringUtil.isEmpty(id)) {
				jsonObject.put("id", id);
			}
			String t = PushApi.getSerial();
			jsonObject.put("t", t);

			jsonObject.put("v", VersionUtil.getVersion(context));
			String deviceId = Installation.id(SWApplication.getInstance());
			jsonObject.put("device_id", deviceId);
			jsonObject.put("device_name", MyTelephonyManager.getDeviceName());
			Log.i(TAG, "----------deviceId = " + deviceId + "---devicedName = "
					+ MyTelephonyManager.getDeviceName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Removes and returns the callback for q+o, or null when none is pending.
	 */
	private static PushInterface kickPushInterface(String q, String o) {
		String key = q + o;
		if (StringUtil.isEmpty(key)) {
			return null;
		}
		if (mPushInterfaceMap == null) {
			return null;
		}
		PushInterface pushInterface = null;
		synchronized (mPushInterfaceMap) {
			pushInterface = mPushInterfaceMap.remove(key);
		}
		return pushInterface;
	}

	/**
	 * With no live connection the callback is called at once on the caller's thread, not through
	 * mHandler, so pushInterface must not be null here.
	 */
	public static void logout(PushManager manager, final PushInterface pushInterface) {
		if (manager != null && manager.isConnected()) {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("q", "logout");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// A fixed "0" serial gives the key "logout0"; a second logout while one is pending
			// keeps the first callback.
			addInterfaceTask(manager, jsonObject.toString(), "logout", "0",
					pushInterface);
		} else {
			pushInterface.pushSuc("logout", "", 0, "", "");
		}
	}

	/**
	 * k must not be null, since k.equals is called on it; "tid" is left out for "reset" and "data"
	 * only when info is given.
	 */
	public static void operateContacts(PushManager manager, String k, String device_id,
			String id, JSONObject info, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial() + k;
		try {
			jsonObject.put("q", "contact");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
			jsonObject.put("k", k);

			if (!k.equals("reset") && !StringUtil.isEmpty(id)) {
				jsonObject.put("tid", id);
			}
			if (info != null) {
				jsonObject.put("data", info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "contact", o,
				pushInterface);
	}

	/**
	 * Unlike operateContacts, "data" is always attached; it stays empty when model is null or for
	 * other kinds.
	 */
	public static void operateDeviceContacts(PushManager manager, String k,
			String device_id, String id, ContactsModel model,
			final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();
		JSONObject data = new JSONObject();

		String o = getSerial() + k;
		try {
			jsonObject.put("q", "contact");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
			jsonObject.put("k", k);

			if (!k.equals("reset") && !StringUtil.isEmpty(id)) {
				jsonObject.put("tid", id);
			}

			if (model != null) {
				// Contact fields are only filled for add, update and transfer; other kinds send an
				// empty data object. The target phone goes with add and update.
				if (k.equals("add") || k.equals("update") || k.equals("transfer")) {
					data.put("tname", model.gettRemarkName());
					data.put("sname", model.getsRemarkName());
					data.put("rel", model.getRelation());
					data.put("tsphone", model.gettSPhone());
					data.put("important", model.getImportant());
					data.put("allowMap", model.getAllowMap());
					// The boolean alert flag goes out as 1 or 0.
					data.put("alertFence", model.getAlertFence() ? 1 : 0);
					if (k.equals("add") || k.equals("update")) {
						data.put("tphone", model.gettPhone());
					}
				}
			}
			jsonObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "contact", o,
				pushInterface);
	}

	/**
	 * Cancels a pending request locally: stops the timer and drops the callback without calling
	 * it; true means one was pending.
	 */
	public static boolean removeInterface(String q, String o) {
		MsgManager.stopMsgTask(q, o);
		PushInterface pushInterface = kickPushInterface(q, o);
		return pushInterface != null;
	}

	/**
	 * Chat message sent as "msend" with text, type and attribute object inside "data".
	 */
	public static void sendChatMessage(PushManager manager, String device_id,
			String m, String type, JSONObject attr, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();
		JSONObject data = new JSONObject();

		String o = getSerial();
		try {
			jsonObject.put("q", "msend");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);

			data.put("m", m);
			data.put("type", type);
			data.put("attr", attr);
			jsonObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "msend", o,
				pushInterface);
	}

	/**
	 * Generic device command; the extra data is any JSON-compatible value and is left out when
	 * null, and the timeout is the longer command one.
	 */
	public static void sendCmdToDev(PushManager manager, String device_id,
			String k, Object data, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial() + k;
		try {
			jsonObject.put("q", "cmd");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
			jsonObject.put("k", k);
			if (data != null) {
				jsonObject.put("data", data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addCmdInterfaceTask(manager, jsonObject.toString(), "cmd", o,
				pushInterface);
	}

	/**
	 * Builds the same "msend" payload as sendChatMessage.
	 */
	public static void sendFeedbackMsg(PushManager manager, String device_id,
			String m, String type, JSONObject attr, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();
		JSONObject data = new JSONObject();
		String o = getSerial();
		try {
			jsonObject.put("q", "msend");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
			data.put("m", m);
			data.put("type", type);
			data.put("attr", attr);
			jsonObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		addInterfaceTask(manager, jsonObject.toString(), "msend", o,
				pushInterface);
	}

	/**
	 * With a null manager nothing is sent, but the timer already started, so the callback later
	 * fails with -1008 "Timeout".
	 */
	public static void sendMessage(PushManager manager, String str) {
		if (manager != null) {
			manager.sendMessage(str);
		}
	}

	/**
	 * The reset goes to the device as an ordinary "msend" text message with the body "//reset".
	 */
	public static void sendResetCmd(PushManager manager, String device_id,
			final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();
		JSONObject data = new JSONObject();

		String o = getSerial();
		try {
			jsonObject.put("q", "msend");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);

			data.put("type", "text");
			data.put("m", "//reset");
			jsonObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "msend", o,
				pushInterface);
	}

	public static void setDeviceAlarm(PushManager manager, String device_id,
			String clock, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial() + "clock";
		try {
			jsonObject.put("q", "cmd");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
			jsonObject.put("k", "clock");
			// The clock text is parsed as a JSON array; if it doesn't parse, the exception is
			// printed and the request is sent without "data".
			jsonObject.put("data", new JSONArray(clock));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addCmdInterfaceTask(manager, jsonObject.toString(), "cmd", o,
				pushInterface);
	}

	/**
	 * A null device returns before anything is registered, so no callback ever runs.
	 */
	public static void setDeviceBaseInfo(PushManager manager, final DeviceModel device,
			final PushInterface pushInterface) {
		if (device == null)
			return;

		JSONObject jsonObject = new JSONObject();
		JSONObject data = new JSONObject();

		String o = getSerial() + "info";
		try {
			jsonObject.put("q", "set");
			jsonObject.put("o", o);
			jsonObject.put("id", device.deviceId);
			jsonObject.put("k", "info");

			data.put("name", device.nickname);
			data.put("sim", device.phone);
			data.put("sphone", device.familyPhone);
			data.put("sex", device.sex);
			data.put("birthday", device.birthday);
			data.put("grade", device.grade);
			data.put("type", device.deviceType);
			data.put("adminId", device.adminId);
			data.put("adminPhone", device.adminPhone);

			jsonObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "set", o,
				pushInterface);
	}

	/**
	 * Replaces the device's fence list under key "geo".
	 */
	public static void setDeviceFence(PushManager manager, String device_id,
			JSONArray array, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial() + "geo";
		try {
			jsonObject.put("q", "set");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
			jsonObject.put("k", "geo");
			jsonObject.put("data", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "set", o,
				pushInterface);
	}

	/**
	 * Sends fences and their schedule together under key "geo_sche".
	 */
	public static void setDeviceFenceSchedule(PushManager manager,
			String device_id, JSONArray geo, JSONArray schedule,
			final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();
		JSONObject data = new JSONObject();
		String o = getSerial() + "geo_sche";
		try {
			jsonObject.put("q", "set");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
			jsonObject.put("k", "geo_sche");
			data.put("geo", geo);
			data.put("geo_sche", schedule);
			jsonObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		addInterfaceTask(manager, jsonObject.toString(), "set", o,
				pushInterface);
	}

	/**
	 * Marks this device as the current one; the request carries no data.
	 */
	public static void setDeviceFocused(PushManager manager, String device_id,
			final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial() + "current";
		try {
			jsonObject.put("q", "set");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
			jsonObject.put("k", "current");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "set", o,
				pushInterface);
	}

	/**
	 * Lesson-time restriction sent as a device command with the longer timeout.
	 */
	public static void setDeviceForbidClass(PushManager manager,
			String device_id, JSONObject data, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial() + "class";
		try {
			jsonObject.put("q", "cmd");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
			jsonObject.put("k", "class");
			jsonObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addCmdInterfaceTask(manager, jsonObject.toString(), "cmd", o,
				pushInterface);
	}

	/**
	 * The shutdown state goes out as a bare integer in "data".
	 */
	public static void setDeviceForbidShutdown(PushManager manager,
			String device_id, int state, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial() + "power";
		try {
			jsonObject.put("q", "cmd");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
			jsonObject.put("k", "power");
			jsonObject.put("data", state);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addCmdInterfaceTask(manager, jsonObject.toString(), "cmd", o,
				pushInterface);
	}

	/**
	 * Generic "set" counterpart of sendCmdToDev: key k, optional data, default timeout.
	 */
	public static void setDeviceSomeInfo(PushManager manager, String device_id,
			String k, Object data, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial() + k;
		try {
			jsonObject.put("q", "set");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
			jsonObject.put("k", k);
			if (data != null) {
				jsonObject.put("data", data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "set", o,
				pushInterface);
	}

	/**
	 * Token goes in data.fcauth under key "uinfo"; unlike updateUserInfo, the device id is sent.
	 */
	public static void setFirebaseToken(PushManager manager, String device_id,
			String token, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial() + "uinfo";
		try {
			jsonObject.put("q", "set");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
			jsonObject.put("k", "uinfo");

			JSONObject data = new JSONObject();
			data.put("fcauth", token);

			jsonObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "set", o,
				pushInterface);
	}

	/**
	 * The device id is sent twice, as the top-level "id" and again inside "data".
	 */
	public static void setUserAllowMap(PushManager manager, String device_id,
			boolean allow, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial() + "allowMap";
		try {
			jsonObject.put("q", "set");
			jsonObject.put("o", o);
			jsonObject.put("id", device_id);
			jsonObject.put("k", "allowMap");

			JSONObject data = new JSONObject();
			data.put("allowMap", allow);
			data.put("device_id", device_id);
			jsonObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "set", o,
				pushInterface);
	}

	public static void unbindDevice(PushManager manager, String deviceId,
			String id, final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();

		String o = getSerial();
		try {
			jsonObject.put("q", "unbind");
			jsonObject.put("o", o);
			jsonObject.put("id", deviceId);
			if (!StringUtil.isEmpty(id)) {
				jsonObject.put("tid", id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "unbind", o,
				pushInterface);
	}

	public static void updateUserInfo(PushManager manager, UserModel user,
			final PushInterface pushInterface) {
		JSONObject jsonObject = new JSONObject();
		JSONObject data = new JSONObject();
		// A null user is replaced by a default UserModel, so its field defaults are sent; no
		// device id is included.
		if (user == null)
			user = new UserModel();

		String o = getSerial() + "uinfo";
		try {
			jsonObject.put("q", "set");
			jsonObject.put("o", o);
			jsonObject.put("k", "uinfo");
			data.put("nickname", user.nickname);
			data.put("mute", user.mute);
			data.put("language", user.language);
			jsonObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		addInterfaceTask(manager, jsonObject.toString(), "set", o,
				pushInterface);
	}

	/**
	 * Order matters: the callback is registered and the timer started before sending, so even an
	 * immediate reply finds its callback.
	 */
	public static void addInterfaceTask(PushManager manager,
			String jsonStr, final String q, final String o, long timeout,
			final PushInterface pushInterface) {
		PushApi.addPushInterface(q, o, pushInterface);
		MsgManager.startMsgTask(q, o, timeout, new MsgProcessor.OverTimeCallback() {

			@Override
			public void overTimeHandler(String strQ, String strO) {
				// Timeouts use the code -1008 and go down the same path as server failures, so
				// late replies are dropped.
				PushApi.dealInterfaceFail(strQ, strO,
						-1008, "Timeout");
			}
		});

		PushApi.sendMessage(manager, jsonStr);
	}

}
