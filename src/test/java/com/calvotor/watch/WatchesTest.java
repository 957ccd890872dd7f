package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.calvotor.minapush.ResultCode;
import com.calvotor.model.BindDeviceModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.util.SPUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.xutils.common.task.AbsTask;
import org.xutils.image.AsyncDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

/** Watches: list and switch, add by QR or IMEI, activation code, relation and bind, requests, profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchesTest {
	/**
	 * Every user registered in this class uses this one password.
	 */
	private static final String PW = "Secret123";
	private final Host host = new Host();
	/** Phone of the user logged in by loginWithWatch. */
	private String me;
	/** Its home screen. */
	private MainActivity home;

	@Test
	public void watchListShowsBoundWatchesAndTappingOneFocusesIt() {
		String phone = StandInServer.newUser(PW), imei = StandInServer.newImei();
		// A third watch, which another user manages, with this user as a member.
		String third = StandInServer.call("POST", "/admin/newWatch", "imei", imei, "acode", "AC1234", "name", "Cleo",
				"admin", StandInServer.newUser(PW), "member", phone).optString("id");
		String first = StandInServer.newWatch(StandInServer.newImei(), "AC1234", "Anna", phone);
		String second = StandInServer.newWatch(StandInServer.newImei(), "AC1234", "Ben", phone);
		MainActivity main = host.loginWithWatch(phone, PW);
		// other is whichever of first and second is not focused; this takes the login to have
		// focused one of those two.
		String focused = app().getDeviceModel().deviceId, other = focused.equals(first) ? second : first;
		tap(main.findViewById(R.id.change_dev_layout));
		DeviceListActivity list = host.next(DeviceListActivity.class);
		ListView rows = list.findViewById(R.id.listView);
		assertTrue(host.waitUntil(() -> rows.getCount() == 3, 10000));
		// populateItems makes the ListView build its child views, so getChildAt can reach rows by
		// position.
		shadowOf(rows).populateItems();
		int row = row(rows, other);
		// iv_type marks the focused watch: it is invisible on other rows and visible on the
		// focused one.
		assertEquals(View.INVISIBLE, rows.getChildAt(row).findViewById(R.id.iv_type).getVisibility());
		assertEquals(View.VISIBLE, rows.getChildAt(row(rows, focused)).findViewById(R.id.iv_type).getVisibility());
		shadowOf(rows).performItemClick(row);
		// A successful switch updates both the app's device model and the stored focus for this
		// user id, and moves the mark.
		assertTrue(host.waitUntil(() -> other.equals(app().getDeviceModel().deviceId), 10000));
		assertEquals(other, SPUtil.getFocusDev(host.app, SPUtil.getUserId(host.app)));
		assertEquals(View.VISIBLE, rows.getChildAt(row).findViewById(R.id.iv_type).getVisibility());
		// Its manager has meanwhile removed this user from the third watch: that switch fails, the focus stays.
		StandInServer.call("POST", "/admin/contacts", "imei", imei, "unbind", phone);
		shadowOf(rows).performItemClick(row(rows, third));
		assertTrue(host.waitUntil(() -> host.app.getString(R.string.change_dev_fail).equals(tip()), 10000));
		assertEquals(other, SPUtil.getFocusDev(host.app, SPUtil.getUserId(host.app)));
	}

	private static int row(ListView rows, String deviceId) {
		int i = 0;
		// The id must be in the list, because the loop stops only on a match.
		while (!((BindDeviceModel) rows.getItemAtPosition(i)).deviceId.equals(deviceId)) {
			i++;
		}
		return i;
	}

	@Test
	public void scanningAWatchCodeQueriesItsBindingAndAsksForTheActivationCode() throws Exception {
		String imei = qrImei();
		StandInServer.newWatch(imei, "QR4242", "Cleo", null);
		// The scanned text has &W3 after the IMEI; the activation screen must still receive the
		// bare IMEI, and an empty adminId because the watch has no admin.
		scan(loginWithWatch(), imei + "&W3");
		BindDevActivateActivity activate = host.next(BindDevActivateActivity.class);
		assertEquals(imei, activate.getIntent().getStringExtra("imei"));
		assertEquals("", activate.getIntent().getStringExtra("adminId"));
	}

	@Test
	public void activationCodeThenRelationBindsAndMakesTheUserManager() throws Exception {
		String imei = qrImei();
		String id = StandInServer.newWatch(imei, "QR4242", "Cleo", null);
		scan(loginWithWatch(), imei);
		BindDevActivateActivity activate = host.next(BindDevActivateActivity.class);
		EditText code = activate.findViewById(R.id.edittext);
		code.setText("QR42");
		// A shortened code keeps confirm disabled; the full code set next enables it.
		assertFalse(activate.findViewById(R.id.confirm).isEnabled());
		code.setText("QR4242");
		tap(activate.findViewById(R.id.confirm));
		ChoseRelationActivity relation = host.next(ChoseRelationActivity.class);
		ViewGroup rows = relation.findViewById(R.id.relationlist_layout);
		// Picks the second relation row before going on.
		tap(rows.getChildAt(1).findViewById(R.id.relation_item));
		tap(relation.findViewById(R.id.btn_next));
		DeviceInfoActivity info = host.next(DeviceInfoActivity.class);
		// The bind flow must open the info screen with this scene extra.
		assertEquals(111, info.getIntent().getIntExtra("sceneId", 0));
		assertEquals(id, app().getDeviceModel().deviceId);
		// The watch had no admin, so the user who binds it becomes its manager, and it becomes the
		// focused watch.
		assertTrue(app().isManager);
		assertEquals("Cleo", ((TextView) info.findViewById(R.id.nickname).findViewById(R.id.content)).getText().toString());
	}

	@Test
	public void relationPictureIsPickedForTheUsersOwnContact() {
		MainActivity main = loginWithWatch();
		tap(main.findViewById(R.id.tab_contacts_radio));
		ListView contacts = main.findViewById(R.id.listview_contacts);
		assertTrue(host.waitUntil(() -> contacts.getCount() > 2, 10000));
		shadowOf(contacts).performItemClick(2);
		ContactsUserActivity contact = host.next(ContactsUserActivity.class);
		tap(contact.findViewById(R.id.relationName));
		ChoseRelationActivity pictures = host.next(ChoseRelationActivity.class);
		// Picks relation picture 5 (index 5); the server must then report rel 5 for this user.
		tap(((ViewGroup) pictures.findViewById(R.id.relationlist_layout)).getChildAt(5).findViewById(R.id.relation_item));
		tap(pictures.findViewById(R.id.btn_next));
		returnResult(pictures, contact);
		tap(contact.findViewById(R.id.tv_back));
		// The server is checked after the back tap, so the new relation is expected to be saved on
		// leaving the contact screen.
		assertTrue(host.waitUntil(() -> serverWatch().optInt("rel") == 5, 10000));
	}

	@Test
	public void watchProfileEditsAreSavedToTheServerAndShown() {
		MainActivity main = loginWithWatch();
		tap(main.findViewById(R.id.avatar_layout));
		DeviceInfoActivity info = host.next(DeviceInfoActivity.class);
		ModifyInfoActivity edit = editRow(info, R.id.nickname);
		((EditText) edit.findViewById(R.id.nickname_layout).findViewById(R.id.edittext)).setText("Annie");
		save(edit, info);
		edit = editRow(info, R.id.grade);
		// Child 4 of the grade layout is expected to save grade 2 and show the third entry of the
		// grade array.
		tap(((ViewGroup) edit.findViewById(R.id.grade_layout)).getChildAt(4));
		save(edit, info);
		edit = editRow(info, R.id.birthday);
		// Dragging the year wheel up 110 items must land on a birthday in 2010.
		drag(edit.findViewById(R.id.year), 110);
		save(edit, info);
		assertTrue(host.waitUntil(() -> serverWatch().optString("birthday").startsWith("2010-"), 10000));
		assertEquals(2, serverWatch().optInt("grade"));
		assertEquals("Annie", serverWatch().optString("name"));
		assertEquals("Annie", content(info, R.id.nickname));
		assertEquals(host.app.getResources().getStringArray(R.array.grade)[2], content(info, R.id.grade));
	}

	private void tap(View v) {
		v.performClick();
		host.pump();
	}

	/** Drags a wheel up by that many items, slowly, and lets go. */
	private void drag(View wheel, int items) {
		// One fifth of the wheel's height is taken as one item. The finger goes down at 3h, then
		// one MOVE per item, each h higher and 50 ms later, then four more MOVEs in place 100 ms
		// apart and UP on the fifth. For example, with items 2 and h 40: down at y 120, moves to
		// 80 and 40, and UP at y 40 at t+600.
		int h = wheel.getHeight() / 5;
		assertTrue(h > 0);
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 3 * h, 0));
		for (int i = 1; i <= items; i++) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 10, 3 * h - i * h, 0));
		}
		for (int i = 1; i <= 5; i++) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * items + 100 * i, i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 10, 3 * h - items * h, 0));
		}
		host.pump();
	}

	/** The device info row's ModifyInfoActivity. */
	private ModifyInfoActivity editRow(DeviceInfoActivity info, int row) {
		tap(info.findViewById(row));
		return host.next(ModifyInfoActivity.class);
	}

	private void save(ModifyInfoActivity edit, DeviceInfoActivity info) {
		// Asserts that the edit actually enabled the save button before tapping it.
		assertTrue(edit.findViewById(R.id.btn).isEnabled());
		tap(edit.findViewById(R.id.btn));
		returnResult(edit, info);
	}

	private static String content(android.app.Activity a, int row) {
		return ((TextView) a.findViewById(row).findViewById(R.id.content)).getText().toString();
	}

	/** Hands the result of a finished activity to the one that started it, as Android does. */
	private void returnResult(android.app.Activity from, android.app.Activity to) {
		// The activity must already be finishing. Passing its own intent lets receiveResult find
		// the request code recorded when that intent was started for a result.
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		// Later Host calls act on the caller again.
		host.current = to;
		host.pump();
	}

	/** The focused watch as the server holds it for this user: {sid, name, sname, tname, rel, sphone, birthday, grade, sex}. */
	private JSONObject serverWatch() {
		// Reuses the bind lookup endpoint, with rel 0, as a query; its data object carries the
		// fields that the tests read back.
		return StandInServer.call("POST", "/admin/bindRequest", "phone", me, "imei", app().getDeviceModel().iMei, "rel", "0").optJSONObject("data");
	}

	@Test
	public void watchAvatarPickedFromTheAlbumIsUploadedAndShown() throws Exception {
		MainActivity main = loginWithWatch();
		String id = app().getDeviceModel().deviceId;
		tap(main.findViewById(R.id.avatar_layout));
		DeviceInfoActivity info = host.next(DeviceInfoActivity.class);
		ImageView avatar = info.findViewById(R.id.avatar_img);
		// As a person would, picks once the screen's own avatar loads have ended: xUtils shows its failure
		// image on the view when the first ends, whatever the view shows by then, and the second, left
		// running, holds the cache file that the new avatar's download needs. xUtils tries a load whose
		// cache file another holds again 10 ms later, so the main thread's clock moves on meanwhile.
		AbsTask<?> download = ReflectionHelpers.getField(info, "cancelable");
		assertTrue(host.waitUntil(() -> {
			host.idleFor(10);
			// Done when the view no longer shows an AsyncDrawable and the screen's own download
			// task has finished.
			return !(avatar.getDrawable() instanceof AsyncDrawable) && download.isFinished();
		}, 10000));
		tap(avatar);
		// The avatar tap must start a pick intent for a result; that intent is kept so the result
		// can be matched to it.
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A solid red 64 x 64 PNG, so the later check of pixel (32, 32) can tell the new avatar
		// from anything shown before.
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		File file = File.createTempFile("picture", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.path = file.getPath();
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		// call adds a status only to replies that are not JSON, so an image reply gives 200, while
		// a JSON error has no status and optInt gives 0.
		assertTrue(host.waitUntil(() -> StandInServer.call("GET", "/avatar/" + id + ".jpg").optInt("status") == 200, 10000));
		assertTrue(host.waitUntil(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(32, 32) == Color.RED, 20000));
	}

	/** The album app's picture store: one picture, at path. */
	public static class Gallery extends Host.QueryProvider {
		/**
		 * Static, because Robolectric builds the provider instance itself; the test sets it first.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every query returns the same single row, whatever the uri, projection or selection.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}
	}

	@Test
	public void unbindingTheOnlyMembersWatchLeavesItFreeAndReturnsToLogin() {
		MainActivity main = loginWithWatch();
		String imei = app().getDeviceModel().iMei;
		tap(main.findViewById(R.id.avatar_layout));
		DeviceInfoActivity info = host.next(DeviceInfoActivity.class);
		// Unbinds from the info screen and confirms the dialog. The tip must report success, and
		// after 3 s of idle clock the app must be back at login.
		tap(info.findViewById(R.id.layout_one));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_sure));
		assertTrue(host.waitUntil(() -> host.app.getString(R.string.unbind_dev_suc).equals(tip()), 10000));
		host.idleFor(3000);
		host.next(LoginActivity.class);
		// The server must now report the watch as bindable, with no admin.
		JSONObject query = StandInServer.call("POST", "/admin/bindRequest", "phone", me, "imei", imei).optJSONObject("data");
		assertTrue(query.optBoolean("bindable"));
		assertEquals("", query.optString("adminId"));
	}

	@Test
	public void managerWithOtherMembersMustTransferBeforeUnbinding() {
		// Accepting another user's request leaves the watch with two members, so the manager
		// cannot unbind yet.
		SystemFriendListActivity requests = acceptNewRequest();
		tap(requests.findViewById(R.id.title_left_btn));
		tap(home.findViewById(R.id.avatar_layout));
		DeviceInfoActivity info = host.next(DeviceInfoActivity.class);
		tap(info.findViewById(R.id.layout_one));
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_sure));
		assertTrue(host.waitUntil(() -> host.app.getString(R.string.pleaseChangeManagerFirst).equals(tip()), 10000));
		// The refusal keeps the info screen open, and the server still lists the focused watch for
		// this user.
		assertFalse(info.isFinishing());
		assertEquals(app().getDeviceModel().deviceId, serverWatch().optString("sid"));
	}

	@Test
	public void scanningAnotherCodeOpensItsPageInsteadOfBinding() throws Exception {
		DeviceListActivity list = scan(loginWithWatch(), "https://example.org/kid?x=1");
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page.isShowing());
		String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
		// The text that is not a watch code goes into a dialog's WebView, whose URL must end with
		// &qr= followed by the URL-encoded text.
		assertTrue(url, url.endsWith("&qr=" + URLEncoder.encode("https://example.org/kid?x=1", "utf-8")));
		// Drains every started intent; each must have no component, so no screen of the app was
		// opened.
		for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
			assertEquals(null, started.getComponent());
		}
		assertFalse(list.isFinishing());
	}

	/** A watch whose IMEI the scanner would not take to the bind lookup. */
	@Test
	public void typingAFifteenDigitImeiQueriesItsBinding() {
		String imei = StandInServer.newImei();
		StandInServer.newWatch(imei, "HI5555", "Eli", null);
		tap(loginWithWatch().findViewById(R.id.change_dev_layout));
		tap(host.next(DeviceListActivity.class).findViewById(R.id.input_imei));
		BindDevHandInputActivity input = host.next(BindDevHandInputActivity.class);
		EditText field = input.findViewById(R.id.edittext);
		// One digit short (14 digits) must show the input_imei_error toast; the full 15 digits
		// opens the activation screen.
		field.setText(imei.substring(1));
		tap(input.findViewById(R.id.confirm));
		// Reads the app's own toast view, not a platform toast.
		assertEquals(host.app.getString(R.string.input_imei_error), toast());
		field.setText(imei);
		tap(input.findViewById(R.id.confirm));
		assertEquals(imei, host.next(BindDevActivateActivity.class).getIntent().getStringExtra("imei"));
	}

	/** Logs in a new user who manages one watch; returns the home screen once the watch is focused. */
	private MainActivity loginWithWatch() {
		// Sets me and home as side effects; later helpers read them.
		me = StandInServer.newUser(PW);
		StandInServer.newWatch(StandInServer.newImei(), "AC1234", "Anna", me);
		return home = host.loginWithWatch(me, PW);
	}

	/** A fresh IMEI of the kind the app's scanner accepts. */
	private static String qrImei() {
		// Keeps this eight-digit prefix and the last seven digits of a fresh IMEI, which makes 15
		// digits: newImei gives 15 characters, and substring(8) leaves 7.
		return "35421508" + StandInServer.newImei().substring(8);
	}

	/** Points the stand-in camera at a QR code of text and taps add on the watch list. */
	private DeviceListActivity scan(MainActivity main, String text) throws Exception {
		// Encodes the text as a 240 x 240 QR matrix and paints it into a bitmap pixel by pixel,
		// black for set modules and white elsewhere.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
		Bitmap image = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
		for (int x = 0; x < m.getWidth(); x++) {
			for (int y = 0; y < m.getHeight(); y++) {
				image.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		File file = File.createTempFile("code", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.setProperty("calvotor.scanner.image", file.getPath());
		shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
		tap(main.findViewById(R.id.change_dev_layout));
		DeviceListActivity list = host.next(DeviceListActivity.class);
		tap(list.findViewById(R.id.add));
		host.pump();
		return list;
	}

	@Test
	public void bindingAWatchWithAnAdminSendsTheAdminARequest() throws Exception {
		String admin = StandInServer.newUser(PW);
		String imei = qrImei();
		StandInServer.newWatch(imei, "QR4242", "Dora", admin);
		scan(loginWithWatch(), imei);
		// A watch that already has an admin skips the activation code; the relation screen comes
		// straight after the scan.
		ChoseRelationActivity relation = host.next(ChoseRelationActivity.class);
		tap(relation.findViewById(R.id.btn_next));
		// The tip must be the message that ResultCode gives for -2, and the relation screen must
		// close 3.5 s later.
		assertTrue(host.waitUntil(() -> host.app.getString(ResultCode.getRMsgWithCode(-2)).equals(tip()), 10000));
		host.idleFor(3500);
		assertTrue(relation.isFinishing());
		JSONArray toAdmin = StandInServer.call("GET", "/admin/messages", "phone", admin).optJSONArray("data");
		// The admin must then hold exactly one FRIEND message, whose attr.uuid is this user's id.
		assertEquals(1, toAdmin.length());
		assertEquals("FRIEND", toAdmin.optJSONObject(0).optString("group"));
		assertEquals(SPUtil.getUserId(host.app), toAdmin.optJSONObject(0).optJSONObject("attr").optString("uuid"));
	}

	@Test
	public void adminAcceptsABindRequestInTheRequestList() {
		SystemFriendListActivity requests = acceptNewRequest();
		assertEquals(host.app.getString(R.string.agreeed), answer(requests));
		String askerId = request().optString("sender_id");
		// The accepted asker, found by the sender_id of the request, must appear in the app's
		// contacts.
		assertTrue(host.waitUntil(() -> ModelUtil.getContactsModelWithId(app().getContactsList(), askerId) != null, 10000));
	}

	@Test
	public void acceptingARequestWhoseAskerHasGoneShowsItHandled() {
		String asker = StandInServer.newUser(PW);
		SystemFriendListActivity requests = openRequests(asker);
		// The asker is removed after the list has opened, so agreeing must end with the dealed
		// answer.
		StandInServer.call("POST", "/removeUser", "phone", asker);
		ListView rows = requests.findViewById(R.id.listView);
		shadowOf(rows).populateItems();
		tap(rows.getChildAt(0).findViewById(R.id.agree_btn));
		assertEquals(host.app.getString(R.string.dealed), answer(requests));
	}

	/** The first row's answer, once its agree button has gone. */
	private String answer(SystemFriendListActivity requests) {
		ListView rows = requests.findViewById(R.id.listView);
		assertTrue(host.waitUntil(() -> {
			// Rows are rebuilt each round, because the adapter may replace the row views after the
			// answer comes back.
			shadowOf(rows).populateItems();
			return rows.getChildAt(0).findViewById(R.id.agree_btn).getVisibility() != View.VISIBLE;
		}, 10000));
		return ((TextView) rows.getChildAt(0).findViewById(R.id.agree_txt)).getText().toString();
	}

	/** A new user asks to bind the admin's watch; the admin accepts in the request list. */
	private SystemFriendListActivity acceptNewRequest() {
		SystemFriendListActivity requests = openRequests(StandInServer.newUser(PW));
		ListView rows = requests.findViewById(R.id.listView);
		shadowOf(rows).populateItems();
		tap(rows.getChildAt(0).findViewById(R.id.agree_btn));
		// Waits until the server marks this user's bind request as accepted.
		assertTrue(host.waitUntil(() -> "accepted".equals(request().optJSONObject("attr").optString("status")), 10000));
		return requests;
	}

	@Test
	public void adminRefusesABindRequestFromItsDetails() {
		String asker = StandInServer.newUser(PW);
		SystemFriendListActivity requests = openRequests(asker);
		ListView rows = requests.findViewById(R.id.listView);
		shadowOf(rows).populateItems();
		tap(rows.getChildAt(0).findViewById(R.id.lv));
		AddFriendsActivity details = host.next(AddFriendsActivity.class);
		// Refusing from the details screen must close it and mark the server's request as refused.
		tap(details.findViewById(R.id.refuse_btn));
		assertTrue(host.waitUntil(details::isFinishing, 10000));
		assertEquals("refused", request().optJSONObject("attr").optString("status"));
	}

	/** Logs in as a watch's admin, lets asker's phone ask to bind it, and opens the request list from the conversations. */
	private SystemFriendListActivity openRequests(String asker) {
		MainActivity main = loginWithWatch();
		// The asker requests the admin's watch with rel 2; n must be -2, the same code that
		// binding a watch with an admin gives.
		JSONObject r = StandInServer.call("POST", "/admin/bindRequest", "phone", asker, "imei", app().getDeviceModel().iMei, "rel", "2", "tname", "Grandpa");
		assertEquals(-2, r.optInt("n"));
		ListView conversations = main.findViewById(R.id.listview_conversation);
		assertTrue(host.waitUntil(() -> conversations.getCount() > 0, 10000));
		// The first conversation row is expected to open the request list, holding exactly this
		// one request.
		shadowOf(conversations).performItemClick(0);
		SystemFriendListActivity requests = host.next(SystemFriendListActivity.class);
		ListView rows = requests.findViewById(R.id.listView);
		assertTrue(host.waitUntil(() -> rows.getCount() == 1, 10000));
		return requests;
	}

	/** The bind request that the server holds for this app's user. */
	private JSONObject request() {
		JSONArray messages = StandInServer.call("GET", "/admin/messages", "phone", me).optJSONArray("data");
		for (int i = 0; i < messages.length(); i++) {
			// Returns the first FRIEND message among this user's messages and fails the test if
			// there is none.
			if ("FRIEND".equals(messages.optJSONObject(i).optString("group"))) {
				return messages.optJSONObject(i);
			}
		}
		throw new AssertionError("no bind request");
	}

	/** Text of the app's own toast (a view it adds to the window manager). */
	private String toast() {
		// The app's toast is a view added to the window manager, so it is looked up among the
		// shadow window manager's views.
		ShadowWindowManagerImpl windows = Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE));
		for (View v : windows.getViews()) {
			TextView text = v.findViewById(androidx.media.R.id.text);
			// Takes the first attached view that has a text child, and returns null when there is
			// none.
			if (text != null && v.isAttachedToWindow()) {
				return text.getText().toString();
			}
		}
		return null;
	}

	/** Text of the tip that the task dialog shows. */
	private static String tip() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Gives null when there is no dialog, when the newest is not showing, or when it has no
		// dialog_content view.
		TextView text = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_content);
		return text == null ? null : text.getText().toString();
	}

	private static SWApplication app() {
		return SWApplication.getInstance();
	}
}
