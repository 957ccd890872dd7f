/*
 * Shows a watch's firmware version, checks a server for a newer one, and lets the user send an
 * update command to the watch. onCreate loads the current device, fills the header, runs initView
 * and then listens to the user-info preferences. initView starts a server check through
 * checkFirmwareCallback and also restores a pending update from per-device preference keys; a
 * found update is written to those keys, and showNewVersionContent and processUpdateWatch read
 * them back. Pressing update asks for confirmation and opens WifiFirmwareActivity, and only an
 * accepted result from it sends the "update" push command.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.OneBtnDialog;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.DeviceModel;
import com.calvotor.net.util.RequestCallback;
import com.calvotor.net.util.XHttpApi;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.MyToast;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.HttpException;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class WatchVersionActivity extends SwipeBackAppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = WatchVersionActivity.class.getSimpleName();

	private Toolbar mToolbar;

	/**
	 * Taken from app in onCreate; every FOTA preference key below is suffixed with its deviceId,
	 * so each device keeps its own cached state.
	 */
	private DeviceModel mDeviceModel;

	private TwoBtnDialog mTwoBtnDialog;
	private OneBtnDialog mOneBtnDialog;

	@ViewInject(R.id.title_text)
	private TextView titleView;
	
	@ViewInject(R.id.cv_avatar)
	private CircleImageView avatarImageView;
	@ViewInject(R.id.tv_local_version)
	private TextView localVersionTextView;
	    
	@ViewInject(R.id.ll_progress)
	private View progressView;
	@ViewInject(R.id.tv_checkupdate_msg)
	private TextView checkUpdateMsgTextView;
	@ViewInject(R.id.ll_content_parents)
	private View contentParentsView;
	@ViewInject(R.id.tv_update_version)
	private TextView updateVersionTextView;
	@ViewInject(R.id.tv_version_content)
	private TextView versionContentTextView;
	@ViewInject(R.id.btn_update)
	private Button updateBtn;

	/**
	 * Reloaded from preferences on each initView call.
	 */
	private boolean hasNewVersion = false;
	private boolean isUpdating = false;

	/**
	 * Set by checkUpdate and cleared by whichever callback handles the reply; a callback that
	 * finds it false does nothing, so only one outcome per check is applied.
	 */
	private boolean isCheckWatchUpdate = false;

	/**
	 * Starts a server check and then overlays any cached state; whichever of the two updates the
	 * views last decides what is visible.
	 */
	private void initView() {
		checkUpdate();

		// Keys are per device. A missing fotaHasNewVersion key counts as false, so the
		// cached-content branch runs only once true was written.
		hasNewVersion = SPUtil.getBoolean(this, SPUtil.FOTA_HAS_NEW_VERSION + mDeviceModel.deviceId, false);
		isUpdating = SPUtil.getBoolean(this, SPUtil.FOTA_WATCH_UPDATING + mDeviceModel.deviceId, false);

		// Cached state goes to dealDeviceUpdateSuc when the watch's softVersion no longer matches
		// the version saved when the update was found, or when the updating flag is older than 10
		// * 60 * 1000 = 600000 ms; an empty saved version never counts as a mismatch. Otherwise
		// the cached release info is shown, with the button locked if updating.
		if (hasNewVersion || isUpdating) {
			//如果缓存的老版本与手表上实时的对不上
			String oldVersionName_sp = SPUtil.getString(activity, SPUtil.FOTA_OLD_VERSION_NAME + mDeviceModel.deviceId);
			if(!StringUtil.isEmpty(oldVersionName_sp) && !oldVersionName_sp.equals(mDeviceModel.softVersion)){
				SPUtil.dealDeviceUpdateSuc(activity, mDeviceModel.deviceId);
			}else {
				if(isUpdating && SPUtil.isOverTime(this, SPUtil.FOTA_WATCH_UPDATE_TIME + mDeviceModel.deviceId, 10 * 60 * 1000L)){
					SPUtil.dealDeviceUpdateSuc(activity, mDeviceModel.deviceId);
				}else{
					showNewVersionContent(isUpdating);
				}
			}
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// initView dereferences mDeviceModel, so the listener stops here before the device is
		// known or while closing.
		if(mDeviceModel == null || isFinishing()){
			return;
		}
		// Only this device's update-result key matters; a value read back as -1 is ignored, any
		// other value reruns initView and with it a new server check.
		if((SPUtil.FOTA_WATCH_UPDATE_RESULT + mDeviceModel.deviceId).equals(key)){
            int type = prefs.getInt(key, -1);
            if (type != -1) {
				initView();
            }
        }
    }
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watch_version_scene);
		// Injection must run before the annotated views are used and before the @Event click
		// handlers are bound.
		x.view().inject(this);

		mToolbar = findViewById(R.id.titleLayout1);
		setSupportActionBar(mToolbar);

		titleView.setText(R.string.fota_title);

		mDeviceModel = app.getDeviceModel();
		// Without a device no key or view here can be built, so the screen closes at once;
		// returning also skips listener registration.
		if (null == mDeviceModel) {
			MyToast.showLongToast(activity, R.string.getDeviceInfoFail, null);
			finish();
			return;
		}
		Log.i(TAG, "---------deviceId = " + mDeviceModel.deviceId + "----userId = " + app.getUserModel().userId + "-----mDeviceModel.softVersion = " + mDeviceModel.softVersion);

		XImageLoader.displayBabyAvatar(avatarImageView, mDeviceModel.deviceId);
		localVersionTextView.setText(mDeviceModel.softVersion);

		initView();

		// Registered only after the first initView; unregistered in onDestroy.
		SharedPreferences sp = SPUtil.getUserInfoSP(this);
		sp.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Switches to the spinner view and sends the current softVersion to XHttpApi.checkFirmware.
	 */
	private void checkUpdate(){
		isCheckWatchUpdate = true;
		showCheckingUpdate();

		String userId_md5 = StringUtil.getMd5(mDeviceModel.iMei);
		String watchName = "READBOY_" + mDeviceModel.deviceType.toUpperCase();
		Log.i(TAG, "-----ggg-----checkVersion mid = " + userId_md5);
		XHttpApi.checkFirmware(mDeviceModel.softVersion, new checkFirmwareCallback());
	}

	/**
	 * Reply handler for checkUpdate: status 1000 caches the new release, 1004 or 1005 shows the
	 * up-to-date text, and any other status or unreadable body shows the error text; every
	 * non-1000 path also calls clearSpFotaKey.
	 */
	private class checkFirmwareCallback extends RequestCallback<String>{
		@Override
		public void onError(Throwable ex, boolean isOnCallback) {
			if(isCheckWatchUpdate && !activity.isFinishing() && mDeviceModel != null){
				isCheckWatchUpdate = false;
				// Errors other than an HttpException show the check error. An HttpException body is
				// read as JSON with a status field.
				if (!(ex instanceof HttpException)) {
					showCheckUpdateMsg(getString(R.string.fota_check_update_error));
					return;
				}
				// The error body from getResult is parsed; a body that is not JSON or lacks status
				// throws JSONException and ends in the error text.
				HttpException httpException = (HttpException) ex;
				try {
					JSONObject json = new JSONObject(httpException.getResult());
					int status = json.getInt("status");
					if(status == 1004 || status == 1005){
						showCheckUpdateMsg(getString(R.string.fota_is_new_version_now));
						clearSpFotaKey();
					}else{
						showCheckUpdateMsg(getString(R.string.fota_check_update_error));
						clearSpFotaKey();
					}
				} catch (JSONException e) {
					showCheckUpdateMsg(getString(R.string.fota_check_update_error));
					clearSpFotaKey();
				}
			}
		}

		@Override
		public void onSuccess(String o) {
			if(isCheckWatchUpdate && !activity.isFinishing() && mDeviceModel != null){
				try {
					// If parsing throws here, the pending flag is cleared in the catch instead of
					// on the next line.
					JSONObject json = new JSONObject(o);
					isCheckWatchUpdate = false;
					int status = json.getInt("status");
					if (status == 1000) {
						//找到新版本。
						JSONObject version = json.getJSONObject("version");
						JSONObject releaseNotes = json.getJSONObject("releaseNotes");
						SPUtil.setString(activity, SPUtil.FOTA_VERSION_CONTENT + mDeviceModel.deviceId, releaseNotes.getString("content"));
						SPUtil.setBoolean(activity, SPUtil.FOTA_HAS_NEW_VERSION + mDeviceModel.deviceId, true);
						SPUtil.setString(activity, SPUtil.FOTA_OLD_VERSION_NAME + mDeviceModel.deviceId, mDeviceModel.softVersion);
						SPUtil.setString(activity, SPUtil.FOTA_NEW_VERSION_NAME + mDeviceModel.deviceId, version.getString("versionName"));
						SPUtil.setString(activity, SPUtil.FOTA_NEW_VERSION_URL + mDeviceModel.deviceId, version.getString("deltaUrl"));
						SPUtil.setString(activity, SPUtil.FOTA_NEW_VERSION_MD5 + mDeviceModel.deviceId, version.getString("md5sum"));

						showNewVersionContent(false);
					} else {
						if(status == 1004 || status == 1005){
							Log.i(TAG, "-----ggg----- Dernière version déjà installé.");
							showCheckUpdateMsg(getString(R.string.fota_is_new_version_now));
							clearSpFotaKey();
						}else{
							Log.i(TAG, "-----ggg----- Erreur de détection Firmware");
							showCheckUpdateMsg(getString(R.string.fota_check_update_error));
							clearSpFotaKey();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					isCheckWatchUpdate = false;
					showCheckUpdateMsg(getString(R.string.fota_check_update_error));
					clearSpFotaKey();
				}
			}
		}
	}
	
	/**
	 * Apart from the log line, only hands this device to SPUtil.dealDeviceUpdateSuc.
	 */
	private void clearSpFotaKey(){
		Log.i(TAG, "-----------------hasNewVersion = " + hasNewVersion + "----id = " + mDeviceModel.deviceId);
		SPUtil.dealDeviceUpdateSuc(activity, mDeviceModel.deviceId);
	}

	@Event(value = R.id.btn_update, type = View.OnClickListener.class)
	private void updateOnClick(View v) {
		// Any earlier confirm dialog is dismissed first so the field holds a single live dialog;
		// confirming opens WifiFirmwareActivity with request code 130.
		dealMyTwoBtnDialog();
		mTwoBtnDialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn, new MyDialogCallback() {
			@Override
			public void confirm(){
				Intent intent = new Intent(activity, WifiFirmwareActivity.class);
				startActivityForResult(intent, 130);
			}
		});
		mTwoBtnDialog.setContent(R.string.fota_areYouSureToUpdateWatch);
		mTwoBtnDialog.setBtnText(R.string.fota_do_update, R.string.cancel);
		mTwoBtnDialog.setTitle(R.string.prompt);
		mTwoBtnDialog.setCancelable(false);//表示对话框不能被取消
		mTwoBtnDialog.setCanceledOnTouchOutside(true);
		mTwoBtnDialog.show();
	}
	
	@Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Only request 130 from updateOnClick is handled, and the update is sent only when
		// isWifiSet accepts the result code.
		if (requestCode == 130) {
			boolean wifi_setted = isWifiSet(resultCode);
			if(wifi_setted){
				processUpdateWatch();
			}
		}
	}
	
	/**
	 * Returns true only for result code 130; any other code, including a cancelled screen, shows a
	 * one-button notice and returns false.
	 */
	private boolean isWifiSet(int resultCode){
		if(resultCode == 130){
			return true;
		}else{
			//此时：WiFi未设置，或取消了设置。
			dealMyOneBtnDialog();
			mOneBtnDialog = new OneBtnDialog(activity, null);
			mOneBtnDialog.setTitle(R.string.wifi_not_connect_dialog_title);
			mOneBtnDialog.setContent(R.string.wifi_not_connect_dialog_content);
			mOneBtnDialog.setCanceledOnTouchOutside(false);
			mOneBtnDialog.show();
			return false;
		}
	}

	/**
	 * Builds the command purely from the cached per-device keys, so it depends on a successful
	 * check having stored them; a JSONException while building is only printed and the command is
	 * still sent with the fields added so far.
	 */
	private void processUpdateWatch(){
		TaskDialog.getInstance(activity).startProgress(R.string.fota_seningUpdateCmdToWatch);

		JSONObject json = new JSONObject();
		try {
			json.put("uuid", app.getUserModel().userId);
			json.put("version1", SPUtil.getString(activity, SPUtil.FOTA_OLD_VERSION_NAME + mDeviceModel.deviceId));
			json.put("version2", SPUtil.getString(activity, SPUtil.FOTA_NEW_VERSION_NAME + mDeviceModel.deviceId));
			json.put("url", SPUtil.getString(activity, SPUtil.FOTA_NEW_VERSION_URL + mDeviceModel.deviceId));
			json.put("md5", SPUtil.getString(activity, SPUtil.FOTA_NEW_VERSION_MD5 + mDeviceModel.deviceId));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Both callbacks end by passing a message to TaskDialog.successGapTips.
		PushApi.sendCmdToDev(pushService.getPushManager(), mDeviceModel.deviceId, "update", json, new PushInterface() {
			@Override
			public void pushSuc(String cmd, String serial, int code, String data, String response) {
				String errMsg = getString(R.string.fota_doUpdate_fail);
				try {
					JSONObject json = new JSONObject(data);
					// optInt gives 0 when "n" is absent, so a reply without it counts as accepted
					// like 0 and -1. A data value that is not JSON falls through to the generic failure
					// text.
					int n = json.optInt("n");
					if (0 == n || -1 == n) {
						// This time is what SPUtil.isOverTime checks in initView, and the updating
						// flag keeps the button locked across reopenings until then.
						SPUtil.setActionTime(activity, SPUtil.FOTA_WATCH_UPDATE_TIME + mDeviceModel.deviceId);
						SPUtil.setBoolean(activity, SPUtil.FOTA_WATCH_UPDATING + mDeviceModel.deviceId, true);
						showUpdating(true);
						TaskDialog.getInstance(activity).successGapTips(R.string.fota_do_updating);
						return;
					} else if(-2 == n){
						errMsg = getString(R.string.fota_doUpdate_fail_error);
					} else if(-3 == n){
						errMsg = getString(R.string.fota_doUpdate_fail_low_power);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				TaskDialog.getInstance(activity).successGapTips(errMsg);
			}

			@Override
			public void pushFail(String cmd, String serial, int errorCode, String err) {
				// The push layer's err string is shown unchanged.
				TaskDialog.getInstance(activity).successGapTips(err);
			}
		});
	}

	/**
	 * Checking, message and release content are three exclusive states; each of these methods sets
	 * all three containers so no earlier state stays visible.
	 */
	private void showCheckingUpdate(){
		progressView.setVisibility(View.VISIBLE);
		checkUpdateMsgTextView.setVisibility(View.INVISIBLE);
		contentParentsView.setVisibility(View.INVISIBLE);
	}

	private void showCheckUpdateMsg(String msg){
		progressView.setVisibility(View.INVISIBLE);
		checkUpdateMsgTextView.setVisibility(View.VISIBLE);
		contentParentsView.setVisibility(View.INVISIBLE);
		checkUpdateMsgTextView.setText(msg);
	}

	/**
	 * Name and notes come from the cache written by onSuccess, not from a reply, which lets
	 * initView show them without a server answer.
	 */
	private void showNewVersionContent(boolean isUpdating){
		progressView.setVisibility(View.INVISIBLE);
		checkUpdateMsgTextView.setVisibility(View.INVISIBLE);
		contentParentsView.setVisibility(View.VISIBLE);

		String newVersionName = SPUtil.getString(this, SPUtil.FOTA_NEW_VERSION_NAME + mDeviceModel.deviceId);
		updateVersionTextView.setText(getString(R.string.fota_canupdate_version) + newVersionName);
		String versionContent = SPUtil.getString(this, SPUtil.FOTA_VERSION_CONTENT + mDeviceModel.deviceId);
		versionContentTextView.setText(versionContent);

		showUpdating(isUpdating);
	}
	
	/**
	 * Locking the button while an update runs keeps the command from being sent again from this
	 * screen.
	 */
	private void showUpdating(boolean isUpdating){
		if(isUpdating){
			updateBtn.setEnabled(false);
			updateBtn.setText(R.string.fota_do_updating);
		}else{
			updateBtn.setEnabled(true);
			updateBtn.setText(R.string.fota_do_update);
		}
	}
	
	@Event(value = R.id.tvback, type = View.OnClickListener.class)
    private void tvbackOnClick(View v) {
		backToLastScene();
    }
	
	@Override  
    public void onBackPressed() {
		Log.i(TAG, "------onBackPressed----------");
		backToLastScene();
    }
	
	private void backToLastScene(){
		finish();
	}
	
	/**
	 * Every exit, whether back key or toolbar back, reports result 129 with an empty Intent and
	 * slides out to the right.
	 */
	@Override
	public void finish() {
		setResult(129, new Intent());
        super.finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

    @Override  
    public void onPause() {
		super.onPause();
    }  
      
    @Override  
    public void onResume() {
		super.onResume();  
    }
	
	@Override  
	protected void onDestroy() {
		super.onDestroy();
		
		SharedPreferences sp = SPUtil.getUserInfoSP(this);
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Dismisses and drops the old dialog before a new one replaces the field.
	 */
	private void dealMyTwoBtnDialog(){
		if(mTwoBtnDialog != null){
			mTwoBtnDialog.dismiss();
			mTwoBtnDialog = null;
		}
	}

	private void dealMyOneBtnDialog(){
		if(mOneBtnDialog != null){
			mOneBtnDialog.dismiss();
			mOneBtnDialog = null;
		}
	}
}
