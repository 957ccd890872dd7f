package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calvotor.model.ContactsModel;
import com.calvotor.util.ReplaceImageByCrop;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Watch contacts: phone contacts, guardians and watch friends, from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private final Host host = new Host();
	private String imei;
	private String watchId;
	private MainActivity main;

	@Test
	public void addPhoneContactWithRelationImportantFlagAndAvatar() throws Exception {
		home();
		click(main.findViewById(R.id.title_add_btn));
		AddPhoneActivity add = host.next(AddPhoneActivity.class);
		edit(add, R.id.remark, "Grandpa");
		edit(add, R.id.phone, "0612345678");
		edit(add, R.id.familyPhone, "0698765432");
		click(add.findViewById(R.id.relationName));
		ChoseRelationActivity rel = host.next(ChoseRelationActivity.class);
		rel.findViewById(R.id.relationlist_layout).findViewWithTag(3).performClick();
		click(rel.findViewById(R.id.btn_next));
		back(rel, add);
		add.findViewById(R.id.important).findViewById(R.id.switchview).performClick();
		pickAvatar(add);
		click(add.findViewById(R.id.btn_confirm));
		until(add::isFinishing);

		JSONObject c = contact("0612345678");
		assertEquals("Grandpa", c.getString("tname"));
		assertEquals("0698765432", c.getString("tsphone"));
		assertEquals(3, c.getInt("rel"));
		assertEquals(1, c.getInt("important"));
		assertNotNull(SWApplication.getMyDbUtils().getDeviceOneContacts(watchId, c.getString("tid")));
		assertEquals(200, StandInServer.call("GET", "/avatar/" + c.getString("tid") + ".jpg").optInt("status", 200));
	}

	/** A user managing a fresh watch (with the given /admin/contacts fixtures), logged in, on the contacts tab. */
	private void home(String... fixtures) {
		String phone = StandInServer.newUser("Secret123");
		imei = StandInServer.newImei();
		watchId = StandInServer.newWatch(imei, "AC" + imei.substring(10), "Kid", phone);
		if (fixtures.length > 0) {
			String[] params = new String[fixtures.length + 2];
			params[0] = "imei";
			params[1] = imei;
			System.arraycopy(fixtures, 0, params, 2, fixtures.length);
			StandInServer.call("POST", "/admin/contacts", params);
		}
		main = host.login(phone, "Secret123");
		main.findViewById(R.id.tab_contacts_radio).performClick();
		until(() -> list().getCount() >= 3 + fixtures.length / 4);
	}

	private ListView list() {
		return main.findViewById(R.id.listview_contacts);
	}

	private static void edit(Activity a, int row, String text) {
		((EditText) a.findViewById(row).findViewById(R.id.edittext)).setText(text);
	}

	/** Hands a finished screen's result to the screen that started it. */
	private void back(Activity child, Activity parent) {
		host.pump();
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		host.pump();
	}

	/** Avatar from the album: the gallery hands a picture, the crop app writes it where asked. */
	private void pickAvatar(Activity a) throws Exception {
		click(a.findViewById(R.id.avatar_img));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_album).performClick();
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

	/** The watch's contact on the server with this number. */
	private JSONObject contact(String tphone) throws Exception {
		JSONArray all = StandInServer.call("POST", "/admin/contacts", "imei", imei).getJSONArray("data");
		for (int i = 0; i < all.length(); i++) {
			if (tphone.equals(all.getJSONObject(i).optString("tphone"))) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** A tap a moment after the last one (xUtils drops a click within 300 ms of real time after another). */
	private void click(View v) {
		host.waitUntil(() -> false, 310);
		assertTrue(v.performClick());
		host.pump();
	}

	/** Lets socket replies arrive and time pass (tips that close by themselves) until the condition holds. */
	private void until(BooleanSupplier condition) {
		assertTrue(host.waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		}, 20000));
	}
}
