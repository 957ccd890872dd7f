/*
 * Covers the watch's contact list as the watch manager sees it. It adds phone contacts by hand or
 * from the phone book, and refuses short, known and important numbers and a full list. It edits,
 * calls and deletes phone contacts, edits the user's own entry, and edits, removes or hands the
 * manager role to another guardian. It also edits and deletes a friend watch. Each test builds
 * server state with watch and fixture, then calls login, which waits for the contacts tab to show
 * enough rows. Child screens' results reach their parent only through back. Outcomes are checked
 * against the server's list, fetched afresh on each contact or byId call.
 */
package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotor.model.ContactsModel;
import com.calvotor.util.ReplaceImageByCrop;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Watch contacts: phone contacts, guardians and watch friends, from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private final Host host = new Host();
	private String phone;
	private String imei;
	private String watchId;
	/**
	 * Set by login: the MainActivity showing the contacts tab, which list and click work on.
	 */
	private MainActivity main;

	@Test
	public void addPhoneContactWithRelationImportantFlagAndAvatar() throws Exception {
		home();
		// On a fresh watch the add button opens AddPhoneActivity directly.
		click(main.findViewById(R.id.title_add_btn));
		AddPhoneActivity add = host.next(AddPhoneActivity.class);
		edit(add, R.id.remark, "Grandpa");
		edit(add, R.id.phone, "0612345678");
		edit(add, R.id.familyPhone, "0698765432");
		// Chooses the relation tagged 3, which the server must store as rel 3.
		relation(add, 3);
		add.findViewById(R.id.important).findViewById(R.id.switchview).performClick();
		click(add.findViewById(R.id.avatar_img));
		// The dialog's album button starts the gallery pick that pickAvatar answers.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_album).performClick();
		pickAvatar(add);
		click(add.findViewById(R.id.btn_confirm));
		until(add::isFinishing);

		// Every field set above must show on the server: tname, tsphone, rel and important. The
		// contact must also be in the local database and have an avatar.
		JSONObject c = contact("0612345678");
		assertEquals("Grandpa", c.getString("tname"));
		assertEquals("0698765432", c.getString("tsphone"));
		assertEquals(3, c.getInt("rel"));
		assertEquals(1, c.getInt("important"));
		assertNotNull(SWApplication.getMyDbUtils().getDeviceOneContacts(watchId, c.getString("tid")));
		assertTrue(hasAvatar(c.getString("tid")));
	}

	@Test
	public void addPhoneContactFromPhoneBookWithFamilyNumberCleared() throws Exception {
		home();
		host.phoneBook("+33 1 44 55 66 77", "06 11 22 33 44");
		click(main.findViewById(R.id.title_add_btn));
		AddPhoneActivity add = host.next(AddPhoneActivity.class);
		edit(add, R.id.remark, "Neighbour");
		click(add.findViewById(R.id.phone).findViewById(R.id.ib_chose_local_phone));
		// The system asks; the user allows the app to read the contacts.
		ShadowActivity.PermissionsRequest asked = shadowOf(add).getLastRequestedPermission();
		assertEquals(List.of(Manifest.permission.READ_CONTACTS), List.of(asked.requestedPermissions));
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_CONTACTS);
		add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick returns contact id 1 under Contacts.CONTENT_URI.
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1)));
		host.pump();
		ListView numbers = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
		ArrayList<View> shown = new ArrayList<>();
		// The number list must show the first number without spaces, +33144556677.
		numbers.getAdapter().getView(0, null, numbers).findViewsWithText(shown, "+33144556677", View.FIND_VIEWS_WITH_TEXT);
		// That number's text must not be drawn in white.
		assertNotEquals(Color.WHITE, ((TextView) shown.get(0)).getCurrentTextColor());
		numbers.performItemClick(null, 0, 0);
		host.pump();
		// Typing a family number and then clearing it must send an empty tsphone, not the earlier
		// value.
		edit(add, R.id.familyPhone, "0698765432");
		edit(add, R.id.familyPhone, "");
		click(add.findViewById(R.id.btn_confirm));
		until(add::isFinishing);
		assertEquals("", contact("+33144556677").getString("tsphone"));
	}

	@Test
	public void addRefusesShortAndKnownNumbersAndAFullImportantList() throws Exception {
		watch();
		// Nine important phone contacts. With the user's own entry the watch has 10, and the tab
		// shows 12 rows counting the group chat and the watch.
		for (int i = 0; i < 9; i++) {
			fixture("tphone", "061000000" + i, "tname", "C" + i, "important", "1");
		}
		login(12);
		click(main.findViewById(R.id.title_add_btn));
		AddPhoneActivity add = host.next(AddPhoneActivity.class);
		edit(add, R.id.remark, "Nanny");
		// A one-digit number keeps confirm disabled.
		edit(add, R.id.phone, "1");
		assertFalse(add.findViewById(R.id.btn_confirm).isEnabled());
		// 0610000003 already belongs to C3, so this confirm must not add it.
		edit(add, R.id.phone, "0610000003");
		click(add.findViewById(R.id.btn_confirm));
		// A new number flagged important must be refused too, with nine important contacts already
		// there.
		edit(add, R.id.phone, "0655555555");
		add.findViewById(R.id.important).findViewById(R.id.switchview).performClick();
		click(add.findViewById(R.id.btn_confirm));
		// Waits a full second on a condition that never holds, so a late close would show. The
		// server must still list 10 contacts.
		host.waitUntil(() -> false, 1000);
		assertFalse(add.isFinishing());
		assertEquals(10, fixture().getJSONArray("data").length());
	}

	@Test
	public void addButtonRefusesAFullList() {
		watch();
		// 49 contacts, 0620000000 to 0620000048, plus the user's entry. That makes 52 rows with
		// the group chat and the watch.
		for (int i = 0; i < 49; i++) {
			fixture("tphone", String.format("0620000%03d", i), "tname", "C" + i);
		}
		login(52);
		click(main.findViewById(R.id.title_add_btn));
		assertEquals(main.getString(R.string.contactsIsFull), content(ShadowDialog.getLatestDialog()));
		// The refusal shows a dialog and starts no screen.
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	@Test
	public void phoneContactShowsCallsAndSendsEdits() throws Exception {
		watch();
		// The fixture reply lists the user's entry first, so index 1 is the contact just added.
		String tid = fixture("tphone", "0611112222", "tname", "Aunt").getJSONArray("data").getJSONObject(1).getString("tid");
		// Four rows: the group chat, the watch, the user and Aunt.
		login(4);
		ContactsPhoneActivity p = open(tid, ContactsPhoneActivity.class);
		assertEquals("Aunt", text(p, R.id.remark));
		assertEquals("0611112222", text(p, R.id.phone));
		// layout_two, once confirmed, starts a call that must dial the stored number.
		confirm(p.findViewById(R.id.layout_two));
		Intent call = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0611112222", call.getDataString());

		modify(p, R.id.remark, R.id.remark_layout, "Auntie");
		modify(p, R.id.phone, R.id.phone_layout, "0611119999");
		modify(p, R.id.familyPhone, R.id.familyphone_layout, "0677777777");
		relation(p, 4);
		p.findViewById(R.id.important).findViewById(R.id.switchview).performClick();
		click(p.findViewById(R.id.avatar));
		newAvatar(p, tid);
		close(p);
		// Polls the server until the new number carries the new remark.
		until(() -> contact("0611119999") != null && "Auntie".equals(contact("0611119999").optString("tname")));
		JSONObject c = contact("0611119999");
		assertEquals("0677777777", c.getString("tsphone"));
		assertEquals(4, c.getInt("rel"));
		assertEquals(1, c.getInt("important"));
	}

	@Test
	public void deletePhoneContact() throws Exception {
		watch();
		String tid = fixture("tphone", "0611113333", "tname", "Coach").getJSONArray("data").getJSONObject(1).getString("tid");
		login(4);
		// layout_one, once confirmed, deletes the contact and closes the screen. The tab then
		// drops back to 3 rows.
		leave(open(tid, ContactsPhoneActivity.class), R.id.layout_one);
		assertNull(contact("0611113333"));
		until(() -> list().getCount() == 3);
	}

	@Test
	public void ownGuardianEntryEditsRemark() throws Exception {
		home();
		// The user's own entry is found by the user's phone number.
		String me = contact(phone).getString("tid");
		ContactsUserActivity u = open(me, ContactsUserActivity.class);
		assertEquals(u.getString(R.string.me), ((TextView) u.findViewById(R.id.title_text)).getText().toString());
		modify(u, R.id.remark, R.id.remark_layout, "Mama");
		close(u);
		until(() -> "Mama".equals(contact(phone).optString("tname")));
	}

	@Test
	public void managerEditsAGuardian() throws Exception {
		String dad = guardian();
		ContactsUserActivity u = open(dad, ContactsUserActivity.class);
		// Real touch events reach the nickname row's enabled check, unlike performClick. No screen
		// may start for another guardian's nickname.
		tap(u.findViewById(R.id.lv_nickname));
		assertNull(shadowOf(host.app).getNextStartedActivity());
		modify(u, R.id.remark, R.id.remark_layout, "Papa");
		relation(u, 5);
		// Each switch is flipped once from its starting state. The server must then show important
		// 0, allowMap false and alertFence 0.
		u.findViewById(R.id.important).findViewById(R.id.switchview).performClick();
		u.findViewById(R.id.allow_map).findViewById(R.id.switchview).performClick();
		u.findViewById(R.id.alert_fence).findViewById(R.id.switchview).performClick();
		close(u);
		until(() -> "Papa".equals(contact(dadPhone).optString("tname")));
		JSONObject c = contact(dadPhone);
		assertEquals(5, c.getInt("rel"));
		assertEquals(0, c.getInt("important"));
		assertFalse(c.getBoolean("allowMap"));
		assertEquals(0, c.getInt("alertFence"));
	}

	@Test
	public void managerRemovesAGuardian() throws Exception {
		String dad = guardian();
		leave(open(dad, ContactsUserActivity.class), R.id.layout_one);
		assertNull(contact(dadPhone));
		until(() -> list().getCount() == 3);
	}

	@Test
	public void managerHandsOverToAGuardian() throws Exception {
		String dad = guardian();
		ContactsUserActivity u = open(dad, ContactsUserActivity.class);
		// Once confirmed, the handover makes dad the admin on the server and in the local device
		// record, and the user stops being manager.
		confirm(u.findViewById(R.id.ib_change_manager));
		until(() -> dad.equals(fixture().optString("admin")));
		until(() -> dad.equals(SWApplication.getMyDbUtils().getDeviceModel(watchId).adminId));
		assertFalse(((SWApplication) host.app).isManager);
	}

	@Test
	public void watchFriendShowsAndTakesARemark() throws Exception {
		String friend = friend();
		ContactsDeviceActivity d = open(friend, ContactsDeviceActivity.class);
		assertEquals("Buddy", text(d, R.id.nickname));
		modify(d, R.id.remark, R.id.remark_layout, "Best buddy");
		click(d.findViewById(R.id.avatar_img));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_album).performClick();
		newAvatar(d, friend);
		close(d);
		until(() -> "Best buddy".equals(byId(friend).optString("tname")));
	}

	@Test
	public void deleteWatchFriend() throws Exception {
		String friend = friend();
		leave(open(friend, ContactsDeviceActivity.class), R.id.btn_delete);
		assertNull(byId(friend));
	}

	/**
	 * Phone of the second guardian, set by guardian() and used for server lookups afterwards.
	 */
	private String dadPhone;

	/** A second guardian of the watch; logged in as its manager. */
	private String guardian() throws Exception {
		watch();
		dadPhone = StandInServer.newUser("Secret456");
		// Adds the new user as a member of the watch with relation 2 and remark Dad.
		fixture("member", dadPhone, "rel", "2", "tname", "Dad");
		login(4);
		return contact(dadPhone).getString("tid");
	}

	/** A friend watch named Buddy; logged in as the manager. */
	private String friend() throws Exception {
		watch();
		String friendImei = StandInServer.newImei();
		// The friend watch has no owner phone.
		String id = StandInServer.newWatch(friendImei, "AC" + friendImei.substring(10), "Buddy", null);
		// Links the friend watch to this watch by its IMEI.
		fixture("friend", friendImei);
		// Four rows, the fourth being the friend watch.
		login(4);
		return id;
	}


	/** A user managing a fresh watch; fixtures() adds to the watch before login(). */
	private void watch() {
		phone = StandInServer.newUser("Secret123");
		imei = StandInServer.newImei();
		watchId = StandInServer.newWatch(imei, "AC" + imei.substring(10), "Kid", phone);
	}

	/** Posts /admin/contacts for the watch: a guardian, a friend watch or a phone contact; the watch's contacts. */
	private JSONObject fixture(String... params) {
		// Prepends "imei" and this watch's IMEI to the given key-value pairs. With no params it
		// only reads back the watch's contacts, which find relies on.
		String[] all = new String[params.length + 2];
		all[0] = "imei";
		all[1] = imei;
		System.arraycopy(params, 0, all, 2, params.length);
		return StandInServer.call("POST", "/admin/contacts", all);
	}

	/** Logs in and opens the contacts tab, until it shows this many rows (group chat, watch, contacts). */
	private void login(int rows) {
		main = host.loginWithWatch(phone, "Secret123");
		click(main.findViewById(R.id.tab_contacts_radio));
		// At least this many rows, since the list fills after login.
		until(() -> list().getCount() >= rows);
	}

	private void home() {
		watch();
		login(3);
	}

	/** Taps the contact's row on the contacts tab. */
	private <T extends Activity> T open(String tid, Class<T> cls) {
		ListView list = list();
		// Starts at position 2, skipping the group chat and watch rows.
		for (int i = 2; i < list.getCount(); i++) {
			if (tid.equals(((ContactsModel) list.getItemAtPosition(i)).getContactsId())) {
				list.performItemClick(null, i, i);
				return host.next(cls);
			}
		}
		throw new AssertionError("no row for " + tid);
	}

	/** Back from a screen: it finishes and the host destroys it. */
	private void close(Activity a) {
		// ContactsUserActivity's back button has a different id from the other contact screens'
		// back button.
		click(a.findViewById(a instanceof ContactsUserActivity ? R.id.tv_back : R.id.tvback));
		// isDestroyed, not just isFinishing: the screen must be fully torn down after the click.
		assertTrue(a.isDestroyed());
	}

	/** Edits one text in ModifyInfoActivity, opened from this row, and saves it. */
	private void modify(Activity a, int row, int field, String text) {
		click(a.findViewById(row));
		ModifyInfoActivity m = host.next(ModifyInfoActivity.class);
		((EditText) m.findViewById(field).findViewById(R.id.edittext)).setText(text);
		// Saving finishes ModifyInfoActivity, and back hands its result to the screen that opened
		// it.
		click(m.findViewById(R.id.btn));
		back(m, a);
	}

	private void relation(Activity a, int rel) {
		click(a.findViewById(R.id.relationName));
		ChoseRelationActivity chose = host.next(ChoseRelationActivity.class);
		// Each relation option carries its number as its view tag.
		chose.findViewById(R.id.relationlist_layout).findViewWithTag(rel).performClick();
		click(chose.findViewById(R.id.btn_next));
		back(chose, a);
	}

	/** Confirms the two-button dialog that a tap on this view opens. */
	private void confirm(View v) {
		click(v);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_sure));
	}

	/** Confirms what this button asks, until the screen closes. */
	private void leave(Activity a, int button) {
		confirm(a.findViewById(button));
		until(a::isFinishing);
	}

	private static String content(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString();
	}

	private static boolean hasAvatar(String id) {
		// The server's status for the avatar file, 200 when it exists.
		return StandInServer.call("GET", "/avatar/" + id + ".jpg").optInt("status") == 200;
	}

	private static String text(Activity a, int row) {
		return ((TextView) a.findViewById(row).findViewById(R.id.content)).getText().toString();
	}

	private ListView list() {
		return main.findViewById(R.id.listview_contacts);
	}

	private static void edit(Activity a, int row, String text) {
		((EditText) a.findViewById(row).findViewById(R.id.edittext)).setText(text);
	}

	/** Hands a finished screen's result to the screen that started it. */
	private void back(Activity child, Activity parent) {
		// Pumps first, so the child's finish has run before it is checked.
		host.pump();
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		host.pump();
	}

	/** Avatar from the album that the screen asked for: the gallery hands a picture, the crop app writes it where asked. */
	private void pickAvatar(Activity a) throws Exception {
		// Two results in a row. The gallery pick returns a media URI, which must make the screen
		// start a crop. The crop app is played by writing a 16x16 PNG to
		// ReplaceImageByCrop.out_uri before RESULT_OK.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		try (FileOutputStream out = new FileOutputStream(ReplaceImageByCrop.out_uri.getPath())) {
			Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent());
		host.pump();
	}

	/** An avatar picked on the contact's screen: uploaded as the contact's, then shown. */
	private void newAvatar(Activity a, String id) throws Exception {
		pickAvatar(a);
		// After the pick the latest dialog is the upload progress. Once it hides, the avatar must
		// exist on the server and the screen must show the 16-pixel bitmap.
		Dialog progress = ShadowDialog.getLatestDialog();
		until(() -> !progress.isShowing());
		assertEquals(a.getString(R.string.avatar_updating), content(progress));
		assertTrue(hasAvatar(id));
		assertEquals(16, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.avatar_img)).getDrawable()).getBitmap().getWidth());
	}

	/** The watch's contact on the server with this number. */
	private JSONObject contact(String tphone) {
		return find("tphone", tphone);
	}

	/** The watch's contact on the server with this id. */
	private JSONObject byId(String tid) {
		return find("tid", tid);
	}

	private JSONObject find(String key, String value) {
		// Fetches the watch's contacts from the server anew and returns the first whose key equals
		// value, or null. JSON errors become assertion failures.
		try {
			JSONArray all = fixture().getJSONArray("data");
			for (int i = 0; i < all.length(); i++) {
				if (value.equals(all.getJSONObject(i).optString(key))) {
					return all.getJSONObject(i);
				}
			}
			return null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void click(View v) {
		// Fails unless the view has a click listener, then pumps so whatever the click posted
		// runs.
		assertTrue(v.performClick());
		host.pump();
	}

	/** A finger's tap, which a disabled row takes without a click. */
	private void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// DOWN, then UP 50 ms later, at (1,1) in view coordinates.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		host.pump();
	}

	/** Lets socket replies arrive and time pass (tips that close by themselves) until the condition holds. */
	private void until(BooleanSupplier condition) {
		assertTrue(host.waitUntil(() -> {
			// Advances the main looper's clock 100 ms per check, so delayed posts fire. The
			// condition is given 20 seconds in all.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		}, 20000));
	}
}
