package com.calvotor.net.util;

import android.util.Log;

import com.calvotor.minapush.ServerConfig;
import com.calvotor.util.StringUtil;

import java.io.File;

import org.xutils.http.RequestParams;
import org.xutils.sample.download.DownloadViewHolder;
import org.xutils.x;

/**
 * The server's HTTP side (ServerConfig.getHttpUrl()), through xUtils. Replies are JSON text handed
 * to the callback as they come; passwords travel as StringUtil.getMd5(password), the form the
 * socket login is computed from.
 */
public class XHttpApi {

	private static final String TAG = XHttpApi.class.getSimpleName();

	private static RequestParams params(String path) {
		return new RequestParams(ServerConfig.getHttpUrl() + path);
	}

	/**
	 * Asks for an SMS code: {errno:0, serial}.
	 */
	public static void getVerify(String phone, RequestCallback<String> callback) {
		RequestParams params = params("/verify");
		params.addQueryStringParameter("phone", phone);
		x.http().get(params, callback);
	}

	/**
	 * {errno:0} or {errno, errmsg}.
	 */
	public static void register(String phone, String password, String serial, String code, RequestCallback<String> callback) {
		x.http().post(accountParams("/register", phone, password, serial, code), callback);
	}

	public static void resetPwd(String phone, String password, String serial, String code, RequestCallback<String> callback) {
		x.http().post(accountParams("/resetPwd", phone, password, serial, code), callback);
	}

	private static RequestParams accountParams(String path, String phone, String password, String serial, String code) {
		RequestParams params = params(path);
		params.addBodyParameter("phone", phone);
		params.addBodyParameter("password", StringUtil.getMd5(password));
		params.addBodyParameter("serial", serial);
		params.addBodyParameter("code", code);
		return params;
	}

	/**
	 * Records that the user accepted the terms; the reply is only logged.
	 */
	public static void acceptAgreement(String phone) {
		RequestParams params = params("/acceptAgreement");
		params.addBodyParameter("phone", phone);
		x.http().post(params, new RequestCallback<String>() {
			@Override
			public void onSuccess(String result) {
				Log.i(TAG, "------acceptAgreement = " + result);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				Log.e(TAG, "------acceptAgreement error = " + ex.getMessage());
			}
		});
	}

	/**
	 * Deletes the account of that phone; the reply is a sentence for the user.
	 */
	public static void removeUser(String phone, RequestCallback<String> callback) {
		RequestParams params = params("/removeUser");
		params.addBodyParameter("phone", phone);
		x.http().post(params, callback);
	}

	/**
	 * {status:"200", data:{text, type}} when a message is set for the user, else another status.
	 */
	public static void checkSystemMessages(String userId, String lang, RequestCallback<String> callback) {
		RequestParams params = params("/systemMessages");
		params.addQueryStringParameter("userId", userId);
		params.addQueryStringParameter("lang", lang);
		x.http().get(params, callback);
	}

	/**
	 * {status:1000, version:{versionName, deltaUrl, md5sum}, releaseNotes:{content}}, or status
	 * 1004 (no newer version) / 1005 (version unknown).
	 */
	public static void checkFirmware(String softVersion, RequestCallback<String> callback) {
		RequestParams params = params("/firmware");
		params.addQueryStringParameter("version", softVersion);
		x.http().get(params, callback);
	}

	/**
	 * Stores the picture as the avatar of a user, device or phone contact id.
	 */
	public static void uploadAvatar(String id, String path, FileRequestCallback callback) {
		RequestParams params = params("/upload/avatar");
		params.addBodyParameter("id", id);
		upload(params, path, callback);
	}

	/**
	 * {filename, srcname}: URLs of the picture for the list and at full size.
	 */
	public static void uploadImage(String path, FileRequestCallback callback) {
		upload(params("/upload/image"), path, callback);
	}

	/**
	 * {filename, name}: the voice file's URL and its unique name.
	 */
	public static void uploadVoice(String path, FileRequestCallback callback) {
		upload(params("/upload/voice"), path, callback);
	}

	private static void upload(RequestParams params, String path, FileRequestCallback callback) {
		params.setMultipart(true);
		params.addBodyParameter("file", new File(path));
		x.http().post(params, callback);
	}

	/**
	 * Saves the voice file at url to savePath; the holder gets the progress and the file.
	 */
	public static void downloadVoice(int dbId, String url, String savePath, DownloadViewHolder holder) {
		Log.i(TAG, "------downloadVoice id = " + dbId + "---url = " + url);
		RequestParams params = new RequestParams(url);
		params.setSaveFilePath(savePath);
		params.setAutoRename(false);
		x.http().get(params, holder);
	}
}
