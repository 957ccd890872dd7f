/*
 * Drives the app's home screen end to end under Robolectric against the test server: log in a new
 * user, then check tabs, header buttons, drawer entries, lists and dialogs. Host supplies the
 * login flow, pump to run main-thread work and start services, waitUntil to poll for results
 * arriving from the socket thread, and next to build whichever activity the app starts.
 * StandInServer creates users, watches and messages, either before the screen opens or while a
 * poll waits for the pushed result. managerHome sets the imei field, which later steps read to
 * address messages to that watch.
 */
package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.dialog.WebviewCheckboxDialog;
import com.calvotor.model.ConversationModel;
import com.calvotor.util.Constant;
import com.calvotor.util.SPUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Home screen jobs: tabs, header, drawer, conversation, contacts, location and forum tabs. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * JUnit builds a new test instance per test, so each test gets its own Host, whose constructor
	 * resets the app's static state as a new process would.
	 */
	private final Host host = new Host();
	/**
	 * Set by managerHome and by locationTabShowsWatchOnMap; server calls that target the logged-in
	 * user's watch read it.
	 */
	private String imei;

	/** A new user managing a new watch named Leo, logged in: the home screen. */
	private MainActivity managerHome() {
		String phone = StandInServer.newUser("Secret123");
		imei = StandInServer.newImei();
		StandInServer.newWatch(imei, "AC1234", "Leo", phone);
		// loginWithWatch returns only once the app has a focused watch with an id, so tabs opened
		// afterwards query a real watch.
		return host.loginWithWatch(phone, "Secret123");
	}

	private TextView text(View root, int id) {
		return (TextView) root.findViewById(id);
	}

	private TextView text(MainActivity main, int id) {
		return (TextView) main.findViewById(id);
	}

	private void tab(MainActivity main, int id) {
		main.findViewById(id).performClick();
		host.pump();
	}

	/**
	 * The loop collects the one fragment that is not hidden. The assertNull fails the test as soon
	 * as a second visible fragment appears. If every fragment is hidden, the method returns null.
	 */
	private Fragment shown(MainActivity main) {
		Fragment shown = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (!f.isHidden()) {
				assertNull("one tab shown", shown);
				shown = f;
			}
		}
		return shown;
	}

	private ListView list(MainActivity main, int id, int rows) {
		ListView list = (ListView) main.findViewById(id);
		// The adapter fills from server answers on other threads, so the row count is polled for
		// up to 15 s. The assert that follows reports the actual count on a time-out.
		host.waitUntil(() -> list.getAdapter().getCount() == rows, 15000);
		assertEquals("rows", rows, list.getAdapter().getCount());
		// Measuring and laying out the list gives it a size before rows are built or clicked. A
		// 4000-pixel height leaves room for every row of these short lists.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		return list;
	}

	private void click(ListView list, int position) {
		// Builds a fresh row view and clicks it, passing the position as the id too. pump then
		// runs the click handler and any activity start it queues.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		host.pump();
	}

	@Test
	public void tabsHeaderAndManagerButtons() {
		MainActivity main = managerHome();
		// Location is the tab selected after login. Its title button shows here because this user
		// manages the watch; compare the GONE case for a member.
		assertTrue(((CompoundButton) main.findViewById(R.id.tab_location_radio)).isChecked());
		assertTrue(shown(main) instanceof MainLocationFragment);
		assertEquals(main.getString(R.string.tab_location), text(main, R.id.title_other_text).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.title_location_btn).getVisibility());
		// The drawer's nickname arrives from the server, so it is polled rather than read at once.
		assertTrue(host.waitUntil(() -> "Leo".contentEquals(text(main, R.id.menu_nickname).getText()), 10000));

		tab(main, R.id.tab_contacts_radio);
		assertTrue(shown(main) instanceof MainContactsFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.title_add_btn).getVisibility());
		// The location button is only made INVISIBLE on another tab, whereas for a non-manager it
		// is GONE.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.title_location_btn).getVisibility());

		tab(main, R.id.tab_conversation_radio);
		assertTrue(shown(main) instanceof MainConversationFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.title_text_layout).getVisibility());
		assertTrue(host.waitUntil(() -> main.getString(R.string.tab_message).contentEquals(text(main, R.id.title_text).getText()), 10000));

		// A chat message pushed to the watch should reach the app over the socket, setting the
		// unread badge to 1 and showing it.
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "m", "hi");
		assertTrue(host.waitUntil(() -> "1".contentEquals(text(main, R.id.message_cs).getText())
				&& main.findViewById(R.id.message_cs).getVisibility() == View.VISIBLE, 15000));
	}

	@Test
	public void forumTab() {
		MainActivity main = managerHome();
		tab(main, R.id.tab_bbs_radio);
		assertTrue(shown(main) instanceof MainBbsFragment);
		assertEquals(main.getString(R.string.tab_bbs), text(main, R.id.title_other_text).getText().toString());
	}

	@Test
	public void nonManagerGetsNoButtonsAndLockedEntries() throws Exception {
		String admin = StandInServer.newUser("Secret123");
		String phone = StandInServer.newUser("Secret123");
		String mia = StandInServer.newImei();
		// admin owns watch Mia; phone joins only as a member (with a relation and name), so the
		// logged-in user is not its manager.
		StandInServer.call("POST", "/admin/newWatch", "imei", mia, "acode", "AC1", "name", "Mia",
				"admin", admin, "rel", "1", "tname", "Mom", "member", phone);
		MainActivity main = host.loginWithWatch(phone, "Secret123");
		assertEquals(View.GONE, main.findViewById(R.id.title_location_btn).getVisibility());
		tab(main, R.id.tab_contacts_radio);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.title_add_btn).getVisibility());
		// Every watch entry in the drawer is disabled for a member.
		for (int id : new int[] { R.id.fence_btn, R.id.alarm_btn, R.id.forbid_btn, R.id.interaction_btn, R.id.watch_setting_btn }) {
			assertFalse(main.findViewById(id).isEnabled());
		}
		// The locked fence icon is drawn at alpha 128 of 255, about half opacity.
		assertEquals(128, ((ImageView) main.findViewById(R.id.fence_img)).getImageAlpha());
		// The watch's call records are for its manager: a member's conversation list leaves them out.
		StandInServer.call("POST", "/admin/watchMessage", "imei", mia, "group", "RECORD", "m", "Call with Grandma", "attr", "{\"s\":\"Grandma\",\"d\":1,\"l\":65,\"t\":1700000000}");
		Thread.sleep(1100); // the app takes one sender's messages within a second for one
		StandInServer.call("POST", "/admin/watchMessage", "imei", mia, "group", "POWER", "m", "Battery low");
		tab(main, R.id.tab_conversation_radio);
		// Only the battery message is listed, so there is one row, and its type equals the POWER
		// code.
		ListView list = list(main, R.id.listview_conversation, 1);
		assertEquals(Constant.MessageType.POWER.getCode(), ((ConversationModel) list.getAdapter().getItem(0)).getMessageType());
	}

	@Test
	public void systemMessageDialogOnlyWhenOneIsSet() {
		MainActivity main = managerHome();
		// Half a second gives any pending dialog time to appear; with no system message set, no
		// webview dialog should be the latest.
		host.idleFor(500);
		assertFalse(ShadowDialog.getLatestDialog() instanceof WebviewCheckboxDialog);
		StandInServer.call("POST", "/admin/systemMessage", "userId", SPUtil.getUserId(host.app), "text", "Service pause tonight", "type", "lock");
		// Relaunch from the launcher: after the start screen, the same 2300 ms wait that Host uses
		// lets the app move on to the home screen, which then fetches the system message.
		host.launch();
		host.next(StartActivity.class);
		host.idleFor(2300);
		host.next(MainActivity.class);
		assertTrue(host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof WebviewCheckboxDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 10000));
		WebView content = ShadowDialog.getLatestDialog().findViewById(R.id.webview_content_dialog);
		// The dialog's webview receives the text through loadData, read back from its shadow.
		assertEquals("Service pause tonight", shadowOf(content).getLastLoadData().data);
	}

	@Test
	public void drawerEntriesOpenTheirScreens() {
		MainActivity main = managerHome();
		// Each pair holds a drawer view id and the activity class its click should start.
		Object[][] entries = { { R.id.change_dev_layout, DeviceListActivity.class }, { R.id.avatar_layout, DeviceInfoActivity.class },
				{ R.id.fence_btn, FenceListActivity.class }, { R.id.forbid_btn, ClassForbidActivity.class },
				{ R.id.interaction_btn, InteractionActivity.class }, { R.id.alarm_btn, AlarmListActivity.class },
				{ R.id.watch_setting_btn, WatchSettingActivity.class }, { R.id.menu_setting_layout, UserSettingActivity.class } };
		for (Object[] entry : entries) {
			main.findViewById((Integer) entry[0]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass checks only its
			// own click's start; the activities are never built.
			assertEquals(((Class<?>) entry[1]).getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void conversationsNewestFirstTapOpensAndPullRefreshes() throws Exception {
		MainActivity main = managerHome();
		// The battery message goes first and the chat message more than a second later, so "hello"
		// is newer and its row comes first.
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "group", "POWER", "m", "Battery low");
		Thread.sleep(1100); // the app takes one sender's messages within a second for one
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "m", "hello");
		tab(main, R.id.tab_conversation_radio);
		ListView list = list(main, R.id.listview_conversation, 2);
		// Badge 2: one unread message in each conversation.
		assertTrue(host.waitUntil(() -> "2".contentEquals(text(main, R.id.message_cs).getText()), 10000));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("hello", text(first, R.id.tv_content).getText().toString());
		assertEquals("1", text(first, R.id.tv_unread).getText().toString());
		assertEquals(main.getString(R.string.util_msg_power), text(list.getAdapter().getView(1, null, list), R.id.tv_nickname).getText().toString());

		// Opening the battery conversation marks it read, dropping the badge from 2 to 1.
		click(list, 1);
		host.next(SystemMsgListActivity.class);
		assertEquals("1", text(main, R.id.message_cs).getText().toString());
		click(list, 0);
		host.next(ChatActivity.class);

		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.getConversationFragment().getCurrentView().findViewById(R.id.swipe_container);
		// The spinner is set as a pull gesture would set it, then onRefresh is called directly;
		// the fragment must clear the spinner once its reload finishes.
		swipe.setRefreshing(true);
		main.getConversationFragment().onRefresh();
		assertTrue(host.waitUntil(() -> !swipe.isRefreshing(), 15000));
	}

	@Test
	public void longPressDeletesConversationAfterConfirm() throws Exception {
		MainActivity main = managerHome();
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "group", "POWER", "m", "Battery low");
		Thread.sleep(1100); // the app takes one sender's messages within a second for one
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "group", "RECORD", "m", "Call with Grandma");
		tab(main, R.id.tab_conversation_radio);
		// A battery message and a call record, each deleted in turn.
		for (int rows = 2; rows > 0; rows--) {
			ListView list = list(main, R.id.listview_conversation, rows);
			list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof TwoBtnDialog);
			dialog.findViewById(R.id.dialog_btn_sure).performClick();
		}
		// With both conversations deleted, the list is empty and the unread badge is hidden.
		list(main, R.id.listview_conversation, 0);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.message_cs).getVisibility());
	}

	@Test
	public void contactRowsOpenTheirScreens() {
		MainActivity main = managerHome();
		tab(main, R.id.tab_contacts_radio);
		// Three rows: the family circle chat, then the watch, then a user. A tap on each opens the
		// chat, the watch's details and the contact's screen, in that order.
		ListView list = list(main, R.id.listview_contacts, 3);
		assertEquals(main.getString(R.string.FamilyCircle), text(list.getAdapter().getView(0, null, list), R.id.tv_nickname).getText().toString());
		click(list, 0);
		host.next(ChatActivity.class);
		click(list, 1);
		host.next(DeviceInfoActivity.class);
		click(list, 2);
		host.next(ContactsUserActivity.class);
	}

	@Test
	public void locationTabShowsWatchOnMap() {
		String phone = StandInServer.newUser("Secret123");
		imei = StandInServer.newImei();
		StandInServer.newWatch(imei, "AC1234", "Leo", phone);
		// The watch's position, battery level and online state are set before login, so the
		// location tab shows them on its first load.
		StandInServer.call("POST", "/admin/watch", "imei", imei, "lat", "48.8584", "lng", "2.2945", "battery", "42", "online", "1");
		MainActivity main = host.loginWithWatch(phone, "Secret123");
		// A one-element array lets the callback lambda hand the map out.
		GoogleMap[] map = new GoogleMap[1];
		((MapView) main.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
		assertTrue(host.waitUntil(() -> map[0] != null && Math.abs(map[0].getCameraPosition().target.latitude - 48.8584) < 1e-6
				&& text(main, R.id.tv_battery).getText().toString().contains("42"), 15000));
		assertEquals(2.2945, map[0].getCameraPosition().target.longitude, 1e-6);
		// The place text shows both coordinates with six decimals, latitude first.
		assertEquals("48.858400, 2.294500", text(main, R.id.place_text).getText().toString());
		assertTrue(host.waitUntil(() -> main.getString(R.string.adapter_online).contentEquals(text(main, R.id.tv_state).getText()), 10000));
	}
}
