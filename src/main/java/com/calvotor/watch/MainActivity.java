/*
 * Hosts the main screen: a drawer layout with a title bar, a left menu, and four bottom tabs, each
 * backed by a fragment that is shown by hiding the others. onCreate sets the manager flag, builds
 * the views and fragments, selects a starting tab and registers NativeReceiver. From then on,
 * broadcast actions drive the title's connection status and refresh the avatar, contacts,
 * conversation and location. pageId holds the view id of the selected tab; it decides which title
 * text and buttons show and is saved so the tab survives recreation. A system-message check at
 * startup may raise a dialog that the user cannot dismiss.
 */
package com.calvotor.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoReverseDialog;
import com.calvotor.dialog.WebviewCheckboxDialog;
import com.calvotor.model.LocInfoModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.net.util.RequestCallback;
import com.calvotor.net.util.XHttpApi;
import com.calvotor.net.util.XImageLoader;
import com.calvotor.task.TaskInterface;
import com.calvotor.util.MyStatusBarUtil;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseAppCompatActivity implements View.OnClickListener {
	private String TAG = MainActivity.class.getSimpleName();
	/**
	 * Bundle key for the saved pageId; its value is a tab radio view id, not a 0-3 index.
	 */
	private static final String SEL_INDEX = "selIndex";
	private DrawerLayout mDrawerLayout;
	private RelativeLayout mCenterLayout;
	private RelativeLayout mLeftMenuLayout;// 左侧菜单按钮布局
	private ActionBarDrawerToggle mDrawerToggle;
	private WebviewCheckboxDialog mWebviewCheckboxDialog;
	private RelativeLayout centerContentLayout;
	private MainMenuLayout leftContentLayout;
	private TextView titleTextView;
	private LinearLayout titleTextLayout;
	private ProgressBar progressBar;
	private TextView titleOtherView;
	private CircleImageView avatarView;
	private TextView addButton;
	private Button locationButton;
	/**
	 * Parallel arrays with index 0 conversation, 1 contacts, 2 location and 3 bbs; csTextViews
	 * holds the count badge for the tab at the same index, and only index 0 is ever filled by
	 * setConversationUnread.
	 */
	private RadioButton[] tabButtons = new RadioButton[4];
	private TextView[] csTextViews = new TextView[4];

	private FragmentManager fragmentManager;
	private List<Fragment> fragments;
	private MainConversationFragment conversationFragment;
	private MainContactsFragment contactsFragment;
	private MainLocationFragment locationFragment;
	private MainBbsFragment bbsFragment;
	/**
	 * Starts at 0, which no resource id equals, so the first clickTopTag call always shows a
	 * fragment.
	 */
	private int pageId = 0; // 记录当前显示页面对应的tab id
	/**
	 * Used only in onCreate to pick the starting tab: the location tab by default, or the saved
	 * pageId after recreation.
	 */
	private int oldSelIndex = 0; // 记录当前选中的底部tab id
	private NativeReceiver mReceiver;
	private TwoReverseDialog exitDialog;
	private Handler mHandler = new Handler();
	/**
	 * Same object as this; used inside anonymous classes, where this means the inner object.
	 */
	private MainActivity _this;
	/**
	 * Counts taps on the title text for the exit prompt; it is reset only when the prompt
	 * threshold is reached.
	 */
	private int clickCount = 0;

	/**
	 * Handles the reply to checkSystemMessages. A dialog shows only when status is the string
	 * "200" and data holds both text and type; org.json getters throw on missing keys, which lands
	 * in the catch blocks, so a malformed reply is only logged.
	 */
	private class checkSystemMessagesCallback extends RequestCallback<String> {
		@Override
		public void onError(Throwable arg0, boolean arg1) {
			Log.i(TAG, "------------systemMsg error = " + arg0.getMessage());
		}

		@Override
		public void onSuccess(String arg0) {
			Log.i(TAG, "------------systemMsg success = " + arg0.toString());
			try {
				JSONObject jObj = new JSONObject(arg0);
				String statusString = jObj.getString("status");
				if (statusString.equals("200")) {
					JSONObject dataObj = jObj.getJSONObject("data");
					if (dataObj != null) {
						String text = dataObj.getString("text");
						String type = dataObj.getString("type");
						showSystemMessage(text, type);
					}
				}
			} catch (JSONException e) {
				Log.e("Error parsing JSON", e.getMessage());
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
			}

		}
	}

	/**
	 * Receives the string actions registered in onCreate; each case reads state from app and
	 * forwards it to whichever fragments are set, null-checking them because they may be absent.
	 */
	private class NativeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			Log.i(TAG, "------------Broadcast-action = " + action);
			switch (action) {
			case "loginfail":
				executeContectStatus();
				break;
			case "loginrepeat":
				executeContectStatus();
				break;
			// An empty id does nothing. Otherwise the device info is fetched, and contacts are
			// requested from both the success and the failure callback, so contacts reload even
			// when the info fetch fails.
			case "bcFocusDevChanged": {
				final String deviceId = intent.getStringExtra("deviceId");
				if (!StringUtil.isEmpty(deviceId)) {
					// 主动获取设备信息
					pushService.getDeviceInfo(deviceId, true, new TaskInterface() {
						@Override
						public void taskSuc(String action, int errcode, boolean carryData) {
							pushService.getDeviceContacts(deviceId, true, null);
						}

						@Override
						public void taskFail(String action, int errcode, String errmsg) {
							pushService.getDeviceContacts(deviceId, true, null);
						}
					});
				}
			}
				break;
			case "bcNotifyContacts":
				if (contactsFragment != null) {
					contactsFragment.notifyContactsList();
				}
				break;
			case "bcRefreshAvatar":
				refreshAvatar(getSWApplication().getDeviceModel().deviceId);
				break;
			case "bcRefreshConversation":
				if (conversationFragment != null) {
					conversationFragment.reloadDataToList();
				}
				break;
			case "logining":
				executeContectStatus();
				break;
			case "loginsuc":
				executeContectStatus();
				break;
			// Full device refresh: nickname, avatar and manager view in the menu, a conversation
			// reload, the contacts cache cleared before the list is notified, then the location,
			// with the add button re-checked last.
			case "bcGetDevInfoSuc":
				if (leftContentLayout != null) {
					leftContentLayout.setNickname(app.getDevRemarkName(false));
					refreshAvatar(getSWApplication().getDeviceModel().deviceId);
					leftContentLayout.updateManagerView();
				}
				if (conversationFragment != null) {
					conversationFragment.reloadDataToList();
				}
				if (contactsFragment != null) {
					app.clearContacts();
					contactsFragment.notifyContactsList();
				}
				if (locationFragment != null) {
					Log.i(TAG, "------------location = " + app.getDeviceModel().location);
					judgeShowLocationBtn();
					// With no stored location text a fetch is started; otherwise the stored text
					// is parsed and drawn, and battery and online state are shown with it.
					if (StringUtil.isEmpty(app.getDeviceModel().location)) {
						startGetDevLoc();
					} else {
						locationFragment.processLocAndShow(app.getDeviceModel().location, true);
						// 刷新电量
						locationFragment.showBattery(app.getDeviceModel().battery);
						// 刷新在线信息
						locationFragment.showOnline(app.isOnLine);
					}
				}
				judgeShowAddBtn();
				break;
			case "bcGetDevBatterySuc":
				if (locationFragment != null) {
					locationFragment.showBattery(app.getDeviceModel().battery);
				}
				break;
			case "bcGetDevOnlineSuc":
				if (locationFragment != null) {
					locationFragment.showOnline(app.isOnLine);
				}
				break;
			case "bcGetDevContactsSuc":
				if (contactsFragment != null) {
					contactsFragment.notifyContactsList();
				}
				if (leftContentLayout != null) {
					leftContentLayout.setNickname(app.getDevRemarkName(false));
				}
				judgeShowAddBtn();
				break;
			case "bcGetDevContactsFail":
				if (contactsFragment != null) {
					contactsFragment.notifyContactsList();
				}
				break;
			default:
				break;
			}
		}
	}

	// checkSystemMessages显示系统信息
	public void checkSystemMessages(String userId) {
		// R.string.lang supplies a per-locale value sent with the request; the reply arrives in
		// checkSystemMessagesCallback.
		XHttpApi.checkSystemMessages(userId, getResources().getString(R.string.lang), new checkSystemMessagesCallback());
	}

	private void initEvent() {
		// The toggle's callbacks are empty, and it is used only as the drawer listener; avatar,
		// add and location clicks are routed to onClick.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_launcher, R.string.open,
				R.string.close) {

			/** 当菜单打开的操作 */
			@Override
			public void onDrawerOpened(View drawerView) {
			}

			/** 当菜单关闭的操作 */
			@Override
			public void onDrawerClosed(View view) {
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		centerContentLayout.findViewById(R.id.title_avatar_effect).setOnClickListener(this);
		addButton.setOnClickListener(this);
		locationButton.setOnClickListener(this);
	}

	// 初始化Fragments
	private List<Fragment> initFragments() {
		// The order fixes the index used by showFragment (0 conversation, 1 contacts, 2 location,
		// 3 bbs) and also fills the typed fragment fields.
		List<Fragment> fragments = new ArrayList<Fragment>();
		conversationFragment = new MainConversationFragment();
		fragments.add(conversationFragment);
		contactsFragment = new MainContactsFragment();
		fragments.add(contactsFragment);
		locationFragment = new MainLocationFragment();
		fragments.add(locationFragment);
		bbsFragment = new MainBbsFragment();
		fragments.add(bbsFragment);
		return fragments;
	}

	private void initView(Bundle savedInstanceState) {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawerlayout);
		mDrawerLayout.setScrimColor(getResources().getColor(R.color.shadow_main));

		mCenterLayout = (RelativeLayout) findViewById(R.id.center_content_parent);
		// The center and left contents are inflated separately and added into the parent
		// containers from activity_main.
		centerContentLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_main_center, null);
		mCenterLayout.addView(centerContentLayout);
		mLeftMenuLayout = (RelativeLayout) findViewById(R.id.left_content_parent);
		leftContentLayout = (MainMenuLayout) getLayoutInflater().inflate(R.layout.activity_main_left, null);
		mLeftMenuLayout.addView(leftContentLayout);

		// The menu receives this activity before refreshAvatar or the receiver call its setters.
		leftContentLayout.setupLayout(this);

		titleTextLayout = (LinearLayout) centerContentLayout.findViewById(R.id.title_text_layout);
		titleTextView = (TextView) centerContentLayout.findViewById(R.id.title_text);
		progressBar = (ProgressBar) centerContentLayout.findViewById(R.id.progress);
		titleOtherView = (TextView) centerContentLayout.findViewById(R.id.title_other_text);
		avatarView = (CircleImageView) centerContentLayout.findViewById(R.id.title_avatar_img);
		addButton = (TextView) centerContentLayout.findViewById(R.id.title_add_btn);
		locationButton = (Button) centerContentLayout.findViewById(R.id.title_location_btn);

		tabButtons[0] = (RadioButton) findViewById(R.id.tab_conversation_radio);
		tabButtons[1] = (RadioButton) findViewById(R.id.tab_contacts_radio);
		tabButtons[2] = (RadioButton) findViewById(R.id.tab_location_radio);
		tabButtons[3] = (RadioButton) findViewById(R.id.tab_bbs_radio);
		csTextViews[0] = (TextView) findViewById(R.id.message_cs);
		csTextViews[1] = (TextView) findViewById(R.id.contacts_cs);
		csTextViews[2] = (TextView) findViewById(R.id.location_cs);
		csTextViews[3] = (TextView) findViewById(R.id.bbs_cs);
		// Tab clicks go to onClick; every badge starts hidden until setConversationUnread shows
		// the first one.
		for (int i = 0; i < tabButtons.length; i++) {
			tabButtons[i].setOnClickListener(this);
			tabButtons[i].setSoundEffectsEnabled(false);
			csTextViews[i].setVisibility(View.INVISIBLE);
		}

		fragmentManager = getSupportFragmentManager();
		// The restored value overrides the location default set in onCreate; a bundle without the
		// key also falls back to the location tab.
		if (savedInstanceState != null) {
			// 屏幕旋转后依然显示旋转前选中的fragment,但是可能会重叠,因为fragment有缓存
			oldSelIndex = savedInstanceState.getInt(SEL_INDEX, R.id.tab_location_radio);
		}
		List<Fragment> list = fragmentManager.getFragments();
		// 已有缓存的fragment时直接复用,避免重叠
		Log.i(TAG, "---------------list = " + list);
		// All four fragments are created and added only when the manager holds none. On restore
		// the cached instances are reused instead, and the four typed fragment fields are taken
		// from them. Every use of them elsewhere is still null-checked.
		if (list == null || list.size() == 0) {
			this.fragments = initFragments();
			FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
			// All four fragments go into the same container in one commit, and they overlap until
			// showFragment hides all but one.
			beginTransaction.add(R.id.center_content, fragments.get(0));
			beginTransaction.add(R.id.center_content, fragments.get(1));
			beginTransaction.add(R.id.center_content, fragments.get(2));
			beginTransaction.add(R.id.center_content, fragments.get(3));
			beginTransaction.commit();
		} else {
			this.fragments = list;
			for (Fragment f : list) {
				if (f instanceof MainConversationFragment) {
					conversationFragment = (MainConversationFragment) f;
				} else if (f instanceof MainContactsFragment) {
					contactsFragment = (MainContactsFragment) f;
				} else if (f instanceof MainLocationFragment) {
					locationFragment = (MainLocationFragment) f;
				} else if (f instanceof MainBbsFragment) {
					bbsFragment = (MainBbsFragment) f;
				}
			}
		}
		// pageId is still 0 here, so this only makes the location button INVISIBLE; the real state
		// comes from clickTopTag in onCreate.
		judgeShowLocationBtn();
		setTitleClickListener();

		// 首次显示判断系统信息
		checkSystemMessages(((SWApplication) getApplication()).getUserModel().userId);
	}

	/**
	 * Updates the title and tab checks for the given tab view id and records it in pageId; the add
	 * and location button rules run after that because they read pageId.
	 */
	private void changeRadioState(int id) {
		if (id == R.id.tab_conversation_radio) {
			titleTextLayout.setVisibility(View.VISIBLE);
			titleOtherView.setVisibility(View.INVISIBLE);
		} else {
			titleTextLayout.setVisibility(View.INVISIBLE);
			titleOtherView.setVisibility(View.VISIBLE);
		}
		// Checked by hand so that only the tab with a matching id stays checked; an unknown id
		// leaves every tab unchecked.
		for (int i = 0; i < tabButtons.length; i++) {
			if (tabButtons[i].getId() != id) {
				tabButtons[i].setChecked(false);
			} else {
				tabButtons[i].setChecked(true);
			}
		}

		switch (id) {
		// On the conversation tab the title shows the connection status instead of fixed text.
		case R.id.tab_conversation_radio:
			executeContectStatus();
			break;
		case R.id.tab_contacts_radio:
			titleOtherView.setText(R.string.tab_contacts);
			break;
		case R.id.tab_location_radio:
			titleOtherView.setText(R.string.tab_location);
			break;
		case R.id.tab_bbs_radio:
			titleOtherView.setText(R.string.tab_bbs);
			break;
		default:
			break;
		}
		pageId = id;
		judgeShowAddBtn();
		judgeShowLocationBtn();
	}

	/**
	 * The add button shows only on the contacts tab for a manager; INVISIBLE keeps its layout
	 * space.
	 */
	private void judgeShowAddBtn() {
		if (pageId == R.id.tab_contacts_radio && app.isManager) {
			addButton.setVisibility(View.VISIBLE);
		} else {
			addButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * On the location tab a manager gets a visible, enabled button and others get GONE; off that
	 * tab it is INVISIBLE. Each call made while on the location tab also starts a location fetch.
	 */
	private void judgeShowLocationBtn() {
		if (pageId == R.id.tab_location_radio) {
			if (app.isManager) {
				locationButton.setVisibility(View.VISIBLE);
			} else {
				locationButton.setVisibility(View.GONE);
			}
			locationButton.setEnabled(app.isManager);
			startGetDevLoc();
		} else {
			locationButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The fragment switch is skipped when the tab is already current, but changeRadioState always
	 * runs. For example, tapping the location tab while on it starts a location fetch without any
	 * transaction.
	 */
	private void clickTopTag(int id) {
		if (R.id.tab_conversation_radio == id) {
			if (R.id.tab_conversation_radio != pageId) {
				showFragment(0);
			}
		} else if (R.id.tab_contacts_radio == id) {
			if (R.id.tab_contacts_radio != pageId) {
				showFragment(1);
			}
		} else if (R.id.tab_location_radio == id) {
			if (R.id.tab_location_radio != pageId) {
				showFragment(2);
			}
		} else if (R.id.tab_bbs_radio == id) {
			if (R.id.tab_bbs_radio != pageId) {
				showFragment(3);
			}
		}
		changeRadioState(id);
	}

	/**
	 * Hides every fragment and shows one in a single transaction, so only one is visible after
	 * commit; index must be below fragments.size().
	 */
	private void showFragment(int index) {
		FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
		for (int i = 0; i < fragments.size(); i++) {
			beginTransaction.hide(fragments.get(i));
		}
		beginTransaction.show(fragments.get(index));
		beginTransaction.commit();
	}

	private void executeContectStatus() {
		// Maps app.connectStatus: -1 and -2 show disconnected, 1 shows connecting with the
		// spinner, and any other value shows the message title. -2 also opens the logout dialog
		// with the stored reason, or logout_invalid when none is stored.
		int connectStatus = app.connectStatus;
		if (connectStatus == -1) {
			titleTextView.setText(getString(R.string.status_disconnect));
			progressBar.setVisibility(View.GONE);
		} else if (connectStatus == 1) {
			titleTextView.setText(getString(R.string.status_connecting));
			progressBar.setVisibility(View.VISIBLE);
		} else if (connectStatus == -2) {
			titleTextView.setText(getString(R.string.status_disconnect));
			progressBar.setVisibility(View.GONE);
			String tip = SPUtil.getStringWithDefault(_this, SPUtil.FORCED_LOGOUT_REASON, getString(R.string.logout_invalid));
			app.showLogoutDialog(tip);
		} else {
			titleTextView.setText(getString(R.string.tab_message));
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * An empty id skips the refresh. leftContentLayout is used without a check, so this must run
	 * after initView.
	 */
	private void refreshAvatar(String deviceId) {
		if (StringUtil.isEmpty(deviceId)) {
			return;
		}
		leftContentLayout.setAvatarView(deviceId);
		XImageLoader.displayBabyAvatar(avatarView, deviceId);
		if (contactsFragment != null) {
			contactsFragment.notifyAvatar();
		}
		if (locationFragment != null) {
			locationFragment.refreshAvatar(app.isOnLine);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_conversation_radio:
		case R.id.tab_contacts_radio:
		case R.id.tab_location_radio:
		case R.id.tab_bbs_radio:
			clickTopTag(v.getId());
			break;
		case R.id.title_add_btn: {
			// A full contacts list shows a tip instead of opening the add screen.
			if (ModelUtil.isContactsFull(app.getContactsList())) {
				TaskDialog.getInstance(_this).startGapTips(R.string.contactsIsFull);
				return;
			}
			startActivity(new Intent(this, AddPhoneActivity.class));
			overridePendingTransition(R.anim.push_left_in, 0);
		}
			break;
		case R.id.title_location_btn:
			// Repeats the manager check, although the button is disabled for non-managers.
			if (app.isManager) {
				startActivity(new Intent(this, HistoryTrackActivity.class));
				overridePendingTransition(R.anim.push_left_in, 0);
			}
			break;
		case R.id.title_avatar_effect: {
			Log.i(TAG, "-------------title_avatar_effect");
			openLeftLayout();
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		Log.w(TAG, "-----------------------onBackPressed");
		// Back keeps the activity alive and sends the whole task to the background instead of
		// finishing it.
		moveTaskToBack(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "---------------onCreate");
		applyLanguage();
		_this = this;
		app.isLoginUIAction = false;
		setContentView(R.layout.activity_main);
		// Binds only when pushService is not already set.
		if (pushService == null) {
			bindPushService();
		}
		MyStatusBarUtil.initSystemBar(_this, R.color.title_bg);
		// A manager is a user whose id equals the device's admin id; this must be set before
		// initView and clickTopTag, since the button visibility rules read it.
		if (app.getDeviceModel().adminId.equals(app.getUserModel().userId)) {
			app.isManager = true;
		} else {
			app.isManager = false;
		}
		oldSelIndex = R.id.tab_location_radio;
		initView(savedInstanceState);
		initEvent();
		// Selects the starting tab; because pageId is still 0, its fragment is always shown.
		clickTopTag(oldSelIndex);
		refreshAvatar(getSWApplication().getDeviceModel().deviceId);

		// These actions must match the case strings in NativeReceiver; an action not added here
		// never reaches it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("loginfail");
		filter.addAction("logining");
		filter.addAction("loginsuc");
		filter.addAction("loginrepeat");
		filter.addAction("bcFocusDevChanged");
		filter.addAction("bcGetDevInfoSuc");
		filter.addAction("bcGetDevOnlineSuc");
		filter.addAction("bcGetDevBatterySuc");
		filter.addAction("bcGetDevContactsSuc");
		filter.addAction("bcGetDevContactsFail");
		filter.addAction("bcRefreshAvatar");
		filter.addAction("bcRefreshConversation");
		filter.addAction("bcNotifyContacts");
		mReceiver = new NativeReceiver();
		// Registered after the views and fragments exist, so the handlers find them set.
		app.lbm.registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "-----------------onDestroy---");
		unbindPushService();
		// Errors from unregistering are ignored; clearing mReceiver means the unregister is tried
		// only once.
		try {
			if (mReceiver != null) {
				app.lbm.unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "-----------------onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "-----------------onResume----swApplication.getForceTipsType() = " + app.getForceTipsType());
		executeContectStatus();
		// -1 means no forced tip is pending.
		if (app.getForceTipsType() != -1) {
			app.showForceTipsDialog(app.getForceTips(), app.getForceTipsType());
		}
		// Status 0 together with the flag starts one full info fetch, and clearing the flag stops
		// it from repeating until the flag is set again; in every other case autoLogin is called
		// instead.
		if (app.connectStatus == 0 && app.isForeGroundGetInfo) {
			app.isForeGroundGetInfo = false;
			SWApplication.getInstance().startActionService("loginSucGetAllInfo");
		} else {
			PushService.getInstance().autoLogin();
		}
		if (pushService != null) {
			pushService.clearAllNotification();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 保存当前选中的tab,恢复时使用
		outState.putInt(SEL_INDEX, pageId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "-----------------onStart---");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public int getPageId() {
		return pageId;
	}

	/**
	 * Sets the conversation tab badge; a count of zero or below hides it.
	 */
	public void setConversationUnread(int count) {
		Log.d(TAG, "count " + count);
		if (count > 0) {
			csTextViews[0].setText("" + count);
			csTextViews[0].setVisibility(View.VISIBLE);
		} else {
			csTextViews[0].setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 打开左侧菜单布局
	 */
	public void openLeftLayout() {
		if (mDrawerLayout.isDrawerOpen(mLeftMenuLayout)) {
			mDrawerLayout.closeDrawer(mLeftMenuLayout);
		} else {
			mDrawerLayout.openDrawer(mLeftMenuLayout);
		}
	}

	public SWApplication getSWApplication() {
		return app;
	}

	public MainConversationFragment getConversationFragment() {
		return conversationFragment;
	}

	public void openLeftLayoutDelay() {
		// Toggles after 500 ms on mHandler, so if the drawer is already open by then it closes.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				openLeftLayout();
			}
		}, 500);
	}

	/**
	 * The dialog cannot be closed by touching outside or by back, and confirm does not dismiss it.
	 * Only type "lock" sets the title, the text, a hidden checkbox and the call button label; for
	 * other types text is not applied.
	 */
	private void showSystemMessage(String text, String type) {
		mWebviewCheckboxDialog = new WebviewCheckboxDialog(this, new MyDialogCallback() {
			@Override
			public void confirm() {
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:0100000000"));
				// 动态授权
				if (PermissionChecker.checkSelfPermission(_this, "android.permission.CALL_PHONE") == PermissionChecker.PERMISSION_GRANTED) {
					startActivity(intent);
					finish();
				} else {
					ActivityCompat.requestPermissions(_this, new String[] { "android.permission.CALL_PHONE" }, 0);
				}
			}
		});
		if (type.equals("lock")) {
			mWebviewCheckboxDialog.setTitle(R.string.settingWarmPrompt);
			mWebviewCheckboxDialog.setContent(text);
			mWebviewCheckboxDialog.showCheckBox(View.GONE);
			mWebviewCheckboxDialog.setButtonText(R.string.callCustomerService);
		}
		mWebviewCheckboxDialog.setAutomaticHeight();
		mWebviewCheckboxDialog.setSureDismissSelf(false);
		mWebviewCheckboxDialog.setCanceledOnTouchOutside(false);
		mWebviewCheckboxDialog.setBackDismiss(false);
		mWebviewCheckboxDialog.show();
	}

	private void setTitleClickListener() {
		titleTextView.setSoundEffectsEnabled(false);
		titleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count is tested before the increment, so the prompt opens on the fifth tap:
				// counts 0 to 3 pass, and the fifth tap sees 4. Taps need not be consecutive, and
				// a tap past the threshold while the prompt is already showing only resets the
				// count.
				int count = clickCount;
				clickCount++;
				if (count > 3) {
					clickCount = 0;
					if (exitDialog != null && exitDialog.isShowing()) {
						return;
					}
					exitDialog = new TwoReverseDialog(_this, new MyDialogCallback() {
						@Override
						public void confirm() {
							// Confirming ends the whole process, not just this activity.
							System.exit(0);
						}
					});
					exitDialog.setContent("Etes-vous sûr de vouloir quitter?");
					exitDialog.show();
				}
			}
		});
	}

	private void startGetDevLoc() {
		if (locationFragment != null) {
			locationFragment.startGetDevLocInfo();
		}
	}

	/**
	 * Returns null when no location fragment is set.
	 */
	public LocInfoModel getLocationInfo() {
		if (locationFragment != null) {
			return locationFragment.getLocInfoModel();
		}
		return null;
	}

	/** 获取当前选择的设备ID */
	public String getCurrentDeviceId() {
		return app.getDeviceModel().deviceId;
	}

	/** 获取当前用户ID */
	public String getUserId_2() {
		return app.getUserModel().userId;
	}
}
