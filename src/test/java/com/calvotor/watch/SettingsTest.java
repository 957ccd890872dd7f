/*
 * Robolectric tests for the watch settings, firmware update, user settings, language, about,
 * feedback and no-disturb screens. Each test calls home() with extra watch fields. It creates a
 * user and a watch that user manages on StandInServer, logs in, and waits until the device and its
 * contacts have loaded. Helpers then open the side menu and the screen under test. Outcomes are
 * read from the last dialog's content, from the last window view for toasts, from the app's device
 * and user models, and from the server's user record fetched by user().
 */
package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.calvotor.util.SPUtil;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.List;

/** Watch settings, firmware, user settings, language, about, feedback and mute, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Two networks as a JSON array of ssid, rssi and password; pickNetwork waits for exactly two
	 * rows and picks the first.
	 */
	private static final String WIFI = "[{\"ssid\":\"HomeNet\",\"rssi\":-48,\"password\":\"homenet2024\"},{\"ssid\":\"Cafe\",\"rssi\":-75,\"password\":\"\"}]";
	private final Host host = new Host();
	/**
	 * Both are set by home(), and later server calls and user() use them.
	 */
	private String phone, imei;

	@Test
	public void savingModeGoesToTheWatch() {
		// The switch sends the saving-mode command; the success tip and a workMode of 0 show that
		// it was accepted.
		watchSettings("siri", "0").findViewById(R.id.layout_saving_mode).findViewById(R.id.switchview).performClick();
		assertTrue(waitTip(R.string.start_savingmode_suc));
		assertEquals(0, app().getDeviceModel().workMode);
	}

	@Test
	public void commandToAnOfflineWatchRevertsWithItsTip() {
		// online 0 makes the watch offline, so the same switch gets the offline tip and workMode
		// stays at 1.
		WatchSettingActivity s = watchSettings("siri", "0", "online", "0");
		s.findViewById(R.id.layout_saving_mode).findViewById(R.id.switchview).performClick();
		assertTrue(waitTip(R.string.rc_watch_offline));
		assertEquals(1, app().getDeviceModel().workMode);
	}

	@Test
	public void blockingSwitchOffGoesToTheWatch() {
		watchSettings("siri", "0").findViewById(R.id.layout_forbid_shutdown).findViewById(R.id.switchview).performClick();
		assertTrue(waitTip(R.string.open_forbid_shutdown_suc));
		assertEquals(1, app().getDeviceModel().forbidShutdown);
	}

	@Test
	public void bluetoothWalkOpensAndCloses() {
		// Bluetooth is turned on for the phone before the screen opens.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		WatchSettingActivity s = watchSettings("siri", "0");
		View bt = s.findViewById(R.id.layout_bluetooth_walk).findViewById(R.id.switchview);
		bt.performClick();
		assertTrue(waitTip(R.string.start_bluetoothwalk_suc));
		assertEquals(s.getString(R.string.isUsingbluetoothWalk, s.getString(R.string.you)), text(s, R.id.tv_btwalk_tips));
		bt.performClick();
		assertTrue(waitTip(R.string.close_bluetoothwalk_suc));
	}

	@Test
	public void bluetoothWalkHeldBySomeoneElseIsBusyAndCannotBeClosed() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		WatchSettingActivity s = watchSettings("siri", "0");
		// After the screen has loaded, the server marks Bluetooth walk as held by another user.
		// Opening is then refused, and closing fails for lack of permission.
		StandInServer.call("POST", "/admin/watch", "imei", imei, "bt", "U999999");
		View bt = s.findViewById(R.id.layout_bluetooth_walk).findViewById(R.id.switchview);
		bt.performClick();
		assertTrue(waitTip(R.string.somebodyIsUsingbluetoothWalk));
		bt.performClick();
		assertTrue(waitTip(R.string.close_bluetoothwalk_fail));
		assertEquals(s.getString(R.string.closeBtWalkFailNoPermission), text(s, R.id.tv_btwalk_tips));
	}

	@Test
	public void wifiIsScannedAndSetWhenTheWatchHasIt() {
		// siri 1 together with a wifi list shows the Wi-Fi block, while the next test shows that
		// siri 0 hides it.
		WatchSettingActivity s = watchSettings("siri", "1", "wifi", WIFI);
		assertEquals(View.VISIBLE, s.findViewById(R.id.ll_wifi_setting).getVisibility());
		pickNetwork(s, R.id.layout_scan_wifi, "homenet2024");
		tap(s, R.id.btn_confirm);
		// Not asserted: the next line reports a timeout together with the value it found.
		host.waitUntil(() -> "homenet2024".equals(SPUtil.getPswWithSsid(host.app, "HomeNet")), 10000);
		assertEquals("homenet2024", SPUtil.getPswWithSsid(host.app, "HomeNet"));
	}

	@Test
	public void wifiIsHiddenWhenTheSiriFlagIsOff() {
		assertEquals(View.GONE, watchSettings("siri", "0").findViewById(R.id.ll_wifi_setting).getVisibility());
	}

	@Test
	public void rebootAfterConfirm() {
		WatchSettingActivity s = watchSettings("siri", "0");
		tap(s, R.id.layout_reboot);
		confirm(R.string.areYouSureToReboot);
		assertTrue(waitTip(R.string.reboot_suc));
	}

	@Test
	public void factoryResetAfterConfirmClearsLocalData() {
		WatchSettingActivity s = watchSettings("siri", "0");
		String userId = app().getUserModel().userId, deviceId = app().getDeviceModel().deviceId;
		tap(s, R.id.layout_factory_reset);
		confirm(R.string.areYouSureToFactoryReset);
		assertTrue(waitTip(R.string.reset_dev_suc));
		// Factory reset clears the user's focused device to the empty string and drops the watch
		// from the bound devices.
		assertEquals("", SPUtil.getFocusDev(host.app, userId));
		assertTrue(app().getBindDevModels().stream().noneMatch(b -> deviceId.equals(b.deviceId)));
		// Lets the success tip pass; the screen finishes after it.
		host.idleFor(2100);
		assertTrue(s.isFinishing());
	}

	@Test
	public void firmwareUpToDate() {
		// A watch already on W3_V1.1.0, the version offered in the next test, gets the up-to-date
		// message.
		WatchVersionActivity v = firmware("ver", "W3_V1.1.0");
		host.waitUntil(() -> v.findViewById(R.id.tv_checkupdate_msg).getVisibility() == View.VISIBLE, 10000);
		assertEquals(v.getString(R.string.fota_is_new_version_now), text(v, R.id.tv_checkupdate_msg));
	}

	@Test
	public void firmwareUpdateGoesThroughWifiThenToTheWatch() {
		WatchVersionActivity v = newVersion("ver", "W3_V1.0.2", "wifi", WIFI);
		assertEquals(v.getString(R.string.fota_canupdate_version) + "W3_V1.1.0", text(v, R.id.tv_update_version));
		assertEquals("Longer battery life. Clearer voice messages.", text(v, R.id.tv_version_content));
		update(v);
		assertTrue(waitTip(R.string.fota_do_updating));
		assertFalse(v.findViewById(R.id.btn_update).isEnabled());
	}

	@Test
	public void firmwareUpdateAnswersLowBatteryAndError() {
		// battery 10 gives the low-power refusal. After the battery is raised to 80 and the
		// version changed, the same update gets the error tip instead.
		WatchVersionActivity v = newVersion("ver", "W3_V1.0.2", "wifi", WIFI, "battery", "10");
		update(v);
		assertTrue(waitTip(R.string.fota_doUpdate_fail_low_power));
		host.idleFor(2100);
		StandInServer.call("POST", "/admin/watch", "imei", imei, "battery", "80", "ver", "W3_V1.0.3");
		update(v);
		assertTrue(waitTip(R.string.fota_doUpdate_fail_error));
	}

	@Test
	public void firmwareUpdateWithoutWifiSaysSo() {
		// With no wifi field, leaving the Wi-Fi screen by its back button leads to the
		// not-connected dialog on the version screen.
		WatchVersionActivity v = newVersion("ver", "W3_V1.0.2");
		WifiFirmwareActivity w = wifiScreen(v);
		tap(w, R.id.title_return);
		returnTo(v, w);
		assertEquals(v.getString(R.string.wifi_not_connect_dialog_content), text(ShadowDialog.getLatestDialog(), R.id.dialog_content));
	}

	@Test
	public void userSettingsOpenProfileAssistanceAndTerms() {
		UserSettingActivity u = userSettings();
		tap(u, R.id.user);
		// The profile screen gets a sceneId extra; 0 is the default if it is missing.
		assertEquals(116, host.next(ContactsUserActivity.class).getIntent().getIntExtra("sceneId", 0));
		tap(u, R.id.assistance);
		confirm(R.string.settingAssistanceContent);
		Intent web = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The assistance link opens a browser intent. Its path is fetched from the server and must
		// hold help text.
		assertTrue(StandInServer.call("GET", Uri.parse(web.getDataString()).getPath()).optString("text").contains("Help"));
		tap(u, R.id.warmprompt);
		Intent terms = host.next(WebViewActivity.class).getIntent();
		assertEquals(u.getString(R.string.settingTermsOfServiceUrl), terms.getStringExtra(WebViewActivity.URL));
	}

	@Test
	public void logOutReturnsToTheLoginScreen() {
		UserSettingActivity u = userSettings();
		tap(u, R.id.logout);
		confirm(R.string.areYouSureToLogout);
		assertTrue(waitTip(R.string.logout_suc));
		// Logging out leaves no FirebaseApp instances.
		assertTrue(FirebaseApp.getApps(host.app).isEmpty());
		host.idleFor(2100);
		host.next(LoginActivity.class);
		assertTrue(u.isFinishing());
		// After logout, the app's connect status is -1.
		assertEquals(-1, app().connectStatus);
	}

	@Test
	public void frenchRestartsTheAppInFrenchAndTellsTheServer() {
		tap(userSettings(), R.id.languages);
		LanguagesActivity l = host.next(LanguagesActivity.class);
		tap(l, R.id.language_fr);
		tap(l, R.id.btn_select);
		host.next(PrivacyActivity.class);
		// The app's resources now resolve in French.
		assertEquals("Langue", host.app.getString(R.string.settingLanguage));
		host.waitUntil(() -> "fr".equals(user().optString("language")), 10000);
		assertEquals("fr", user().optString("language"));
		// Ended and started again from the launcher, the home screen is in French.
		MainActivity main = (MainActivity) host.restart().current;
		// The fence label is found as the second child of the fence icon's parent.
		TextView fences = (TextView) ((ViewGroup) main.findViewById(R.id.fence_img).getParent()).getChildAt(1);
		assertEquals("Zones de sécurité", fences.getText().toString());
	}

	@Test
	public void aboutShowsNameVersionAndPictures() {
		tap(userSettings(), R.id.about);
		AboutSoftwareActivity a = host.next(AboutSoftwareActivity.class);
		assertEquals(a.getString(R.string.app_name), text(a, R.id.tv_welcome));
		assertEquals(a.getString(R.string.version_colon) + "1.2.6", text(a, R.id.tv_version));
		assertEquals(3, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());
	}

	@Test
	public void feedbackGoesToTheServerAndBadFieldsGetTheirTips() {
		tap(userSettings(), R.id.feedback);
		FeedbackActivity f = host.next(FeedbackActivity.class);
		tap(f, R.id.feedback_type2);
		EditText mail = f.findViewById(R.id.et_mail), detail = f.findViewById(R.id.et_detail);
		// Submit starts disabled while both fields are empty.
		assertFalse(f.findViewById(R.id.btn_submit).isEnabled());
		detail.setText("The watch restarts at night.");
		// This mail fails the format check and a toast says so; a valid address follows.
		mail.setText("claire@example");
		tap(f, R.id.btn_submit);
		assertEquals(f.getString(R.string.feedback_mail_invalid), toast());
		mail.setText("claire@example.com");
		// new char[201] holds 201 '\0' characters, and replace turns them into 201 'a's, enough
		// for the too-long tip.
		detail.setText(new String(new char[201]).replace('\0', 'a'));
		tap(f, R.id.btn_submit);
		assertEquals(f.getString(R.string.feedback_content_max), toast());
		detail.setText("The watch restarts at night.");
		tap(f, R.id.btn_submit);
		assertTrue(waitTip(R.string.submit_suc));
		// A successful submit clears the mail field.
		assertEquals("", mail.getText().toString());
		detail.setOnEditorActionListener(null);
		tap(f, R.id.btn_submit);
		assertEquals(f.getString(R.string.pleaseEnterEdit), toast());
	}

	@Test
	public void muteGoesToTheServerAndSilencesNotifications() {
		UserSettingActivity u = userSettings();
		// A process record for this app marked as cached puts it in the background, where the
		// message below is expected as a notification.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(host.app.getPackageName(), android.os.Process.myPid(), null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) host.push().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
		// Robolectric's MediaPlayer needs media info for a data source. This provider answers for
		// any source, so playing a sound does not throw.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "m", "Hello");
		assertTrue(host.waitUntil(() -> shadowOf(nm).size() == 1, 10000));
		// Clears the first notification so the count starts again from zero.
		nm.cancelAll();

		tap(u, R.id.nodisturb);
		NoDisturbSettingActivity n = host.next(NoDisturbSettingActivity.class);
		View mute = n.findViewById(R.id.layout_nodisturb).findViewById(R.id.switchview);
		mute.performClick();
		// The mute setting reaches the server when the screen pauses, so pause is called by hand.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(n);
		assertTrue(host.waitUntil(() -> user().optInt("mute") == 1, 10000));
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "m", "Quiet");
		// Lets three seconds pass for a notification that must not appear.
		host.waitUntil(() -> false, 3000);
		assertEquals(0, shadowOf(nm).size());
		// Back on the screen, switched off and left: the server is told too.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(n);
		mute.performClick();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(n);
		assertTrue(host.waitUntil(() -> user().optInt("mute") == 0, 10000));
	}

	private void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		host.pump();
	}

	private void pickNetwork(Activity a, int scan, String password) {
		tap(a, scan);
		ListView list = a.findViewById(R.id.listview_wifi);
		assertTrue(host.waitUntil(() -> list.getAdapter().getCount() == 2, 10000));
		list.performItemClick(null, 0, 0);
		((EditText) a.findViewById(R.id.et_password)).setText(password);
	}

	/** Update button, confirm, the Wi-Fi screen, and its result back to the version screen. */
	private void update(WatchVersionActivity v) {
		WifiFirmwareActivity w = wifiScreen(v);
		EditText ssid = w.findViewById(R.id.et_ssid);
		// The field drops characters outside plain text, leaving HomeNet.
		ssid.setText("Home\uD83D\uDE00Net\u2764");
		assertEquals("HomeNet", ssid.getText().toString());
		pickNetwork(w, R.id.btn_scan, "homenet2024");
		tap(w, R.id.btn_confirm);
		returnTo(v, w);
	}

	private WifiFirmwareActivity wifiScreen(WatchVersionActivity v) {
		tap(v, R.id.btn_update);
		confirm(R.string.fota_areYouSureToUpdateWatch);
		return host.next(WifiFirmwareActivity.class);
	}

	private void returnTo(WatchVersionActivity v, WifiFirmwareActivity w) {
		// Waits for the Wi-Fi screen to finish, then hands its result code and intent straight to
		// the version screen.
		host.waitUntil(w::isFinishing, 10000);
		shadowOf(v).receiveResult(w.getIntent(), shadowOf(w).getResultCode(), shadowOf(w).getResultIntent());
		host.pump();
	}

	/** The version screen of a watch for which the server has a new version. */
	private WatchVersionActivity newVersion(String... watch) {
		WatchVersionActivity v = firmware(watch);
		// Until the check answers, the screen shows the cached (here empty) version.
		assertTrue(host.waitUntil(() -> v.findViewById(R.id.ll_content_parents).getVisibility() == View.VISIBLE
				&& !text(v, R.id.tv_update_version).equals(v.getString(R.string.fota_canupdate_version)), 10000));
		return v;
	}

	private WatchVersionActivity firmware(String... watch) {
		tap(watchSettings(watch), R.id.layout_firmware_version);
		return host.next(WatchVersionActivity.class);
	}

	private WatchSettingActivity watchSettings(String... watch) {
		drawer(home(watch), R.id.watch_setting_btn);
		WatchSettingActivity s = host.next(WatchSettingActivity.class);
		host.awaitAnswers();	// the screen's own checks answered before the test taps
		return s;
	}

	private UserSettingActivity userSettings() {
		drawer(home(), R.id.menu_setting_layout);
		return host.next(UserSettingActivity.class);
	}

	/** The avatar in the title opens the side menu; then the item in it. */
	private void drawer(MainActivity main, int item) {
		// 500 gives the side menu time to open before its item is tapped.
		tap(main, R.id.title_avatar_effect);
		host.idleFor(500);
		tap(main, item);
	}

	/** A new user who manages a new watch (with these extra fields), logged in on the home screen. */
	private MainActivity home(String... watch) {
		phone = StandInServer.newUser("Secret123");
		imei = StandInServer.newImei();
		String[] p = {"imei", imei, "acode", "123456", "name", "Leo", "admin", phone, "rel", "1", "tname", "Mom"};
		// Watch extras go after the twelve base values: watch("siri", "0") makes 14 values, or
		// seven key and value pairs.
		String[] all = java.util.Arrays.copyOf(p, p.length + watch.length);
		System.arraycopy(watch, 0, all, p.length, watch.length);
		StandInServer.call("POST", "/admin/newWatch", all);
		MainActivity main = host.loginWithWatch(phone, "Secret123");
		// Asserted: the device id and a non-empty contact list must both have loaded.
		assertTrue(host.waitUntil(() -> app().getDeviceModel().deviceId != null && !app().getContactsList().isEmpty(), 10000));
		return main;
	}

	/** The text of the tip that MyToast adds to the window manager last. */
	private static String toast() {
		List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
		// The last window view is the newest toast; with no window views this throws
		// IndexOutOfBoundsException.
		return text(views.get(views.size() - 1), R.id.text);
	}

	private JSONObject user() {
		return StandInServer.call("GET", "/admin/user", "phone", phone);
	}

	private SWApplication app() {
		return (SWApplication) host.app;
	}

	private void confirm(int content) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(host.app.getString(content), text(d, R.id.dialog_content));
		d.findViewById(R.id.dialog_btn_sure).performClick();
		host.pump();
	}

	private boolean waitTip(int res) {
		String want = host.app.getString(res);
		return host.waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Only a dialog that is still showing and has exactly this content counts, so an
			// earlier tip does not end the wait.
			return d != null && d.isShowing() && want.equals(text(d, R.id.dialog_content));
		}, 10000);
	}

	private static String text(Object in, int id) {
		// Accepts a Dialog, a View or an Activity; anything else fails the cast. The result is
		// null when the id is not found.
		View v = in instanceof Dialog ? ((Dialog) in).findViewById(id) : in instanceof View ? ((View) in).findViewById(id) : ((Activity) in).findViewById(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}
}
