/*
 * Base for plain Activity screens. onCreate stores this activity, the application and the
 * application's push service, and registers the screen with AppManager, which onDestroy asks to
 * finish it. Subclasses can bind to PushService through the shared serviceConnection; a connection
 * replaces pushService and sets serviceBound, and a disconnect or unbind clears it. Helpers ask
 * for the notification permission on Android 13 and later, showing an explanation dialog first
 * when the system advises it, and ask for a fixed set of permissions in one call.
 */
package com.calvotor.watch;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.dialog.WebviewCheckboxDialog;
import com.calvotor.util.AppManager;

public class BaseActivity extends Activity {

	private String TAG=BaseActivity.class.getSimpleName();
    protected WebviewCheckboxDialog webviewDialog;
	/**
	 * Request codes for the two permission requests. onRequestPermissionsResult does not look at
	 * them and only calls super.
	 */
	private int ALL_PERMISSIONS=1002;
	private int NOTIFICATION_PERMISSION=1003;
	protected Activity activity;
	protected PushService pushService;
	protected SWApplication app;
	protected boolean serviceBound;

	/**
	 * Only a PushService.PushBinder sets the service. Any other binder leaves both pushService and
	 * serviceBound unchanged.
	 */
	protected ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			if (service instanceof PushService.PushBinder) {
				pushService = ((PushService.PushBinder) service).getService();
				serviceBound = true;
			}

		}

		public void onServiceDisconnected(ComponentName arg0) {
			// After a disconnect, pushService is null, so code that uses it must check for null.
			pushService = null;
			serviceBound = false;
		}

	};

	/**
	 * 获取权限
	 */
	private void requestNotificationPermission() {
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.POST_NOTIFICATIONS},
				NOTIFICATION_PERMISSION);
	}
	void checkNotificationPermission() {
		// POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions do
		// nothing here. If the permission is already granted, nothing happens either.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// 检查通知权限是否已经授予
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				// 权限未授予，需要请求权限
				// 显示理由（可选）
				if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
					// 解释为什么需要这个权限
					TwoBtnDialog exitDialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn,new MyDialogCallback() {

						@Override
						public void confirm() {
											requestNotificationPermission();
						}
					});
					// Only the dialog's confirm button sends the request; cancelling asks for
					// nothing.
					exitDialog.setBtnText(R.string.OK,R.string.cancel);
					exitDialog.setContent(R.string.notification_explain);
					exitDialog.setTitle(R.string.information);
					exitDialog.show();
				} else {
					// 直接请求权限
					requestNotificationPermission();
				}
			}
		}
	}
	/**
	 * 获取权限
	 */
	protected void requestAllPermissions() {
		// Normal permissions in this list, such as INTERNET, are granted at install time, so the
		// system prompts only for the runtime ones.
		ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.ACCESS_NETWORK_STATE,
						Manifest.permission.INTERNET,
						Manifest.permission.WAKE_LOCK,
						Manifest.permission.READ_SMS,
						Manifest.permission.SEND_SMS,
						Manifest.permission.WRITE_SETTINGS,
						Manifest.permission.VIBRATE,
						Manifest.permission.SYSTEM_ALERT_WINDOW,
						Manifest.permission.READ_LOGS,
						Manifest.permission.MODIFY_AUDIO_SETTINGS,
						Manifest.permission.PROCESS_OUTGOING_CALLS,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE
				}, ALL_PERMISSIONS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	protected void bindPushService() {
		// serviceBound becomes true only when onServiceConnected runs, which happens after
		// bindService returns. BIND_AUTO_CREATE starts the service if it is not running.
		if (serviceBound) return;
		Intent service = new Intent(BaseActivity.this, PushService.class);

		bindService(service, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
	}

	protected void unbindPushService() {
		try {
			if (serviceBound) {
				unbindService(serviceConnection);
				serviceBound = false;
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG,"-------------Service wasn't bound!");
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			Log.i(TAG,"----------------PERMISSIONS");
		super.onCreate(savedInstanceState);
		activity = this;
		app = (SWApplication)getApplication();
		// The application's push service is used until a binding, if any, replaces it.
		pushService = app.getPushService();
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
