/*
 * Shows a splash screen, then opens the next screen after LOAD_SUM_TIME from creation. onCreate
 * reads the stored agreement flags and credentials to set isLoginSuc and showedPolicy, then
 * dealNextStep schedules REDIRECT_MESSAGE for the remaining time. redirectTo shows a logout dialog
 * when the app's connection status is -2. Otherwise it opens the intro, login or main screen and
 * finishes. Buttons on the layout bind, unbind, start or stop the push service, or send a message
 * through it.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.calvotor.net.util.XHttpApi;
import com.calvotor.util.MyResUtil;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = StartActivity.class.getSimpleName();
	private String token, phone, password;
	private static final int REDIRECT_MESSAGE = 1000;
	private static final int GOTO_GUIDE_MESSAGE = 1001;
	private static final long CHANGE_BG_TIME = 1500;
	/**
	 * Minimum time the splash stays visible, in milliseconds from startTime.
	 */
	private static final long LOAD_SUM_TIME = 2200;
	private RelativeLayout bgLayout;
	private int versionCode;
	private long startTime;
	private Boolean isTouched = false;
	/**
	 * Stays true only when both the terms and the privacy flags are stored as accepted; false
	 * routes to the intro screen.
	 */
	private boolean showedPolicy = true;
	private boolean isLoginSuc = false;//是否登录成功


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Log.i(TAG, "----------------屏幕密度 = " + MyResUtil.getScreenDensityDpi(this) + "--- = " + MyResUtil.getScreenDensity(activity) + "----w = " + MyResUtil.getScreenWidth(activity) + "---h = " + MyResUtil.getScreenHeight(activity));
		setContentView(R.layout.activity_start);
		findViewById(R.id.bind).setOnClickListener(this);
		findViewById(R.id.unbind).setOnClickListener(this);
		findViewById(R.id.nextactivity).setOnClickListener(this);
		findViewById(R.id.exit).setOnClickListener(this);
		findViewById(R.id.start).setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);
		bgLayout = findViewById(R.id.bg);
		messageHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
			}
		}, CHANGE_BG_TIME);
		startTime = System.currentTimeMillis();
		// Credentials are read only when both agreements were accepted. Login counts as done when
		// phone and token are both non-empty; the password takes no part in that check.
		if (SPUtil.getBoolean(activity, SPUtil.AGREEMENT_TOS, false) && SPUtil.getBoolean(activity, SPUtil.AGREEMENT_POLICY, false)) {//获取本地保存的用户信息
			phone = SPUtil.getUsername(this);
			password = SPUtil.getPassword(this);
			token = SPUtil.getAuthToken(this);
			if(!StringUtil.isEmpty(phone) && !StringUtil.isEmpty(token)){
				isLoginSuc = true;
			}
		}
		if (!SPUtil.getBoolean(activity, SPUtil.AGREEMENT_TOS, false)) {
			showedPolicy = false;
		}
		if (!SPUtil.getBoolean(activity, SPUtil.AGREEMENT_POLICY, false)) {
			showedPolicy = false;
		}
		dealNextStep();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending REDIRECT_MESSAGE so a splash destroyed early does not open the next
		// screen.
		messageHandler.removeCallbacksAndMessages(null);
		Log.i(TAG, "-------------onDestroy");
	}
	
	/**
	 * 处理启动后的跳转
	 */
	private void dealNextStep(){
		// Example: if onCreate took 150 ms, sub is 2200 - 150 = 2050 and the redirect waits 2050
		// ms. sub <= 0 redirects at once. sub > 2200 only happens if the clock went back, and the
		// wait is then capped at 2200.
		long used = System.currentTimeMillis() - startTime;
		long sub = LOAD_SUM_TIME - used;
		if (sub <= 0) {
			redirectTo();
		} else if (sub > LOAD_SUM_TIME) {
			messageHandler.sendEmptyMessageDelayed(REDIRECT_MESSAGE, LOAD_SUM_TIME);
		} else {
			messageHandler.sendEmptyMessageDelayed(REDIRECT_MESSAGE, sub);
		}
	}

	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REDIRECT_MESSAGE:
				redirectTo();
				break;
			case GOTO_GUIDE_MESSAGE:// 跳到引导页
				Intent intent = new Intent();
				// The guide screen receives the version code and entry way 0.
				intent.putExtra("curversion", versionCode);
				intent.putExtra("gotoguideway", 0);
				StartActivity.this.startActivity(intent);
				StartActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
				break;
			}
		}
	};

	private void redirectTo() {
		// -2 marks a forced logout: the stored reason, or the default string, is shown in a dialog
		// and the splash does not navigate.
		if(app.connectStatus == -2){// 被踢下线
			String reason = SPUtil.getStringWithDefault(activity, SPUtil.FORCED_LOGOUT_REASON, getString(R.string.logout_invalid));
			app.showLogoutDialog(reason);
		}else {
			Intent intent = new Intent();
			// The intro opens unless it was seen and both agreements were accepted. Otherwise a
			// logged-in user reports acceptance for the phone and goes to the main screen; anyone
			// else goes to login.
			if(SPUtil.getBoolean(activity, SPUtil.INTRODUCE_SCENE, false) && showedPolicy){
				if (isLoginSuc){// 登录成功，就跳转到首页
					XHttpApi.acceptAgreement(phone);
					intent.setClass(this, MainActivity.class);
				}else{
					intent.setClass(this, LoginActivity.class);
				}
			} else {
				intent.setClass(this, IntroduceActivity.class);
			}

			// The notification permission check runs before the next screen starts and this one
			// finishes.
			checkNotificationPermission();

			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bind:
				bindPushService();
				break;
			case R.id.unbind:
				unbindPushService();
				break;
			case R.id.start:
				startService(new Intent(StartActivity.this, PushService.class));
				break;
			case R.id.stop:
				stopService(new Intent(StartActivity.this, PushService.class));
				break;
			case R.id.exit:
				if (pushService != null) {
					JSONObject object = new JSONObject();
					try {
						// The exit button sends the JSON object {"q":"d"} through the push
						// service, only when a service is bound.
						object.put("q", "d");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					pushService.sendMessage(object.toString());
				}
				break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed; only ACTION_DOWN records that the screen was touched.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			isTouched = true;
		}
		return true;
	}
 }
