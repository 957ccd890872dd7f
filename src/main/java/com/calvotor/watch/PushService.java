/*
 * Runs a long-lived Android service that holds a MINA push connection to the server, logs the user
 * in over it, and routes decrypted server messages either to pending request callbacks or to
 * push-notification handling. A login attempt goes through connectAndLogin, which checks
 * application.connectStatus and a single connecting thread, and then Login sends the credential or
 * token JSON. The reply is handled in executePushReceived and leads to postConnectionSuccessed and
 * loginSucInit, or to postConnectionFailed. Connection-state changes are posted to mHandler so
 * they run one at a time on the main thread, while data requests and local saves run on a
 * five-thread pool. connectionFailed schedules a RECONNECT_ALARM broadcast with a doubling delay,
 * and NativeReceiver answers it with autoLogin.
 */
package com.calvotor.watch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.BaseService;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushEventListener;
import com.calvotor.minapush.PushInterface;
import com.calvotor.minapush.PushManager;
import com.calvotor.minapush.ResultCode;
import com.calvotor.model.ContactsModel;
import com.calvotor.model.UserModel;
import com.calvotor.task.GetAllMessageCallable;
import com.calvotor.task.GetBindDevCallable;
import com.calvotor.task.GetDevContactsCallable;
import com.calvotor.task.GetDevInfoCallable;
import com.calvotor.task.MsgManager;
import com.calvotor.task.MsgProcessor;
import com.calvotor.task.SaveDevInfoCallable;
import com.calvotor.task.SimpleTaskInterface;
import com.calvotor.task.TaskInterface;
import com.calvotor.util.FileUtil;
import com.calvotor.util.InWakeLock;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.NetworkUtil;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends BaseService {
	/**
	 * The same action string builds the alarm PendingIntent and the NativeReceiver filter, so both
	 * must stay equal or the reconnect alarm reaches no one.
	 */
	private static final String			RECONNECT_ALARM				= "com.calvotor.childwatchw.RECONNECT_ALARM";
	/**
	 * First reconnect delay in seconds; connectionSuccessed puts mReconnectTimeout back to this
	 * value.
	 */
	private static final int			RECONNECT_AFTER				= 5;
	/**
	 * Upper bound in seconds for the doubled reconnect delay.
	 */
	private static final int			RECONNECT_MAXIMUM			= 30;
	private static final int			RECONNECT_TIMES				= 10;
	/**
	 * Total attempts setDeviceFocused makes before it gives up: one first try plus three retries.
	 */
	private static final int            SET_FOCUS_MAX               = 4;
	static final String		    TAG								= PushService.class.getSimpleName();

	/**
	 * Set in onCreate, so getInstance returns null before the service has been created.
	 */
	private static PushService			_this;

	/**
	 * Built once and reused, so the cancel in connectionFailed removes the alarm set by an earlier
	 * failure before a new one is set.
	 */
	private PendingIntent				mPAlarmIntent;
	private InWakeLock					mWakeLock;

	private ServiceExecutor				mExecutor;
	private PushBinder					mPushBinder					= new PushBinder();
	/**
	 * Non-null while a login thread runs; connectAndLogin refuses to start a second one until the
	 * thread's finally block clears it.
	 */
	Thread							mConnectingThread;

	private NativeReceiver				nativeReceiver;
	/**
	 * Stays null until initPushManager first runs; methods that pass it to PushApi assume a login
	 * or connect has happened.
	 */
	PushManager pushManager = null;
	/**
	 * Fixed pool shared by every request, save and contact update submitted from this service.
	 */
	private ExecutorService executorService;
	private HandlerThread				mHandlerThread;
	/**
	 * Created while the service object is constructed, which happens on the main thread, so
	 * runnables posted here run on the main looper.
	 */
	private Handler						mHandler					= new Handler();
	/**
	 * Counts failed focus attempts; setFocusDev resets it before each new request.
	 */
	int  setFocusCount = 0;
	/**
	 * Current reconnect delay in seconds, doubled after each scheduled alarm.
	 */
	private int                          mReconnectTimeout = RECONNECT_AFTER;
	private int                          mReconnectCount = 0;
	private Intent                       mAlarmIntent = new Intent(RECONNECT_ALARM);

	private boolean isTest = false;

	/**
	 * Filled asynchronously by the listener in onCreate; it stays null if that task fails or has
	 * not finished yet.
	 */
	private String firebaseToken = null;

	@Override
	public IBinder onBind(Intent paramIntent)
	{
		Log.i(TAG, "------------service---onBind()");
		// Bound clients receive PushBinder, whose getService hands back this service instance.
		return mPushBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i(TAG, "service onCreate--" + android.os.Process.myPid() + "-" + android.os.Process.myTid());
		_this = this;
		// Request code 0 and the same intent with FLAG_UPDATE_CURRENT resolve to one
		// PendingIntent, so set and cancel in connectionFailed act on a single alarm.
		mPAlarmIntent = PendingIntent.getBroadcast(this, 0, mAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_IMMUTABLE);

		nativeReceiver = new NativeReceiver();
		IntentFilter nativeFilter = new IntentFilter();
		nativeFilter.addAction(RECONNECT_ALARM);
		// Registered here and unregistered in onDestroy, so reconnect alarms are only handled
		// while the service is alive.
		registerReceiver(nativeReceiver, nativeFilter);

		mWakeLock = new InWakeLock((PowerManager) getSystemService(POWER_SERVICE));

		// The looper of this thread backs ServiceExecutor, so it must be started before
		// getExecutor is first called.
		mHandlerThread = new HandlerThread("LqnPushServiceExecutorThread");
		mHandlerThread.start();

		// Five worker threads run the PushApi requests and local saves submitted by the methods
		// below.
		executorService = Executors.newFixedThreadPool(5);

		setFocusCount = 0;

		// The token arrives asynchronously; Login uploads whatever value has been stored by the
		// time a login message is sent.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(@NonNull Task<String> task) {
						if (!task.isSuccessful()) {
							Log.w(TAG, "Fetching FCM registration token failed", task.getException());
							return;
						}

						// Get new FCM registration token
						firebaseToken = task.getResult();

						Log.d(TAG, "FCM registration token received");
					}
				});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG, "------------service---onDestroy()");
		// shutdownNow interrupts running tasks and drops queued ones before the connection is
		// closed.
		if (null != executorService) {
			executorService.shutdownNow();
			executorService = null;
		}

		if (pushManager != null) {
			pushManager.disConnect();
		}
		if (null != nativeReceiver)
		{
			unregisterReceiver(nativeReceiver);
			nativeReceiver = null;
		}
		// Quitting the looper thread also drops the executor bound to it, so getExecutor would
		// need a new looper afterwards.
		if (mHandlerThread != null) {
			mHandlerThread.quit();
			mExecutor = null;
			mHandlerThread = null;
		}
		// Releases any wake-lock holds still recorded by ServiceExecutor tasks.
		mWakeLock.reset();
	}

	@Override
	public void onRebind(Intent intent)
	{
		Log.i(TAG, "------------service---onRebind()");
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		Log.i(TAG, "service onStartCommand--" + android.os.Process.myPid() + "-" + android.os.Process.myTid());
		Log.i(TAG, "----------login-----init");
		// Firebase is initialised on each start command before any action that might log in and
		// upload the token.
		FirebaseApp.initializeApp(PushService.this.getApplicationContext());
		executeAction(intent);
		// START_STICKY lets the system restart the service with a null intent, which executeAction
		// ignores.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.i(TAG, "------------service---onUnbind()");
		return super.onUnbind(intent);
	}

	public static PushService getInstance()
	{
		return _this;
	}

	/**
	 * Created lazily on first use and tied to mHandlerThread's looper.
	 */
	private ServiceExecutor getExecutor() {
		if (mExecutor == null) {
			mExecutor = new ServiceExecutor(this, mHandlerThread.getLooper());
		}
		return mExecutor;
	}

	class PushBinder extends Binder
	{
		public PushService getService()
		{
			return PushService.this;
		}
	}

	public void registerLogin(String username, String password)
	{
		// 注册，而不是登录功能(username = Phone)
		application.isLoginUIAction = false;

		application.isNormalLogin = true;
		// Credentials are saved first so later reconnects through the stored values use the new
		// account.
		SPUtil.saveUsernameAll(_this, username);
		SPUtil.savePassword(_this, password);
		String userId = null;
		// The stored user id is dropped and userId stays null, so the login JSON carries no old
		// id.
		SPUtil.removeKey(_this, SPUtil.USER_ID);
		String serial = PushApi.getSerial();

		// isSignUp is true, so Login builds the credential login JSON rather than the token one.
		connectAndLogin(application.isLoginUIAction, application.isNormalLogin, true, username, password, serial, userId);
	}

	final void Login(final boolean isUiLogin, final boolean isNormalLogin, final String username, final String password, final String serial, final String userId)
	{
		// Network is checked again here because the connection may have been opened some time
		// before this send.
		if (!NetworkUtil.isNetworkConnect(SWApplication.getInstance().getApplicationContext())){
			PushService.this.postConnectionFailed(isUiLogin, serial, -1001, PushService.this.getApplicationContext().getString(R.string.NO_NETWORK));
			return;
		}
		// 连接服务器，并验证通过后，发送登录协议
		boolean isSend = false;
		if (isNormalLogin) {
			isSend = pushManager.sendMessage(PushApi.getLoginJson(_this, username, password, serial, userId).toString());
		} else {
			isSend = pushManager.sendMessage(PushApi.getTokenLoginJson(_this, username, password, serial, userId).toString());
		}
		// A failed send reports -1002; connectionFailed then schedules a reconnect only for
		// background logins.
		if (!isSend) {
			PushService.this.postConnectionFailed(isUiLogin, serial, -1002, PushService.this.getApplicationContext().getString(R.string.LOGIN_FAILED));
		} else {
			// 登录之后，上传当前手机token
			application.sendFirebaseToken(firebaseToken);
		}
	}

	/**
	 * connectStatus holds the login state: 0 logged in, 1 connecting, -1 failed, -2 forced logout.
	 * Anything else, such as -1, falls through and starts a new connecting thread.
	 */
	private void connectAndLogin(final boolean isUiLogin, final boolean isNormalLogin, final boolean isSignUp, final String username, final String password, final String serial, final String userId) {
		if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
			// Setting 1 before posting lets connectionFailed pass its 0-or-1 guard and broadcast
			// the -11 result; background logins with missing credentials return silently.
			if (isUiLogin) {
				application.connectStatus = 1;
				postConnectionFailed(isUiLogin, serial, -11, PushService.this.getApplicationContext().getString(R.string.USERNAME_PASSWORD_NULL));
			}
			return;
		}

		// A running login thread is reported again as connecting instead of starting a second one.
		if (null != mConnectingThread) {
			postConnecting();
			return;
		}

		if (application.connectStatus == 0) {
			// An already logged-in session is answered with a "loginrepeat" broadcast carrying the
			// success text.
			application.sendBroadcastMsg("loginrepeat",
					"broadcastResult", getString(R.string.login_suc));
			return;
		} else if (application.connectStatus == -2) {
			if (!isNormalLogin) {
				return;
			}
		} else if (application.connectStatus == 1) {
			postConnecting();
			return;
		}

		// The thread posts the connecting state, arms a 30 s login timeout, checks the network,
		// opens the connection and sends the login message; any failure is posted as a connection
		// failure.
		mConnectingThread = new Thread() {
			public void run() {
				try {
					postConnecting();
					// The timeout task is keyed by "login" and serial; loginSucInit removes it and
					// connectionFailed stops it, so -1009 is only posted when no reply settles the
					// attempt within 30 s.
					MsgManager.startMsgTask("login", serial, 30 * 1000, new MsgProcessor.OverTimeCallback() {
						@Override
						public void overTimeHandler(String cmd, String serial) {
							Log.i(TAG, "----------login-----0");
							PushService.this.postConnectionFailed(isUiLogin, serial, -1009, PushService.this.getApplicationContext().getString(R.string.LOGIN_TIMEOUT));
						}
					});
					if (!NetworkUtil.isNetworkConnect(SWApplication.getInstance().getApplicationContext())){
						PushService.this.postConnectionFailed(isUiLogin, serial, -1001, PushService.this.getApplicationContext().getString(R.string.NO_NETWORK));
						return;
					}
					initPushManager();
					// Only when connect reports success is the login message sent; otherwise -1000
					// is posted.
					if (pushManager.connect()) {
						// isSignUp is passed in the isNormalLogin slot, so it alone chooses
						// between the credential and the token JSON.
						PushService.this.Login(isUiLogin, isSignUp, username, password, serial, userId);
					} else {
						Log.i(TAG, "----------login-----1");
						PushService.this.postConnectionFailed(isUiLogin, serial, -1000, PushService.this.getApplicationContext().getString(R.string.CONNECT_FAILED));
					}
				} catch (Exception exception) {
					Log.i(TAG, "----------login-----2");
					PushService.this.postConnectionFailed(isUiLogin, serial, -1000, PushService.this.getApplicationContext().getString(R.string.CONNECT_FAILED));
					exception.printStackTrace();
					Log.i(TAG, "----------login-----2*");
				} finally {
					// Clearing the field in finally lets the next connectAndLogin start a thread
					// even after an exception.
					if (null != mConnectingThread) {
						synchronized (mConnectingThread) {
							mConnectingThread = null;
						}
					}
				}
			}
		};
		mConnectingThread.start();
	}

	/**
	 * Background login with the stored username, token and userId. Because isSignUp is false,
	 * Login sends the token login JSON.
	 */
	public void autoLogin() {
		application.isLoginUIAction = false;

		application.isNormalLogin = false;
		String username = SPUtil.getUsername(this);
		// The stored auth token goes in the password slot and is checked for emptiness like a
		// password.
		String token = SPUtil.getAuthToken(this);
		String userId = SPUtil.getUserId(_this);
		String serial = PushApi.getSerial();
		connectAndLogin(application.isLoginUIAction, application.isNormalLogin, false, username, token, serial, userId);
	}

	/**
	 * Runs on the pool and retries through recursion on failure: failures 1, 2 and 3 raise
	 * setFocusCount below 4 and resubmit, the fourth stops, so at most four attempts are made per
	 * setFocusDev call.
	 */
	final void setDeviceFocused(final String deviceId) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				PushApi.setDeviceFocused(pushManager, deviceId, new PushInterface() {

					@Override
					public void pushSuc(String action, String name, int err, String data, String aliaslist) {
						Log.v(TAG, "-----------设置focus device 成功");
						// The user model's current device changes only after the server accepts
						// the focus request.
						application.getUserModel().current = deviceId;
					}

					@Override
					public void pushFail(String action, String name, int err, String msg) {
						if (++setFocusCount < SET_FOCUS_MAX) {
							Log.e(TAG, "-----------设置focus device 失败" + setFocusCount);
							setDeviceFocused(deviceId);
						} else {
							Log.e(TAG, "-----------设置focus device 失败");
						}
					}
				});
			}
		});
	}

	public void setFocusDev(String deviceId) {
		// Resetting the counter gives each new focus request its full set of attempts.
		setFocusCount = 0;
		setDeviceFocused(deviceId);
	}

	public void setUserAllowMap(final String deviceId, final boolean isAllowMap) {
		executorService.submit(new Runnable() {

			@Override
			public void run() {
				// Results are only logged; callers get no success or failure signal.
				PushApi.setUserAllowMap(pushManager, deviceId, isAllowMap, new PushInterface() {

					@Override
					public void pushFail(String action, String name, int err, String errorMsg) {
						Log.e(TAG, "------------KEY_ALLOW_MAP-----set ERROR");
					}

					@Override
					public void pushSuc(String action, String name, int err, String data, String result) {
						Log.v(TAG, "------------KEY_ALLOW_MAP-----set = " + result);
					}
				});
			}
		});
	}

	public void getDeviceInfo(final String deviceId, final boolean updateBatOnlLoc, final TaskInterface ti) {
		// The callable runs on the shared pool and reports through ti; callers below pass null
		// when no reply is needed.
		executorService.submit(new GetDevInfoCallable(application, deviceId, updateBatOnlLoc, ti));
	}

	public void getDeviceContacts(final String deviceId, final boolean needInfo, final TaskInterface ti) {
		executorService.submit(new GetDevContactsCallable(application, deviceId, needInfo, ti));
	}

	public void getAllMessage(final boolean needInfo, final TaskInterface ti) {
		executorService.submit(new GetAllMessageCallable(application, needInfo, ti));
	}

	/**
	 * The isUserId flag says whether relationId is a user id, as loginSucGetAllInfo passes it, or
	 * a device or user id as the push handler passes it with false.
	 */
	public void getBindDevice(final String relationId, final boolean isUserId, final boolean first, final TaskInterface ti) {
		executorService.submit(new GetBindDevCallable(application, relationId, isUserId, first, ti));
	}

	/**
	 * Dispatches start commands by action; a null intent or empty action does nothing.
	 */
	private void executeAction(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		Bundle data = intent.getExtras();
		if(StringUtil.isEmpty(action)){
			return;
		}
		switch (action) {
			case "startService":
				// Background login only starts once both the terms and the policy agreements have
				// been accepted.
				if (SPUtil.getBoolean(_this, SPUtil.AGREEMENT_TOS, false)
						&& SPUtil.getBoolean(_this, SPUtil.AGREEMENT_POLICY, false)) {
					autoLogin();
				}
				break;
			case "login":
				application.isLoginUIAction = true;
				application.isNormalLogin = true;
				String username = intent.getStringExtra("username");
				String loginPassword = intent.getStringExtra("password");
				// UI logins from the "login" action send an empty serial; "login_test" takes its
				// serial from the intent.
				String serial = "";
				connectAndLogin(application.isLoginUIAction, application.isNormalLogin, true, username, loginPassword, serial, null);
				break;
			case "login_test":
				application.isLoginUIAction = true;
				application.isNormalLogin = true;
				String email = intent.getStringExtra("username");
				String password = intent.getStringExtra("password");
				String serialTest = intent.getStringExtra("serial");
				connectAndLogin(application.isLoginUIAction, application.isNormalLogin, true, email, password, serialTest, null);
				break;
			case "connect":
				// Opens the connection on a plain thread without sending any login message.
				new Thread() {
					public void run() {
						initPushManager();
						boolean isSuc = pushManager.connect();
						Log.i(TAG, "------------发起连接 成功：" + isSuc);
					}
				}.start();
				break;
			case "setDeviceInfo":
				setDeviceInfo();
				break;

			case "loginSucGetAllInfo":
				loginSucGetAllInfo();
				break;

			case "disconnect":
				Log.i(TAG, "------------disconnect");
				if (null != pushManager) {
					pushManager.disConnect();
				}
				break;

			case "modifyContacts":
				// Reads the contact and the server-update flag from the extras and hands them to
				// the first updateContacts overload.
				boolean updateServer = data.getBoolean("updateToServer", false);
				updateContacts(data.getString("action"), data.getParcelable("contactsModel"), updateServer);
				break;

			default:
				break;
		}
	}

	public void loginSucInit(final String userInfo) {
		// Removing the login task first stops the 30 s timeout from posting -1009 after a
		// successful reply.
		MsgManager.removeLoginTask();
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				// The user model is built from the raw login data string and installed in the
				// application before anything reads it.
				UserModel userModel = new UserModel(userInfo);
				application.setUserModel(userModel);
				Log.v(TAG, "--------------------loginSucInit--userId = " + userModel.userId);
				try {
					FileUtil.writeUserInfoFile(_this, userModel.userId, userInfo, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// These saves give autoLogin the user id, phone and token it reads on the next
				// background login.
				SPUtil.saveUserId(_this, userModel.userId);
				SPUtil.saveUsernameAll(_this, userModel.phone);
				SPUtil.saveAuthToken(_this, userModel.auth);
				// The database name is stored before initMyDbUtils so the database opens for this
				// user id.
				SPUtil.saveDbName(PushService.this, userModel.userId);
				SPUtil.saveFocusDev(PushService.this, userModel.userId, userModel.current);

				// 初始化数据库
				SWApplication.initMyDbUtils();
				application.getDeviceModel();
				// In the foreground the full data sync starts at once; in the background only
				// isForeGroundGetInfo is set to true.
				if (SWApplication.isAppOnForeground(_this)) {
					application.isForeGroundGetInfo = false;
					loginSucGetAllInfo();
				} else {
					application.isForeGroundGetInfo = true;
				}
			}
		});
	}

	/**
	 * A fresh listener is attached only when there is no manager or it is not connected, so a live
	 * session keeps its listener.
	 */
	final void initPushManager() {
		if (null == pushManager || !pushManager.isConnected()) {
			pushManager = PushManager.getInstance();
            pushManager.openPush();
			pushManager.setPushEventListener(new PushEventListener() {
				Context context = getApplicationContext();
				@Override
				public void onPushConnected(IoSession session) {
					Log.i(TAG, "PushEventListener-Connected----sessionId = " + session.getId() + "---session = " + session.toString());
				}

				@Override
				public void onPushDisConnected(IoSession session) {
					Log.e(TAG, "PushEventListener-DisConnected----sessionId = " + session.getId());
					Log.i(TAG, "----------login-----3");
					// A dropped connection reports -1005 using the current isLoginUIAction, so the
					// same failure path as a failed login decides whether to reconnect.
					PushService.this.postConnectionFailed(application.isLoginUIAction, PushApi.getSerial(), -1005, context.getString(R.string.CONNECT_CLOSED));
				}

				@Override
				public void onPushSessionIdle(IoSession session, IdleStatus status) {
					Log.i(TAG, "PushEventListener-Idle----sessionId = " + session.getId() + "---status = " + status.toString());
				}

				@Override
				public void onPushExceptionCaught(IoSession session, Throwable cause) {
					Log.e(TAG, "PushEventListener-ExceptionCaught----sessionId = " + session.getId() + "---cause = " + cause.getMessage(), cause);
				}

				@Override
				public void onPushMessageReceived(IoSession session, Object message) {
					Log.i(TAG, "kkkkkkPushEventListener-Received----sessionId = " + session.getId() + "---message = "+ message.toString());
					// Received messages are handled on the thread that delivers the MINA event.
					executePushReceived(session, message);
				}

				@Override
				public void onPushMessageSent(IoSession ioSession, Object o) {

				}
			});
		}
	}

	/**
	 * Decrypts the frame, parses it as JSON and routes it by r (request name), n (result code), o
	 * (request serial) and data.
	 */
	private void executePushReceived(IoSession session, Object object) {
		if (object == null) {
			return;
		}
		String response = object.toString();
		try {
			// A message that fails to decrypt is dropped without any callback.
			response = MyTimeUtils.decrypt(response);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(response);
			String r = jsonObject.optString("r");
			String data = jsonObject.optString("data");
			int N = jsonObject.optInt("n", 0);
			String o = jsonObject.optString("o", "0");
			// Codes -8, -9 and -10 outside a UI login drop the pending request and report -1003,
			// which ends in the forced-logout dialog.
			if((N == -8 || N == -9 || N == -10)&&!application.isLoginUIAction) {
				Log.i(TAG, "----------login----------code = " + N + "-----data = " + data);
				PushApi.removeInterface(r, o);
				PushService.this.postConnectionFailed(false, o, -1003, data);
				return;
			}
			if (StringUtil.isEmpty(r)) {
				// R返回为空表示是推送消息，推送消息中可以包含推送通知标识、事件标识等信息
				String Q = jsonObject.optString("q");
				if (!StringUtil.isEmpty(Q)) {
					//是否是通知推送
					String content = data;
					String k = jsonObject.optString("k");
					Log.w(TAG, "-----q = " + Q + "---k = " + k + "---data = " + data);
					// Only q equal to "notify" is acted on; k then selects a notification, a
					// message refresh, a contact or binding refresh, a device-info refresh, or a
					// binding result.
					if(Q.equals("notify")) {
						if(k.equals("notify")) {
							// A notification is shown only while the app is in the background and
							// the user's mute value is 0.
							if (!SWApplication.isAppOnForeground(_this)) {
								if (application.getUserModel().mute == 0) {
									showNotification(content);
								}
							}
						}  else if(k.equals("msg")) {
							getAllMessage(true, null);
						} else if(k.equals("contact")) {
							String deviceId = jsonObject.optString("id");
							Log.i(TAG, "---------------id = " + deviceId);
							// A change for the current device refreshes its contacts; any other
							// id, or none, refreshes the bound-device list for that id or the
							// user.
							if (StringUtil.isDeviceId(deviceId) && deviceId.equals(application.getDeviceModel().deviceId)) {
								getDeviceContacts(deviceId, true, null);
							} else {
								if (StringUtil.isEmpty(deviceId)) {
									getBindDevice(application.getUserModel().userId, false, true, null);
								} else {
									getBindDevice(deviceId, false, true, null);
								}
							}
						} else if(k.equals("info")) {
							String deviceId = application.getDeviceModel().deviceId;
							getDeviceInfo(deviceId, true, null);
						} else if(k.equals("accepted")) {
							getBindDevice(application.getUserModel().userId, false, true, null);
						} else if(k.equals("refused")) {
							// The refusal is only shown when no device is bound yet and the
							// force-tips dialog is already open; the refresh is posted to the main
							// thread.
							if(StringUtil.isEmpty(application.getDeviceModel().deviceId)){
								if (application.isFroceTipsDialogShow()) {
									mHandler.post(new Runnable(){
										@Override
										public void run() {
											Log.d("SWApp", "refreshForceTipsDialog - push service");
											application.refreshForceTipsDialog(getString(R.string.managerRefusedYourBandRequest), 3);
										}
									});
								}
							}
						}
					}
					
				}
				return;
			}
				
			//登录消息处理
			if (!r.equals("login")) {
				// Non-login replies go to the stored request callback: n = 0 or n = 3 count as
				// success, n = -5 as failure, with an empty data replaced by the ResultCode text
				// for -5.
				if (N == 0) {
					PushApi.dealInterfaceSuc(r, o, N, data, response);
				} else if (N < 0) {
					data = StringUtil.isEmpty(data) ? getApplicationContext().getString(ResultCode.getRMsgWithCode(N)) : data;
					PushApi.dealInterfaceFail(r, o, N, data);
				} else {
					PushApi.dealInterfaceSuc(r, o, N, data, response);
				}
				return;
			} 
				
			switch (r) {
				case "login":
					Log.i(TAG, "---------------------code = " + N +"---data = " + data);
					// The connected state is posted before loginSucInit queues the user setup on
					// the pool.
					if (0 == N) {
						postConnectionSuccessed();
						loginSucInit(data);
					} else {
						//登录异常
						if(StringUtil.isEmpty(data)) {
							data = getString(R.string.login_fail_try_again);
						}
						Log.i(TAG, "----------login-----4---reason = " + data);
						// Passing true means connectionFailed sends the broadcast but sets no
						// reconnect alarm for a rejected login.
						PushService.this.postConnectionFailed(true, o, -1002, data);
					}
					break;
				case "error":
					if(MsgManager.removeLoginTask()) {
						application.sendBroadcastMsg("loginfail",
								"broadcastResult", R.string.INTERNAL_ERROR);
					}
					break;
				default:
					if(MsgManager.removeLoginTask()) {
						application.sendBroadcastMsg("loginfail", "broadcastResult",
								R.string.INTERNAL_ERROR);
					}
					break;

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getDeviceBatteryInfo(final String deviceId, final SimpleTaskInterface callback) {
		// Success only counts when the reply belongs to the current device; otherwise, or on bad
		// JSON, the callback gets a failure with an empty message.
		PushApi.getDeviceInfoWithKey(pushManager, deviceId, "battery", new PushInterface() {

			@Override
			public void pushSuc(String action, String name, int err, String data, String result) {
				Log.i(TAG, "------------KEY_BATTERY-----result = " + result);
				try {
					if (!StringUtil.isEmpty(deviceId) && deviceId.equals(application.getDeviceModel().deviceId)) {
						JSONObject jsonObj = new JSONObject(data);
						int battery = jsonObj.optInt("battery");
						application.getDeviceModel().battery = battery;
						// The battery level is stored in memory and queued for saving before
						// anyone is notified; with no callback a "bcGetDevBatterySuc" broadcast is
						// sent instead.
						saveDevInfo(deviceId, "battery", battery);
						if (callback != null) {
							callback.taskSuc(battery);
						} else {
							application.sendBroadcastMsg("bcGetDevBatterySuc");
						}
						return;
					}
				} catch (Exception ignore) {

				}
				if (callback != null) {
					callback.taskFail(action, err, "");
				}
			}

			@Override
			public void pushFail(String action, String name, int err, String msg) {
				Log.i(TAG, "------------KEY_BATTERY-----errorMsg = " + msg);
				if (callback != null) {
					callback.taskFail(action, err, msg);
				}
			}
		});
	}

	public void getDeviceLocInfo(final String deviceId, final SimpleTaskInterface callback) {
		// Same flow as the battery request, but with no callback no broadcast is sent after the
		// location is saved.
		PushApi.getDeviceInfoWithKey(pushManager, deviceId, "loc", new PushInterface() {

			@Override
			public void pushSuc(String action, String name, int err, String data, String result) {
				Log.i(TAG, "------------KEY_LOCATION-----result = " + result);
				try {
					if (!StringUtil.isEmpty(deviceId) && deviceId.equals(application.getDeviceModel().deviceId)) {
						JSONObject jsonObj = new JSONObject(data);
						String location = jsonObj.optString("loc");
						application.getDeviceModel().location = location;
						saveDevInfo(deviceId, "location", location);
						if (callback != null) {
							callback.taskSuc(location);
						}
						return;
					}
				} catch (Exception ignore) {

				}
				if (callback != null) {
					callback.taskFail(action, err, "");
				}
			}

			@Override
			public void pushFail(String action, String name, int err, String msg) {
				if (callback != null) {
					callback.taskFail(action, err, msg);
				}
			}
		});
	}

	public void getDeviceOnlineInfo(final String deviceId, final SimpleTaskInterface callback) {
		PushApi.getDeviceOnline(pushManager, deviceId, new PushInterface() {

			@Override
			public void pushSuc(String action, String name, int err, String data, String result) {
				Log.i(TAG, "------------KEY_ONLINE-----result = " + result + "----data = " + data);
				try {
					// data is read as a number: "1" sets online to 1, any other number to 0, an
					// empty data keeps the old value, and non-numeric text fails the call.
					if (!StringUtil.isEmpty(deviceId) && deviceId.equals(application.getDeviceModel().deviceId)) {
						if (!StringUtil.isEmpty(data)) {
							int online = Integer.valueOf(data);
							if (online == 1){
								application.getDeviceModel().online = 1;
								application.isOnLine = true;
							} else {
								application.getDeviceModel().online = 0;
								application.isOnLine = false;
							}
						}
						saveDevInfo(deviceId, "online", application.getDeviceModel().online);

						if (callback != null) {
							callback.taskSuc(application.getDeviceModel().online);
						} else {
							application.sendBroadcastMsg("bcGetDevOnlineSuc");
						}
						return;
					}
				} catch (Exception ignore) {

				}
				if (callback != null) {
					callback.taskFail(action, err, "");
				}
			}

			@Override
			public void pushFail(String action, String name, int err, String msg) {
				Log.i(TAG, "------------KEY_ONLINE-----errorMsg = " + msg);
				if (callback != null) {
					callback.taskFail(action, err, msg);
				}
			}
		});
	}

	public void getUserAllowMap(final String deviceId, final SimpleTaskInterface callback) {
		PushApi.getDeviceInfoWithKey(pushManager, deviceId, "allowMap", new PushInterface() {

			@Override
			public void pushFail(String action, String name, int err, String errorMsg) {
				Log.i(TAG, "------------KEY_ALLOW_MAP-----result = " + "ERROR");
				if (callback != null) {
					callback.taskFail(action, err, errorMsg);
				}
			}

			@Override
			public void pushSuc(String action, String name, int err, String data, String result) {
				Log.i(TAG, "------------KEY_ALLOW_MAP-----result = " + result);
				boolean allowMap = true;
				try {
					// The flag is read from the data object of the full result and defaults to
					// true when the key is missing.
					JSONObject jsonObj = new JSONObject(result).getJSONObject("data");
					allowMap = jsonObj.optBoolean("allowMap", true);
				} catch (Exception e) {
					if (callback != null) {
						callback.taskFail(action, err, "Json Error: " + result);
					}
					return;
				}
				if (callback != null) {
					callback.taskSuc(allowMap);
				}
			}
		});
	}

	public void sendMessage(String msg) {
		// Messages are dropped while no manager exists.
		if(null != pushManager) {
			pushManager.sendMessage(msg);
		}
	}

	private void connecting() {
		// Posted before a login reply that has already been handled: the login stands.
		if (application.connectStatus == 0) return;
		// Moves the state to connecting and tells the UI through the local broadcast manager, or
		// with a progress tip when that is unavailable.
		application.connectStatus = 1;
		Intent broadcast = new Intent("logining");
		try {
			if(application != null && application.lbm != null) {
				application.lbm.sendBroadcast(broadcast);
			} else {
				TaskDialog.getInstance(_this).startGapTips(R.string.deal_ing, true);
			}
		} catch (Exception exception) {
			Log.e(TAG, "--------connecting() Exception:" + exception.getMessage());
		}
	}

	final void postConnecting() {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				connecting();
			}
		});
	}

	private void connectionSuccessed() {
		//登录成功
		application.connectStatus = 0;
		mReconnectTimeout = RECONNECT_AFTER;
		Intent broadcast = new Intent("loginsuc");
		try {
			if(application != null && application.lbm != null) {
				application.lbm.sendBroadcast(broadcast);
			} else {
				TaskDialog.getInstance(_this).startGapTips(R.string.deal_ing);
			}
		} catch (Exception exception) {
			Log.e(TAG, "--------connectionSuccessed() Exception:" + exception.getMessage());
		}
	}

	private void postConnectionSuccessed() {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				connectionSuccessed();
			}
		});
	}

	/**
	 * Handler on the service's own looper thread that runs Runnables carried in Message.obj under
	 * the wake lock; the WeakReference keeps queued messages from holding the service object.
	 */
	public static class ServiceExecutor extends Handler {
		WeakReference<PushService>	serviceRef;

		ServiceExecutor(PushService pushService, Looper looper) {
			super(looper);
			serviceRef = new WeakReference<PushService>(pushService);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj instanceof Runnable) {
				executeInternal((Runnable) msg.obj);
			} else {
				Log.w(TAG, "can't handle msg: " + msg);
			}
		}

		/**
		 * If the service has been collected the task still runs, just without the wake lock;
		 * Throwable is caught so one failing task does not end the looper thread.
		 */
		private void executeInternal(Runnable runnable) {
			PushService service = serviceRef.get();
			try {
				if (service != null) {
					// Acquire and release are keyed by the same runnable, and release sits in
					// finally so the hold ends even when run throws.
					service.mWakeLock.acquire(runnable);
				}
				runnable.run();
			} catch (Throwable e) {
				Log.e(TAG, "run task: " + runnable);
				e.printStackTrace();
			} finally {
				if (service != null) {
					service.mWakeLock.release(runnable);
				}
			}
		}

		public void execute(Runnable runnable) {
			Message.obtain(this, 0/* don't care */, runnable).sendToTarget();
		}

		public void execute(Runnable runnable, long ms) {
			// Same as execute, but the runnable is delivered after ms milliseconds.
			sendMessageDelayed(Message.obtain(this, 0/* don't care */, runnable), ms);
		}
	}

	public void saveDevInfo(String deviceId, String type, Object value) {
		// Requests with an empty id or type, or a null value, are ignored.
		if (!StringUtil.isEmpty(deviceId) && !StringUtil.isEmpty(type) && value != null) {
			executorService.submit(new SaveDevInfoCallable(deviceId, type, value));
		}
	}

	/**
	 * The server's csync tag is compared with the one stored for this user; when they differ or
	 * the tag is empty, the bound-device list is fetched first.
	 */
	public void loginSucGetAllInfo() {
		UserModel userModel = application.getUserModel();
		String csync = SPUtil.getBindDevTag(_this, userModel.userId);
		boolean isCsync = !StringUtil.isEmpty(userModel.csync) && userModel.csync.equals(csync);
		if(!isCsync) {
			getBindDevice(userModel.userId, true, false, new TaskInterface() {

				@Override
				public void taskSuc(String name, int errCode, boolean hasTile) {
					getUserAndDevInfo();
				}

				@Override
				public void taskFail(String name, int errCode, String errMsg) {
					getAllMessage(true, null);
					String deviceId = SPUtil.getFocusDev(_this, userModel.userId);
					if (!StringUtil.isEmpty(deviceId)) {
						getDeviceInfo(deviceId, true, null);
						getDeviceContacts(deviceId, true, null);
					}
				}
			});
		} else {
			getUserAndDevInfo();
		}
	}

	/**
	 * Fetches messages, makes sure the server's focus matches the stored device, then chains
	 * device info and contacts, each retried once without a callback.
	 */
	private void getUserAndDevInfo(){
		getAllMessage(true, null);
		String deviceId = SPUtil.getFocusDev(_this, application.getUserModel().userId);
		if (StringUtil.isEmpty(deviceId)) {
			Log.w(TAG, "--------warning deviceId = null");
			return;
		}

		// The server is asked to change focus only when the user model's current device differs
		// from the stored one.
		if (!application.getUserModel().current.equals(deviceId)) {
			setFocusDev(deviceId);
		}

		getDeviceInfo(deviceId, true, new TaskInterface() {

			@Override
			public void taskSuc(String name, int errCode, boolean hasTile) {
				getDeviceContacts(SPUtil.getFocusDev(_this, application.getUserModel().userId), true, new TaskInterface() {

					@Override
					public void taskSuc(String name, int errCode, boolean hasTile) {

					}

					@Override
					public void taskFail(String name, int errCode, String errMsg) {
						getDeviceContacts(SPUtil.getFocusDev(_this, application.getUserModel().userId), true, null);
					}
				});
			}

			@Override
			public void taskFail(String name, int errCode, String errMsg) {
				getDeviceInfo(SPUtil.getFocusDev(_this, application.getUserModel().userId), true, null);
				getDeviceContacts(SPUtil.getFocusDev(_this, application.getUserModel().userId), true, null);
			}
		});

		// Location, battery and online state are refreshed at most once per 30 s per device: a
		// stored time of 100000 ms and a current time of 125000 ms gives 25000, so they are
		// skipped.
		long oldTime = SPUtil.getLocInfoTime(_this, deviceId);
		long curTime = System.currentTimeMillis();
		if(curTime - oldTime >= 30*1000) {
			SPUtil.saveLocInfoTime(_this, deviceId, curTime);
			getDeviceLocInfo(deviceId, null);
			getDeviceBatteryInfo(deviceId, null);
			getDeviceOnlineInfo(deviceId, null);
		}
	}

	private void setDeviceInfo() {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// The old row is deleted before saving, so the stored device model is replaced
					// rather than duplicated.
					SWApplication.getMyDbUtils().deleteDeviceModel(application.getDeviceModel().deviceId);
					SWApplication.getMyDbUtils().saveEntity(application.getDeviceModel());
					PushApi.setDeviceBaseInfo(pushManager, application.getDeviceModel(), new PushInterface() {
						@Override
						public void pushSuc(String action, String name, int err, String data, String result) {
							Log.v(TAG, "======result = "+result);
						}

						@Override
						public void pushFail(String action, String name, int err, String msg) {
							Log.v(TAG, "======errorMsg = "+msg);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * Local storage and the in-memory contact list are updated first; the server call only happens
	 * when updateToServer is set, and its result is only logged.
	 */
	public void updateContacts(final String action, final ContactsModel contactsModel, final boolean updateToServer) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					Log.i(TAG, "------id = "+contactsModel.getId()+"----remark = "+contactsModel.gettRemarkName());
					SWApplication.getMyDbUtils().updateContacts(contactsModel);
					application.updateContactsModel(contactsModel);
					if (updateToServer) {
						PushApi.operateDeviceContacts(pushManager, action, contactsModel.getDeviceId(), contactsModel.getContactsId(), contactsModel, new PushInterface() {
							@Override
							public void pushSuc(String action, String name, int err, String data, String result) {
								Log.v(TAG, "=====modifyDeviceContacts=result = "+result);
							}

							@Override
							public void pushFail(String action, String name, int err, String msg) {
								Log.v(TAG, "=====modifyDeviceContacts=errorMsg = "+msg);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	/**
	 * Same local update as the other overload, but the server request sends oldVal through
	 * operateContacts instead of the whole contact.
	 */
	public void updateContacts(final String action, final ContactsModel contactsModel, final JSONObject oldVal, final boolean updateToServer) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					SWApplication.getMyDbUtils().updateContacts(contactsModel);
					application.updateContactsModel(contactsModel);
					if (updateToServer) {
						PushApi.operateContacts(pushManager, action, contactsModel.getDeviceId(), contactsModel.getContactsId(), oldVal, new PushInterface() {
							@Override
							public void pushSuc(String action, String name, int err, String data, String result) {
								Log.v(TAG, "=====modifyDeviceContacts=result = "+result);
							}

							@Override
							public void pushFail(String action, String name, int err, String msg) {
								Log.v(TAG, "=====modifyDeviceContacts=errorMsg = "+msg);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void updateUserInfo(final UserModel userModel, final boolean updateToServer) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				try {
					// The model is written to the user file before any server update, so local
					// data changes even if the request fails.
					userModel.writeModelToFile(_this);

					if (updateToServer) {
						PushApi.updateUserInfo(pushManager, userModel, new PushInterface() {
							@Override
							public void pushSuc(String action, String name, int err, String data, String result) {
								Log.v(TAG, "======result = "+result);
							}

							@Override
							public void pushFail(String action, String name, int err, String msg) {
								Log.v(TAG, "======errorMsg = "+msg);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}

	public PushManager getPushManager() {
		return pushManager;
	}

	public class NativeReceiver extends BroadcastReceiver { //广播接收者
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( StringUtil.isEmpty(action)) {
				Log.d(TAG, "OnReceive empty");
				return;
			}
			Log.d(TAG, "OnReceive " + action);
			switch (action) {
				case RECONNECT_ALARM:
					// The alarm only logs in again when the state is still -1; a connected,
					// connecting or forced-out state ignores it.
					if(application.connectStatus == -1) {
						Log.v(TAG, "----Reconnect Alarm Receiver---start reconnect");
						autoLogin();
					} else {
						Log.d(TAG, "Reconnect attempt aborted: we are connected again!");
					}
					break;
				default:
					Log.d(TAG, "Action not processed");
					break;
			}
		}
	}

	/**
	 * Posting to the main handler runs failures one after another with the other state changes, so
	 * reports from the login thread, the timeout and the listener do not overlap.
	 */
	public void postConnectionFailed(final boolean isUIlogin, final String serial, final int code, final String reason) {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				connectionFailed(isUIlogin, serial, code, reason);
			}
		});
	}

	private void connectionFailed(boolean isUIlogin, String serial, int code, String reason) {
		Log.e(TAG, "--------connectionFailed: isUIlogin = " + isUIlogin + "----code = " + code + "----reason = " + reason);
		// A failure is handled only from state 0 or 1. For example, after -1000 sets -1, the -1005
		// from the resulting disconnect only disconnects and returns, so no second alarm is set.
		if (application.connectStatus == 0
				|| application.connectStatus == 1){
			application.connectStatus = -1;
			if(null != pushManager) {
				pushManager.disConnect();
			}
		} else {
			if(null != pushManager) {
				pushManager.disConnect();
			}
			return;
		}

		// The login timeout and any alarm still pending are stopped before the code decides
		// whether to broadcast and reschedule.
		MsgManager.stopMsgTask("login", serial);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(mPAlarmIntent);
		
		// Codes -1001, -1003, -1004 and -11 return without an alarm; -1005 and unlisted codes
		// always reschedule; -1009, -1000 and -1002 reschedule only for background logins.
		if(-1001 == code) {
			// 无网络
			application.sendBroadcastMsg("loginfail",
					"broadcastCode", String.valueOf(code),
					"broadcastResult", reason);
			return;
		} else if(-1009 == code) {
			// 登录超时
			application.sendBroadcastMsg("loginfail",
					"broadcastCode", String.valueOf(code),
					"broadcastResult", reason);
			Log.e(TAG, "-------------登录超时--action = loginfail");
			if(isUIlogin) return;
		} else if(-1003 == code) {
			// 异地登录
			application.connectStatus = -2;
			clearAllNotification();
			SPUtil.setString(this, SPUtil.FORCED_LOGOUT_REASON, reason);
			application.showLogoutDialog(reason);
			return;
		} else if (-1004 == code) {
			return;
		} else if(-11 == code) {
			// 用户名或密码为空
			application.sendBroadcastMsg("loginfail",
					"broadcastCode", String.valueOf(code),
					"broadcastResult", reason);
			return;
		} else if(-1005 == code) {
			// 连接关闭
			application.sendBroadcastMsg("loginfail",
					"broadcastCode", String.valueOf(code),
					"broadcastResult", reason);
		} else if(-1000 == code) {
			//连接失败
			application.sendBroadcastMsg("loginfail",
					"broadcastCode", String.valueOf(code),
					"broadcastResult", reason);
			if(isUIlogin) return;
		} else if(-1002 == code) {
			// 登录失败
			application.sendBroadcastMsg("loginfail",
					"broadcastCode", String.valueOf(code),
					"broadcastResult", reason);
			if(isUIlogin) return;
		}
		Log.v(TAG, "-------启动重连闹钟，" + mReconnectTimeout + "秒后执行重连");
		// Delays go 5 s, 10 s, 20 s, then 40 is capped to 30, so later alarms stay 30 s apart
		// until a login succeeds.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mReconnectTimeout * 1000, mPAlarmIntent);
		mReconnectTimeout *= 2;
		if(mReconnectTimeout > RECONNECT_MAXIMUM) {
			mReconnectTimeout = RECONNECT_MAXIMUM;
		}
	}
}
