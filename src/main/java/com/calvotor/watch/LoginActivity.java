/*
 * Runs a phone-and-password login screen that hands the real login to an application service and
 * waits for its answer as local broadcasts. executeLogin checks the inputs and the network, then
 * starts the "login" service action and shows a progress dialog. NativeReceiver handles the
 * answer: it shows the failure reason, or on success opens MainActivity, reports agreement
 * acceptance and finishes. A background thread builds a phone-to-userId map from stored user
 * files, and judgeToLoadAvatar reads that map off the main thread and posts the avatar change back
 * through mHandler. lastAvatarPhone lets only the newest lookup change the image.
 */
package com.calvotor.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.calvotor.dialog.OneBtnDialog;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.model.UserModel;
import com.calvotor.net.util.RequestCallback;
import com.calvotor.net.util.XHttpApi;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.FileUtil;
import com.calvotor.util.InputMethodUtil;
import com.calvotor.util.MyStatusBarUtil;
import com.calvotor.util.NetworkUtil;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;

import java.util.HashMap;
import java.util.List;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LoginActivity extends SwipeBackAppCompatActivity
		implements View.OnClickListener {

	private static final String TAG = LoginActivity.class.getSimpleName();
	private PushService pushService;
	private OneBtnDialog mOneBtnDialog;

	@ViewInject(R.id.avatar_img)
	private ImageView avatar_img;

	@ViewInject(R.id.loginphoneinput)
	private IntlPhoneInput loginPhoneInput;

	@ViewInject(R.id.delete_username)
	private ImageView deleteUsernameView;

	@ViewInject(R.id.txtpassword)
	private EditText txtpassword;

	@ViewInject(R.id.delete_password)
	private ImageView deletePasswordView;

	@ViewInject(R.id.btnLogin)
	private Button btnLogin;

	/**
	 * Starts as the username saved by SPUtil and is the number the map-building thread looks up
	 * first; after a successful login it holds the number that was logged in.
	 */
	private String phone;
	/**
	 * userId whose avatar is currently shown, set only when a lookup finds a stored user.
	 */
	private String userId = "";

	/**
	 * True while the default image is shown; judgeToLoadAvatar resets to the default only when
	 * this is false, so repeated misses do not reload the same resource.
	 */
	private boolean hasSetDefault = true;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * worker threads run on the UI thread and may touch views.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Maps phone to userId; every read and write is synchronized on the map itself because a
	 * filling thread and lookup threads use it at the same time.
	 */
	private HashMap<String, String> userIdMap = new HashMap<>();
	// The number of the latest avatar lookup; an older lookup's result is not shown.
	private String lastAvatarPhone;

	@Event(R.id.btn_delete_username)
	private void btnDeleteUsernameOnClick(View v) {

	}

	@Event(R.id.btn_delete_password)
	private void btnDeletePasswordOnClick(View v) {
		txtpassword.setText("");
	}

	@Event(R.id.forget)
	private void btnForgetOnClick(View v) {
		// The extra holds the current number with "+" replaced by "00", for example "+33612345678"
		// becomes "0033612345678", or "" when the field is empty.
		final Intent intent = new Intent(activity, LoginForget1_Activity.class);
		intent.putExtra("username",
				StringUtil.isEmpty(loginPhoneInput.getNumber())
						? ""
						: loginPhoneInput.getNumber().replace("+", "00"));
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, 0);
	}

	@Event(R.id.reg)
	private void btnRegOnClick(View v) {
		// Registration is refused without a network, while the forgotten-password screen is opened
		// without this check.
		if (!NetworkUtil.isNetworkConnect(activity)) {
			TaskDialog.getInstance(activity).startGapTips(R.string.no_network_please_check);
		} else {
			final Intent intent = new Intent(activity, LoginReg1_Activity.class);
			intent.putExtra("username",
					StringUtil.isEmpty(loginPhoneInput.getNumber())
							? ""
							: loginPhoneInput.getNumber().replace("+", "00"));
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, 0);
		}
	}

	/**
	 * 停止连接服务
	 */
	@Event(R.id.disconnectService)
	private void disconnectOnClick(View v) {
		SWApplication.getInstance().startActionService("disconnect");
	}

	/**
	 * 开启连接服务
	 */
	@Event(R.id.connectService)
	private void connectOnClick(View v) {
		SWApplication.getInstance().startActionService("connect");
	}

	/**
	 * Sends the typed number and password to the login service; the outcome is not returned here
	 * but arrives later as a broadcast to NativeReceiver.
	 */
	private void executeLogin() {
		String phone = "";
		// Only a number the input reports as valid is used; an invalid one leaves phone as "" and
		// gets the same "please enter" tip as an empty field.
		if (loginPhoneInput.isValid()) {
			phone = loginPhoneInput.getNumber();
		}
		Log.i(TAG, "-----------------phone: " + phone);
		// Kept in the field so onPostCreate and this method share one value.
		password = txtpassword.getText().toString();
		if (StringUtil.isEmpty(phone) || StringUtil.isEmpty(password)) {
			TaskDialog.getInstance(activity).startGapTips(R.string.pleaseEnterEdit);
			return;
		}
		InputMethodUtil.hideInputMethod(activity);
		if (!NetworkUtil.isNetworkConnect(activity)) {
			TaskDialog.getInstance(activity).startGapTips(R.string.no_network_please_check);
		} else {
			String serial = PushApi.getSerial();
			Log.i(TAG, "---------serial = " + serial);
			// Unlike the forgot and register extras, the number is passed exactly as getNumber
			// returns it, together with the device serial from PushApi.
			SWApplication.getInstance().startActionService("login",
					"username", phone,
					"password", password,
					"serial", serial);
			// The progress dialog shown here is followed by the tip that the matching broadcast
			// handler shows through the same TaskDialog.
			TaskDialog.getInstance(activity).startProgress(getString(R.string.login_ing));
		}
	}

	@Event(R.id.show_privacy_tv)
	private void showPrivacyOnClick(View v) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra(WebViewActivity.TITLE,
				getResources().getString(R.string.settingPrivacyClause));
		intent.putExtra(WebViewActivity.URL,
				getResources().getString(R.string.settingPrivacyClauseLink));
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Event(R.id.show_tos_tv)
	private void showTOSOnClick(View v) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra(WebViewActivity.TITLE,
				getResources().getString(R.string.settingTermsOfService));
		intent.putExtra(WebViewActivity.URL,
				getResources().getString(R.string.settingTermsOfServiceUrl));
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	private String password;

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.keep, R.anim.push_down_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			case R.id.bind:
				bindPushService();
				break;
			case R.id.unbind:
				unbindPushService();
				break;
			case R.id.start:
				startService(
						new Intent(LoginActivity.this, PushService.class));
				break;
			case R.id.stop:
				stopService(
						new Intent(LoginActivity.this, PushService.class));
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		x.view().inject(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TaskDialog.getInstance(activity).success();
		try {
			// Nulling the receiver after unregistering means a second pass unregisters nothing;
			// any exception from unregistering is ignored.
			if (mReceiver != null) {
				LocalBroadcastManager.getInstance(this);
				app.lbm.unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		} catch (Exception e) {

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		MyStatusBarUtil.initSystemBar(activity, R.color.title_bg);

		loginPhoneInput.setOnValidityChange(phoneInputListener);
		txtpassword.addTextChangedListener(passwordWatcher);

		// The region is taken from the saved number before setNumber, so the country selector
		// matches the restored number.
		phone = SPUtil.getUsername(this);
		if (phone != null && !phone.isEmpty()) {
			loginPhoneInput.setEmptyDefault(getPhoneIso(phone));
			loginPhoneInput.setNumber(phone);
		}
		// On a new instance password is still null, which TextView shows as empty text, so a saved
		// number moves the focus to the password field below.
		txtpassword.setText(password);

		hasSetDefault = true;
		if (!StringUtil.isEmpty(phone) && StringUtil.isEmpty(password)) {
			txtpassword.requestFocus();
		}
		// These actions are the replies the login service broadcasts; they are registered here and
		// unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		// 结束activity
		filter.addAction("com.calvotor.childwatchw.finishActivity");
		// 登录失败
		filter.addAction("loginfail");
		// 正在登录
		filter.addAction("logining");
		// 登录成功
		filter.addAction("loginsuc");
		// 登录重复
		filter.addAction("loginrepeat");
		mReceiver = new NativeReceiver();
		app.lbm.registerReceiver(mReceiver, filter);
		txtpassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// Either the GO action or an Enter key triggers login; with a key event, only
				// ACTION_DOWN logs in so the matching key-up does not send a second request, and
				// true is returned in both cases to consume the key.
				if ((actionId == EditorInfo.IME_ACTION_GO)
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						executeLogin();
					}
					return true;
				}
				return false;
			}
		});
		app.clearAllScene();

		// Build the phone -> userId map from the locally stored user files
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> mUserFileList = FileUtil.getUserFileList(activity);
				// The map is cleared and refilled under one lock, so a lookup waits and never sees
				// a half-built map; files without both a userId and a phone are skipped, and a
				// phone found twice keeps the later file's userId.
				synchronized (userIdMap) {
					userIdMap.clear();
					for (int i = 0, len = mUserFileList.size(); i < len; i++) {
						UserModel model = UserModel.getModelWithPath(activity, mUserFileList.get(i));
						if (!StringUtil.isEmpty(model.userId) && !StringUtil.isEmpty(model.phone)) {
							userIdMap.put(model.phone, model.userId);
						}
					}
				}
				// The first avatar lookup for the saved number runs only after the map is filled,
				// and on the main thread because judgeToLoadAvatar writes lastAvatarPhone and may
				// change the image.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						judgeToLoadAvatar(phone);
					}
				});
			}
		}).start();

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				executeLogin();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Lifting a finger anywhere the activity receives the touch hides the keyboard; returning
		// true consumes the event.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			InputMethodUtil.hideInputMethod(activity);
		}
		return true;
	}

	/**
	 * Runs on each validity change of the phone input: shows the clear icon when a number exists
	 * and looks up the avatar using the "00" form of the number, so "" (no number) falls back to
	 * the default image.
	 */
	IntlPhoneInput.IntlPhoneInputListener phoneInputListener = new IntlPhoneInput.IntlPhoneInputListener() {
		@Override
		public void done(View view, boolean isValid) {
			String phoneNumber = "";
			if (loginPhoneInput.getNumber() == null || loginPhoneInput.getNumber().isEmpty()) {
				deleteUsernameView.setVisibility(View.INVISIBLE);
			} else {
				phoneNumber = loginPhoneInput.getNumber().replace("+", "00");
				deleteUsernameView.setVisibility(View.VISIBLE);
			}
			judgeToLoadAvatar(phoneNumber);
		}
	};

	TextWatcher usernameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.toString().isEmpty()) {
				deleteUsernameView.setVisibility(View.INVISIBLE);
			} else {
				deleteUsernameView.setVisibility(View.VISIBLE);
			}
			judgeToLoadAvatar(s.toString());
		}

	};

	/**
	 * Shows the password clear icon only while the password field has text.
	 */
	TextWatcher passwordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (txtpassword.getText().toString().isEmpty()) {
				deletePasswordView.setVisibility(View.INVISIBLE);
			} else {
				deletePasswordView.setVisibility(View.VISIBLE);
			}
		}

	};

	/**
	 * The flag is set together with the image so judgeToLoadAvatar knows no user avatar is shown.
	 */
	private void setDefaultAvatar() {
		hasSetDefault = true;
		avatar_img.setImageResource(R.drawable.head_default_user);
	}

	private NativeReceiver mReceiver;

	/**
	 * Receives the login service replies registered in onPostCreate and the request to close this
	 * screen.
	 */
	private class NativeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			String action = intent.getAction();
			switch (action) {
				case "loginfail": {
					String reason = intent
							.getStringExtra("broadcastResult");
					Log.i(TAG, "----------BC_ACTION_LOGINFAIL---reason = " + reason);
					// A failure reason stays for 3000 ms, while a repeated-login reason uses the
					// dialog's default duration.
					TaskDialog.getInstance(activity).successGapTips(reason, 3000L, null);
				}
				break;
				case "loginrepeat": {
					String reason = intent
							.getStringExtra("broadcastResult");
					Log.i(TAG, "----------BC_ACTION_LOGIN_REPEAT---reason = " + reason);
					TaskDialog.getInstance(activity).successGapTips(reason);
				}
				break;
				case "loginsuc": {
					TaskDialog.getInstance(activity).startGapTips(R.string.login_suc);
					Intent intentMain = new Intent(activity, MainActivity.class);
					startActivity(intentMain);
					overridePendingTransition(R.anim.fade, R.anim.hold);
					// The field is refreshed from the input before reporting agreement acceptance,
					// and the activity finishes after MainActivity has been started.
					phone = loginPhoneInput.getNumber();
					XHttpApi.acceptAgreement(phone);
					finish();
				}
				break;
				case "com.calvotor.childwatchw.finishActivity":
					//结束自身Activity
					finish();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Parses with "FR" as the default region, so a number without a country prefix such as
	 * "0612345678" is read as French and gives "FR"; a prefixed "+44..." number gives its own
	 * region, and a parse failure gives "".
	 */
	private String getPhoneIso(String phoneNumber) {

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber phone = null;
		try {
			phone = phoneUtil.parse(phoneNumber, "FR");
		} catch (Exception e) {
			Log.e(TAG, "Error while getting phone's iso");
		}
		if (phone != null) {
			return phoneUtil.getRegionCodeForNumber(phone);
		}
		return "";
	}

	private void judgeToLoadAvatar(final String phoneNumber) {
		// Recorded before any check, so even an empty or out-of-range number makes every pending
		// older lookup discard its result.
		lastAvatarPhone = phoneNumber;
		if (StringUtil.isEmpty(phoneNumber)
				|| phoneNumber.length() < Constant.PHONE_USERNAME_MIN || phoneNumber.length() > Constant.PHONE_LENGTH_MAX) {
			// Numbers that are empty or outside PHONE_USERNAME_MIN..PHONE_LENGTH_MAX characters
			// never reach the map; the image is only reset if a user avatar is showing.
			if (!hasSetDefault) {
				setDefaultAvatar();
			}
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				final String userId;
				synchronized (userIdMap) {
					userId = userIdMap.get(phoneNumber);
				}
				// A stored user for this number gets its avatar shown; userId and the flag are
				// written on the main thread inside the posted runnable.
				if (!StringUtil.isEmpty(userId)) {
					// The posted runnable shows the avatar only if this number is still the
					// latest one requested.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!phoneNumber.equals(lastAvatarPhone)) {
								return;
							}
							LoginActivity.this.userId = userId;
							hasSetDefault = false;
							XImageLoader.displayUserAvatar(avatar_img, userId);
						}
					});
				} else {
					// No stored user: the image is reset to the default, but only when a user
					// avatar is showing and this number is still the latest one requested.
					if (!hasSetDefault) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!phoneNumber.equals(lastAvatarPhone)) {
									return;
								}
								setDefaultAvatar();
							}
						});
					}
				}
			}
		}).start();
	}

	@Event(R.id.btnRemoveUser)
	private void btnRemoveOnClick(View view) {
		removeUser();
	}

	/**
	 * Asks the server to remove the account for the current number in its "00" form and shows the
	 * error message or the server's reply; nothing happens when the field is empty.
	 */
	private void removeUser() {
		String phone = StringUtil.isEmpty(loginPhoneInput.getNumber())
				? ""
				: loginPhoneInput.getNumber().replace("+", "00");
		if (StringUtil.isEmpty(phone)) {
			return;
		}
		TaskDialog.getInstance(activity).startProgress("Votre compte est en cours d'annulation...");
		XHttpApi.removeUser(phone, new RequestCallback<String>() {
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				TaskDialog.getInstance(activity).successGapTips(ex.getMessage());
			}

			@Override
			public void onSuccess(String result) {
				TaskDialog.getInstance(activity).successGapTips(result);
			}
		});
	}
}
