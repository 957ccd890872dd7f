package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvotor.model.AlarmModel;
import com.calvotor.model.AllMessageModel;
import com.calvotor.model.ConversationModel;
import com.calvotor.util.Constant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Messages, call records, balance by SMS, pedometer, interaction, alarms and class-time lock. */
@RunWith(RobolectricTestRunner.class)
public class WatchFeaturesTest {
	private final Host host = new Host();
	/**
	 * Set by home; the pedometer test uses it to change the watch's step count on the server after
	 * login.
	 */
	private String imei;

	/** A new user who manages a new watch (with these watch messages already sent), logged in. */
	private MainActivity home(String... messages) {
		String phone = StandInServer.newUser("Secret123");
		imei = StandInServer.newImei();
		// The balance parameter seeds the reply text that balanceBySmsListsTheReplyAndClears later
		// expects to find in the SMS list.
		StandInServer.call("POST", "/admin/newWatch", "imei", imei, "acode", "482915", "name", "Leo",
				"admin", phone, "rel", "1", "tname", "Mom", "balance", "Balance 12.40 EUR");
		// Messages are read as triples of group, message text and attr JSON, so the length must be
		// a multiple of three; messageList passes exactly one triple.
		for (int i = 0; i < messages.length; i += 3) {
			StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "group", messages[i], "m", messages[i + 1],
					"attr", messages[i + 2]);
		}
		return host.loginWithWatch(phone, "Secret123");
	}

	private void click(View v) {
		// Pumps before the click, so any work queued by the previous step is handled before the
		// view reacts.
		host.pump();
		v.performClick();
	}

	private <T extends Activity> T open(Activity from, int id, Class<T> cls) {
		click(from.findViewById(id));
		return host.next(cls);
	}

	private ListView list(Activity a, int id, int count) {
		ListView lv = a.findViewById(id);
		// The count must be matched exactly, not just reached; a list that never shows count rows
		// within 10 s fails with a message giving the expected count.
		assertTrue("rows: " + count, host.waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count, 10000));
		return lv;
	}

	/** Taps the home screen's conversation row of that message type. */
	private void openConversation(MainActivity main, int type) {
		ListView lv = main.findViewById(R.id.listview_conversation);
		// A one-element array lets the lambda store the position it finds. waitUntil reruns the
		// lambda, and when several rows share the type, the last one wins.
		int[] pos = {-1};
		assertTrue(host.waitUntil(() -> {
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				if (((ConversationModel) lv.getAdapter().getItem(i)).getMessageType() == type) pos[0] = i;
			}
			return pos[0] >= 0;
		}, 15000));
		// Clicks with a null view and an id equal to the position, which is enough for listeners
		// that only use the position.
		lv.performItemClick(null, pos[0], pos[0]);
	}

	private void confirmDialog() {
		// The newest dialog must be a confirmation with a dialog_btn_sure button; the pump
		// afterwards lets its action run.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_sure).performClick();
		host.pump();
	}

	/** Android parcels every intent that crosses to another screen. */
	private static Intent parceled(Intent intent) {
		Parcel p = Parcel.obtain();
		try {
			// A write and read-back through a Parcel makes any extra that could not cross between
			// screens on a device fail here instead.
			intent.writeToParcel(p, 0);
			// Rewinds to the start before reading; otherwise createFromParcel would read from the
			// end of the written data.
			p.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(p);
		} finally {
			// Returns the parcel to the pool in finally, even when reading throws.
			p.recycle();
		}
	}

	/** The list that the home screen's conversation row of this one watch message opens. */
	private ListView messageList(String group, String m, String attr, int type, Class<? extends Activity> cls) {
		openConversation(home(group, m, attr), type);
		// Exactly one row is expected, because home seeded exactly one watch message.
		return list(host.next(cls), R.id.listView, 1);
	}

	@Test
	public void sosMessagesListAndOpenTheLocation() {
		// The attr carries the location JSON. Clicking the row must start WatchLocationActivity
		// with a locInfoModel extra that survives parceling.
		ListView lv = messageList("SOS", "SOS from Leo", "{\"loc\":{\"lng\":2.35,\"lat\":48.85,\"time\":1700000000,\"type\":\"gps\",\"geo\":\"Paris\",\"status\":0,\"prec\":15}}",
				Constant.MessageType.SOS.getCode(), SystemMsgListActivity.class);
		lv.performItemClick(null, 0, 0);
		Intent started = shadowOf(host.app).getNextStartedActivity();
		assertEquals(WatchLocationActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(parceled(started).hasExtra("locInfoModel"));
	}

	/** A record shows who, which way, how long and when the watch's call was, from the record's attr. */
	@Test
	public void callRecordsList() {
		ListView lv = messageList("RECORD", "Call with Grandma", "{\"s\":\"Grandma\",\"d\":1,\"l\":65,\"t\":1700000000}",
				Constant.MessageType.CALLRECORD.getCode(), CallRecordListActivity.class);
		View row = lv.getAdapter().getView(0, null, lv);
		String shown = "";
		for (int id : new int[] { R.id.tv_nickname, R.id.tv_mode, R.id.tv_time, R.id.tv_date }) {
			shown += ((TextView) row.findViewById(id)).getText() + "|";
		}
		// The attr maps to the row: s 65 becomes 1min 5s (60 + 5), d 1 becomes Outgoing, and t in
		// seconds becomes the date and time. %tF %<tR formats 1700000000000 ms in the JVM's
		// default zone as yyyy-MM-dd HH:mm, and %< reuses the same argument.
		assertEquals(String.format("Grandma|Outgoing|1min 5s|%tF %<tR|", 1700000000000L), shown);
	}

	@Test
	public void balanceBySmsListsTheReplyAndClears() {
		MainActivity main = home();
		DeviceInfoActivity info = open(main, R.id.avatar_layout, DeviceInfoActivity.class);
		PhoneChargeActivity charge = open(info, R.id.check_charge, PhoneChargeActivity.class);
		click(charge.findViewById(R.id.btn_charge));
		// After the balance request, the list holds two rows, and the server's seeded reply is
		// expected at position 1.
		ListView lv = list(charge, R.id.listView, 2);
		assertEquals("Balance 12.40 EUR", ((AllMessageModel) lv.getAdapter().getItem(1)).getContent());
		click(charge.findViewById(R.id.btn_delete));
		confirmDialog();
		// The count is checked only after 1.6 s of idle clock, which gives a delayed clear time to
		// finish.
		host.idleFor(1600);
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void pedometerShowsStepsTakesALikeAndAsksForAnUpload() {
		MainActivity main = home();
		// Steps are set on the server after login, so the pedometer screen's first load must show
		// 3120.
		StandInServer.call("POST", "/admin/watch", "imei", imei, "steps", "3120");
		PedometerActivity ped = open(open(main, R.id.interaction_btn, InteractionActivity.class), R.id.iv_babysport, PedometerActivity.class);
		TextView total = ped.findViewById(R.id.tv_stepSum);
		assertTrue(host.waitUntil(() -> total.getText().toString().trim().equals("3120"), 10000));
		// The second space-separated word of tv_rank is the place. For example, a text of "Rank 4"
		// gives "4", and the rank view must then read "No. 4".
		String place = ((TextView) ped.findViewById(R.id.tv_rank)).getText().toString().split(" ")[1];
		assertEquals("No. " + place, ((TextView) ped.findViewById(R.id.rank)).getText().toString());
		click(ped.findViewById(R.id.ll_praise));
		TextView praise = ped.findViewById(R.id.tv_praise);
		assertTrue(host.waitUntil(() -> praise.getText().toString().trim().equals("1"), 10000));
		// The steps change again on the server, and only the refresh button should bring 4000 onto
		// the screen.
		StandInServer.call("POST", "/admin/watch", "imei", imei, "steps", "4000");
		click(ped.findViewById(R.id.btn_refresh));
		assertTrue(host.waitUntil(() -> total.getText().toString().trim().equals("4000"), 10000));
	}

	@Test
	public void interactionOpensTheBodyGameTutorials() {
		InteractionActivity hub = open(home(), R.id.interaction_btn, InteractionActivity.class);
		BodyGameIndicatorActivity games = open(hub, R.id.iv_bodygame, BodyGameIndicatorActivity.class);
		ViewPager pager = games.findViewById(R.id.viewpager);
		// There are three tutorial pages. The pager jumps to page 1 without animation, and 100 ms
		// of idle clock let it settle before its first child view is clicked.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1, false);
		host.idleFor(100);
		pager.getChildAt(0).performClick();
		BodyGameTeachingActivity teaching = host.next(BodyGameTeachingActivity.class);
		assertEquals(View.VISIBLE, teaching.findViewById(R.id.layout_gun).getVisibility());
	}

	/** The next screen, started from the intent as Android hands it over (parceled). */
	private <T extends Activity> T nextParceled(Class<T> cls) {
		// getNextStartedActivity takes the intent off the queue, so each started screen is read
		// once. The target class is checked before that screen is built from a parceled copy.
		Intent intent = shadowOf(host.app).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return cls.cast(host.start(parceled(intent)));
	}

	/** Waits for the editor to finish and hands its result back to the list. */
	private void result(Activity from, Activity to) {
		// Each round idles 300 ms, so the editor's save and its finish can move on; the wait gives
		// up after 15 s.
		assertTrue(host.waitUntil(() -> {
			host.idleFor(300);
			return from.isFinishing();
		}, 15000));
		// Calls onActivityResult on the list directly, with request code 0 and a parceled copy of
		// the editor's result.
		shadowOf(to).callOnActivityResult(0, shadowOf(from).getResultCode(), parceled(shadowOf(from).getResultIntent()));
		host.pump();
	}

	private AlarmListActivity alarms(MainActivity main) {
		AlarmListActivity alarms = open(main, R.id.alarm_btn, AlarmListActivity.class);
		// The add button becoming visible is taken as the sign that the list has loaded.
		assertTrue(host.waitUntil(() -> alarms.findViewById(R.id.add).getVisibility() == View.VISIBLE, 10000));
		return alarms;
	}

	/** Adds an alarm at 08:00 with that name, on Mondays or (weekly false) once. */
	private void addAlarm(AlarmListActivity alarms, String name, boolean weekly) {
		click(alarms.findViewById(R.id.add));
		// The editor is built from the intent the list started, so its alarm extras arrive as they
		// would on a device.
		AlarmEditActivity edit = nextParceled(AlarmEditActivity.class);
		((EditText) edit.findViewById(R.id.txtName)).setText(name);
		((CheckBox) edit.findViewById(R.id.cb_mon)).setChecked(weekly);
		click(edit.findViewById(R.id.btn_save));
		result(edit, alarms);
	}

	@Test
	public void alarmsAddEditSwitchAndDelete() {
		MainActivity main = home();
		AlarmListActivity alarms = alarms(main);
		addAlarm(alarms, "School", true);
		ListView lv = list(alarms, R.id.listView, 1);
		lv.performItemClick(null, 0, 0);
		AlarmEditActivity edit = nextParceled(AlarmEditActivity.class);
		((EditText) edit.findViewById(R.id.txtName)).setText("Sport");
		click(edit.findViewById(R.id.btn_save));
		result(edit, alarms);
		// The list is closed and reopened, so the row comes from a fresh load rather than from the
		// result just handed back.
		alarms.finish();
		alarms = alarms(main);
		lv = list(alarms, R.id.listView, 1);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Sport", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		// Switching the alarm off must update both the row's model and the app's device model,
		// whose alarm text must then contain false.
		click(row.findViewById(R.id.switch_alarm));
		AlarmModel alarm = (AlarmModel) lv.getAdapter().getItem(0);
		assertTrue(host.waitUntil(() -> !alarm.isOpen && ((SWApplication) host.app).getDeviceModel().alarm.contains("false"), 10000));
		// Calls the long-click listener directly with a null view, then confirms the delete; the
		// device model's alarm text must become [] (an empty array).
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		confirmDialog();
		assertTrue(host.waitUntil(() -> "[]".equals(((SWApplication) host.app).getDeviceModel().alarm), 10000));
		alarms.finish();
		list(alarms(main), R.id.listView, 0);
	}

	@Test
	public void aNewOneTimeAlarmStaysOnWhenTheListOpensAgain() {
		MainActivity main = home();
		AlarmListActivity alarms = alarms(main);
		addAlarm(alarms, "School", true);
		addAlarm(alarms, "Sport", true);
		addAlarm(alarms, "Dentist", false);
		// The first deleted in the list, then the new first in its editor: the one-time alarm, moved up,
		// keeps its time.
		ListView all = list(alarms, R.id.listView, 3);
		// Deletes the row at position 0, which is School, and waits until School is gone from the
		// device model.
		all.getOnItemLongClickListener().onItemLongClick(all, null, 0, 0);
		confirmDialog();
		assertTrue(host.waitUntil(() -> !((SWApplication) host.app).getDeviceModel().alarm.contains("School"), 10000));
		all.performItemClick(null, 0, 0);
		AlarmEditActivity edit = nextParceled(AlarmEditActivity.class);
		// Deletes the new row 0 from its own editor; the later check expects only Dentist to
		// remain.
		click(edit.findViewById(R.id.btn_trash));
		confirmDialog();
		result(edit, alarms);
		alarms.finish();
		ListView lv = list(alarms(main), R.id.listView, 1);
		assertEquals("Dentist", ((AlarmModel) lv.getAdapter().getItem(0)).name);
		// assertFalse over waitUntil requires that, for a full 3 s, the remaining one-time alarm
		// is never seen switched off.
		assertFalse(host.waitUntil(() -> !((AlarmModel) lv.getAdapter().getItem(0)).isOpen, 3000));
	}

	@Test
	public void classTimeLockSwitchesSavesAndReadsBack() {
		MainActivity main = home();
		ClassForbidActivity lock = open(main, R.id.forbid_btn, ClassForbidActivity.class);
		// Turns the lock on; layout_set appears once the switch has taken effect.
		click(lock.findViewById(R.id.layout_forbid_class).findViewById(R.id.switchview));
		assertTrue(host.waitUntil(() -> lock.findViewById(R.id.layout_set).getVisibility() == View.VISIBLE, 10000));
		click(lock.findViewById(R.id.cb_wed));
		click(lock.findViewById(R.id.layout_enable_day).findViewById(R.id.switchview));
		click(lock.findViewById(R.id.cb_start_time1));
		// Gives the time picker 500 ms to lay out, because drag needs a wheel with a nonzero
		// height.
		host.idleFor(500);
		drag(lock.findViewById(R.id.pv_hour), 8);
		click(lock.findViewById(R.id.cb_end_time1));
		host.idleFor(500);
		// Hour drags of 8 and 9 items are read back later as 08:00 and 09:00.
		drag(lock.findViewById(R.id.pv_hour), 9);
		click(lock.findViewById(R.id.btn_submit));
		// A disabled submit button marks the save as finished.
		assertTrue(host.waitUntil(() -> !lock.findViewById(R.id.btn_submit).isEnabled(), 10000));
		lock.finish();
		((SWApplication) host.app).getDeviceModel().forbidClass = "";
		ClassForbidActivity again = open(main, R.id.forbid_btn, ClassForbidActivity.class);
		assertTrue(host.waitUntil(() -> again.findViewById(R.id.layout_set).getVisibility() == View.VISIBLE, 10000));
		click(again.findViewById(R.id.cb_wed));
		assertEquals("08:00", ((TextView) again.findViewById(R.id.cb_start_time1)).getText().toString());
		assertEquals("09:00", ((TextView) again.findViewById(R.id.cb_end_time1)).getText().toString());
		// The reloaded device model must carry the repeat field exactly as it stands here.
		assertTrue(((SWApplication) host.app).getDeviceModel().forbidClass.contains("\"repeat\":\"1101100\""));
	}

	/** A finger drags the wheel up by that many items. */
	private void drag(View wheel, int items) {
		// One fifth of the wheel's height is taken as one item. For example, a wheel 250 px high
		// gives a 50 px step, so 8 items is a drag of 400 px upward.
		int step = wheel.getHeight() / 5;
		assertTrue("wheel laid out", step > 0);
		long t = android.os.SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		// The move and the release come 1 s apart and at the same point, so the gesture ends
		// slowly, at rest.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, -items * step, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, -items * step, 0));
	}
}
