package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Watches: list and switch, add by QR or IMEI, activation code, relation and bind, requests, profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchesTest {
	private static final String PW = "Secret123";
	private final Host host = new Host();
	/** Phone of the user logged in by loginWithWatch. */
	private String me;

	@Test
	public void watchListShowsBoundWatchesAndTappingOneFocusesIt() {
		String phone = StandInServer.newUser(PW);
		String first = StandInServer.newWatch(StandInServer.newImei(), "AC1234", "Anna", phone);
		String second = StandInServer.newWatch(StandInServer.newImei(), "AC1234", "Ben", phone);
		MainActivity main = host.login(phone, PW);
		assertTrue(host.waitUntil(() -> app().getDeviceModel() != null && !app().getDeviceModel().deviceId.isEmpty(), 10000));
		String other = app().getDeviceModel().deviceId.equals(first) ? second : first;
		main.findViewById(R.id.change_dev_layout).performClick();
		DeviceListActivity list = host.next(DeviceListActivity.class);
		ListView rows = list.findViewById(R.id.listView);
		assertTrue(host.waitUntil(() -> rows.getCount() == 2, 10000));
		shadowOf(rows).populateItems();
		int row = ((BindDeviceModel) rows.getItemAtPosition(0)).deviceId.equals(other) ? 0 : 1;
		assertEquals(View.INVISIBLE, rows.getChildAt(row).findViewById(R.id.iv_type).getVisibility());
		assertEquals(View.VISIBLE, rows.getChildAt(1 - row).findViewById(R.id.iv_type).getVisibility());
		shadowOf(rows).performItemClick(row);
		assertTrue(host.waitUntil(() -> other.equals(app().getDeviceModel().deviceId), 10000));
		assertEquals(other, SPUtil.getFocusDev(host.app, SPUtil.getUserId(host.app)));
		assertEquals(View.VISIBLE, rows.getChildAt(row).findViewById(R.id.iv_type).getVisibility());
	}

	@Test
	public void scanningAWatchCodeQueriesItsBindingAndAsksForTheActivationCode() throws Exception {
		String imei = qrImei();
		StandInServer.newWatch(imei, "QR4242", "Cleo", null);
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
		assertFalse(activate.findViewById(R.id.confirm).isEnabled());
		code.setText("QR4242");
		activate.findViewById(R.id.confirm).performClick();
		ChoseRelationActivity relation = host.next(ChoseRelationActivity.class);
		ViewGroup rows = relation.findViewById(R.id.relationlist_layout);
		rows.getChildAt(1).findViewById(R.id.relation_item).performClick();
		relation.findViewById(R.id.btn_next).performClick();
		DeviceInfoActivity info = host.next(DeviceInfoActivity.class);
		assertEquals(111, info.getIntent().getIntExtra("sceneId", 0));
		assertEquals(id, app().getDeviceModel().deviceId);
		assertTrue(app().isManager);
		assertEquals("Cleo", ((TextView) info.findViewById(R.id.nickname).findViewById(R.id.content)).getText().toString());
	}

	/** Logs in a new user who manages one watch; returns the home screen once the watch is focused. */
	private MainActivity loginWithWatch() {
		me = StandInServer.newUser(PW);
		StandInServer.newWatch(StandInServer.newImei(), "AC1234", "Anna", me);
		MainActivity main = host.login(me, PW);
		assertTrue(host.waitUntil(() -> app().getDeviceModel() != null && !app().getDeviceModel().deviceId.isEmpty(), 10000));
		return main;
	}

	/** A fresh IMEI of the kind the app's scanner accepts. */
	private static String qrImei() {
		return "35421508" + StandInServer.newImei().substring(8);
	}

	/** Points the stand-in camera at a QR code of text and taps add on the watch list. */
	private DeviceListActivity scan(MainActivity main, String text) throws Exception {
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
		main.findViewById(R.id.change_dev_layout).performClick();
		DeviceListActivity list = host.next(DeviceListActivity.class);
		list.findViewById(R.id.add).performClick();
		host.pump();
		return list;
	}

	@Test
	public void bindingAWatchWithAnAdminSendsTheAdminARequest() throws Exception {
		String admin = StandInServer.newUser(PW);
		String imei = qrImei();
		StandInServer.newWatch(imei, "QR4242", "Dora", admin);
		scan(loginWithWatch(), imei);
		ChoseRelationActivity relation = host.next(ChoseRelationActivity.class);
		relation.findViewById(R.id.btn_next).performClick();
		assertTrue(host.waitUntil(() -> host.app.getString(ResultCode.getRMsgWithCode(-2)).equals(tip()), 10000));
		host.idleFor(3500);
		assertTrue(relation.isFinishing());
		JSONArray toAdmin = StandInServer.call("GET", "/admin/messages", "phone", admin).optJSONArray("data");
		assertEquals(1, toAdmin.length());
		assertEquals("FRIEND", toAdmin.optJSONObject(0).optString("group"));
		assertEquals(SPUtil.getUserId(host.app), toAdmin.optJSONObject(0).optJSONObject("attr").optString("uuid"));
	}

	@Test
	public void adminAcceptsABindRequestInTheRequestList() {
		String asker = StandInServer.newUser(PW);
		SystemFriendListActivity requests = openRequests(asker);
		ListView rows = requests.findViewById(R.id.listView);
		shadowOf(rows).populateItems();
		rows.getChildAt(0).findViewById(R.id.agree_btn).performClick();
		assertTrue(host.waitUntil(() -> "accepted".equals(request().optJSONObject("attr").optString("status")), 10000));
		assertTrue(host.waitUntil(() -> {
			shadowOf(rows).populateItems();
			return rows.getChildAt(0).findViewById(R.id.agree_btn).getVisibility() != View.VISIBLE;
		}, 10000));
		assertEquals(host.app.getString(R.string.agreeed), ((TextView) rows.getChildAt(0).findViewById(R.id.agree_txt)).getText().toString());
		String askerId = request().optString("sender_id");
		assertTrue(host.waitUntil(() -> ModelUtil.getContactsModelWithId(app().getContactsList(), askerId) != null, 10000));
	}

	@Test
	public void adminRefusesABindRequestFromItsDetails() {
		String asker = StandInServer.newUser(PW);
		SystemFriendListActivity requests = openRequests(asker);
		ListView rows = requests.findViewById(R.id.listView);
		shadowOf(rows).populateItems();
		rows.getChildAt(0).findViewById(R.id.lv).performClick();
		AddFriendsActivity details = host.next(AddFriendsActivity.class);
		details.findViewById(R.id.refuse_btn).performClick();
		assertTrue(host.waitUntil(details::isFinishing, 10000));
		assertEquals("refused", request().optJSONObject("attr").optString("status"));
	}

	/** Logs in as a watch's admin, lets asker's phone ask to bind it, and opens the request list from the conversations. */
	private SystemFriendListActivity openRequests(String asker) {
		MainActivity main = loginWithWatch();
		JSONObject r = StandInServer.call("POST", "/admin/bindRequest", "phone", asker, "imei", app().getDeviceModel().iMei, "rel", "2", "tname", "Grandpa");
		assertEquals(-2, r.optInt("n"));
		ListView conversations = main.findViewById(R.id.listview_conversation);
		assertTrue(host.waitUntil(() -> conversations.getCount() > 0, 10000));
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
			if ("FRIEND".equals(messages.optJSONObject(i).optString("group"))) {
				return messages.optJSONObject(i);
			}
		}
		throw new AssertionError("no bind request");
	}

	/** Text of the tip that the task dialog shows. */
	private static String tip() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView text = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_content);
		return text == null ? null : text.getText().toString();
	}

	private static SWApplication app() {
		return SWApplication.getInstance();
	}
}
