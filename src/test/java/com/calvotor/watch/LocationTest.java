package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotor.widget.wheelview.WheelView;

import com.google.android.gms.maps.MapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Location and fences: SOS location, history track and its list, fence list, area and route fences, schedule. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	private final Host host = new Host();
	private String imei;

	@Test
	public void managerAddsAreaFenceByMapTap() throws Exception {
		FenceListActivity list = fenceList();
		click(list.findViewById(R.id.add));
		FenceAreaActivity area = host.next(FenceAreaActivity.class);
		tap(area.findViewById(R.id.map_view));
		((EditText) area.findViewById(R.id.et_fence_name)).setText("School");
		click(area.findViewById(R.id.btn_schedule));
		FenceScheduleActivity schedule = host.next(FenceScheduleActivity.class);
		schedule.findViewById(R.id.switchview).performClick();
		schedule.findViewById(R.id.cb_end_time1).performClick();
		scroll(schedule.findViewById(R.id.pv_hour), 8);
		System.out.println("DBG wheel " + ((WheelView) schedule.findViewById(R.id.pv_hour)).getCurrentItem() + " " + ((TextView) schedule.findViewById(R.id.cb_end_time1)).getText());
		click(schedule.findViewById(R.id.layout_submit));
		System.out.println("DBG tip " + tip() + " " + schedule.isFinishing());
		back(schedule, area);
		click(area.findViewById(R.id.btn_save));
		System.out.println("DBG tip " + tip() + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		java.lang.reflect.Field f = FenceAreaActivity.class.getDeclaredField("scheduleModel"); f.setAccessible(true);
		System.out.println("DBG sched " + f.get(area));
		host.waitUntil(() -> area.isFinishing(), 10000);
		assertEquals("School", new JSONArray(((SWApplication) host.app).getDeviceModel().fence).getJSONObject(0).getString("name"));
		back(area, list);
		ListView rows = list.findViewById(R.id.fence_listView);
		assertEquals(1, rows.getAdapter().getCount());
	}

	@Test
	public void scratchParcel() throws Exception {
		java.util.ArrayList<com.calvotor.model.FenceModel> l = new java.util.ArrayList<>();
		l.add(new com.calvotor.model.FenceModel(new JSONObject("{name:a,type:0,points:[1,2]}")));
		java.util.ArrayList<com.calvotor.model.FenceScheduleModel> s = new java.util.ArrayList<>();
		s.add(new com.calvotor.model.FenceScheduleModel());
		Intent i = new Intent();
		i.putExtra("list", (java.io.Serializable) l);
		i.putExtra("s", (java.io.Serializable) s);
		android.os.Parcel p = android.os.Parcel.obtain();
		i.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent j = Intent.CREATOR.createFromParcel(p);
		j.setExtrasClassLoader(getClass().getClassLoader());
		System.out.println("SCRATCH " + j.getSerializableExtra("list") + " " + j.getSerializableExtra("s"));
	}

	/** Home screen of a new manager whose watch stands at Paris, then the drawer's fence list. */
	private FenceListActivity fenceList() {
		MainActivity main = home();
		main.findViewById(R.id.fence_btn).performClick();
		FenceListActivity list = host.next(FenceListActivity.class);
		host.waitUntil(() -> list.getDataSuc, 10000);
		return list;
	}

	private MainActivity home() {
		String phone = StandInServer.newUser("Secret123");
		imei = StandInServer.newImei();
		StandInServer.newWatch(imei, "123456", "Lea", phone);
		StandInServer.call("POST", "/admin/watch", "imei", imei, "lat", "48.85", "lng", "2.35");
		MainActivity main = host.login(phone, "Secret123");
		host.waitUntil(() -> ((SWApplication) host.app).isManager, 10000);
		return main;
	}

	/** A tap in the middle of a view, as a finger does. */
	private void tap(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.pump();
	}

	/** Drags a wheel up, a pixel at a time, until it shows the given item; then lifts the finger. */
	private void scroll(WheelView wheel, int item) {
		long t = SystemClock.uptimeMillis();
		float y = 0;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		while (wheel.getCurrentItem() != item) {
			t += 100;
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, --y, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
		host.pump();
	}

	/** A user's tap on a button; xUtils drops a click that comes within 300 ms of the one before. */
	private void click(View v) {
		try {
			Thread.sleep(310);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		v.performClick();
		host.pump();
	}

	/** The text of the tip or dialog shown last. */
	private static String tip() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString();
	}

	/** The finished screen's result goes back to the screen that opened it, which is shown again. */
	private void back(Activity from, Activity to) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		host.current = to;
		host.pump();
	}
}
