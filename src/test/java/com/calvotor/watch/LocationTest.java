/*
 * Robolectric tests that drive the app's location and fence screens against StandInServer through
 * Host, each starting from a new user and watch made by home(). home() writes the watch's position
 * and its geo and geo_sche fields from seed, so seedFences has to run before home() or fenceList()
 * for its fences to appear. Screens are opened by clicks and picked up with host.next. A finished
 * screen's result is handed back by back(), and the screens' private fields are read through
 * field() by reflection.
 */
package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotor.widget.wheelview.WheelView;

import com.calvotor.model.FenceScheduleModel;
import com.calvotor.util.MyTimeUtils;
import com.google.android.gms.location.places.ui.PlaceAutocompleteActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Location and fences: SOS location, history track and its list, fence list, area and route fences, schedule. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own Host, imei and
	 * seed.
	 */
	private final Host host = new Host();
	/**
	 * Set by home() and used by every later server call in the same test.
	 */
	private String imei;
	/**
	 * Key and value pairs for /admin/watch. By default the watch has no fences and no schedules.
	 */
	private String[] seed = {"geo", "[]", "geo_sche", "[]"};

	@Test
	public void managerAddsAreaFenceByMapTap() throws Exception {
		FenceListActivity list = fenceList();
		click(list.findViewById(R.id.add));
		FenceAreaActivity area = host.next(FenceAreaActivity.class);
		// The tap at the map's centre sets the fence point, which the assertions below expect at
		// the watch latitude of 48.85 from home().
		tap(area.findViewById(R.id.map_view));
		((EditText) area.findViewById(R.id.et_fence_name)).setText("School");
		setSchedule(area, R.id.btn_schedule);
		JSONObject fence = save(area, list).getJSONObject(0);
		assertEquals("School", fence.getString("name"));
		// Type 0 is an area fence; the route test below expects 1.
		assertEquals(0, fence.getInt("type"));
		// points holds longitude then latitude, the order seedFences writes them in, so index 1 is
		// the latitude.
		assertEquals(48.85, fence.getJSONArray("points").getDouble(1), 1e-9);
		// The lists came back through the result's parcel: copies, with the new fence and its schedule.
		assertNotSame(field(area, "mFenceModel"), list.areaModels.get(0));
		assertEquals("School", list.scheduleModels.get(0).getName());
		ListView rows = list.findViewById(R.id.fence_listView);
		assertEquals(1, rows.getAdapter().getCount());
		deleteFirst(rows);
	}

	@Test
	public void sosMessageOpensWatchLocation() throws Exception {
		MainActivity main = home();
		// prec 80 is expected back as the circle's radius, and geo as the place label.
		JSONObject loc = new JSONObject().put("lat", 48.86).put("lng", 2.34).put("time", 1797400000L).put("type", "2")
				.put("geo", "School").put("status", 1).put("prec", 80);
		// The message goes to the SOS group with the location inside attr. The home screen's
		// conversation list then gets a row for it.
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "group", "SOS", "type", "text", "m", "SOS",
				"attr", new JSONObject().put("loc", loc).toString());
		ListView conversations = main.findViewById(R.id.listview_conversation);
		assertTrue(host.waitUntil(() -> conversations.getAdapter() != null && conversations.getAdapter().getCount() > 0, 10000));
		// A null view is enough for performItemClick, which calls the list's item click listener
		// with position 0.
		conversations.performItemClick(null, 0, 0);
		SystemMsgListActivity sos = host.next(SystemMsgListActivity.class);
		ListView rows = sos.findViewById(R.id.listView);
		assertTrue(host.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0, 10000));
		rows.performItemClick(null, 0, 0);
		WatchLocationActivity where = host.next(WatchLocationActivity.class);
		assertEquals("School", ((TextView) where.findViewById(R.id.place_text)).getText().toString());
		assertTrue(((TextView) where.findViewById(R.id.location_time_text)).getText().toString().contains(MyTimeUtils.getTime(1797400000L)));
		Circle circle = (Circle) field(where, "mCircle");
		assertEquals(80, circle.getRadius(), 0.1);
		Marker avatar = (Marker) field(where, "avatarMarker");
		assertEquals(48.86, avatar.getPosition().latitude, 1e-9);
		assertNotNull(avatar.getIcon());
		// shadowOf on the drawable gives the resource it was loaded from, so the icon is checked
		// by resource id rather than by pixels.
		assertEquals(R.drawable.location_type1, shadowOf(((ImageView) where.findViewById(R.id.location_type)).getDrawable()).getCreatedFromResId());
		StreetViewPanoramaFragment street = (StreetViewPanoramaFragment) field(where, "streetViewFragment");
		// The street view stays hidden until the layer check box is clicked below.
		assertTrue(street.isHidden());
		click(where.findViewById(R.id.details_layout));
		assertTrue(tip().startsWith("School\n"));
		where.findViewById(R.id.layer_check).performClick();
		host.pump();
		// The layer check box has now revealed the street view fragment.
		assertTrue(!street.isHidden());
		where.finish();
		host.pump();
		// Once the screen has finished, the last dialog shown must no longer be showing.
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void historyTrackShowsTodayAndReplays() throws Exception {
		MainActivity main = home();
		// Moving the watch after home() placed it at 48.85 gives today two track points, which
		// become the start and end markers.
		StandInServer.call("POST", "/admin/watch", "imei", imei, "lat", "48.86", "lng", "2.36");
		main.findViewById(R.id.tab_location_radio).performClick();
		host.pump();
		main.findViewById(R.id.title_location_btn).performClick();
		HistoryTrackActivity track = host.next(HistoryTrackActivity.class);
		List<?> points = (List<?>) field(track, "latLngList");
		// latLngList is the screen's own list object, so polling its size sees points added while
		// the track loads.
		assertTrue(host.waitUntil(() -> points.size() == 2, 10000));
		Marker start = (Marker) field(track, "startMarker"), end = (Marker) field(track, "endMarker"), moving = (Marker) field(track, "mMarkerA");
		assertEquals(48.85, start.getPosition().latitude, 1e-9);
		assertEquals(48.86, end.getPosition().latitude, 1e-9);
		click(track.findViewById(R.id.btn_replay));
		// Lets simulated time pass so the replay can move the marker from start to end.
		host.idleFor(3600);
		assertEquals(48.86, moving.getPosition().latitude, 1e-9);
		// Cancel puts the moving marker back on the start point and enables replay again.
		click(track.findViewById(R.id.btn_cancel));
		assertEquals(48.85, moving.getPosition().latitude, 1e-9);
		assertTrue(track.findViewById(R.id.btn_replay).isEnabled());
	}

	@Test
	public void historyListChangesDay() throws Exception {
		MainActivity main = home();
		main.findViewById(R.id.tab_location_radio).performClick();
		host.pump();
		main.findViewById(R.id.title_location_btn).performClick();
		HistoryTrackActivity track = host.next(HistoryTrackActivity.class);
		click(track.findViewById(R.id.btn_info));
		HistoryTrackListActivity list = host.next(HistoryTrackListActivity.class);
		ListView rows = list.findViewById(R.id.listview_history);
		// Header and footer views are subtracted so only track rows are counted; today holds one.
		assertTrue(host.waitUntil(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 1, 10000));
		click(list.findViewById(R.id.tv_date));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Picks yesterday, which has no recorded positions for this new watch.
		tapDay(list.findViewById(R.id.view_calendar), yesterday);
		host.idleFor(1000);
		assertTrue(host.waitUntil(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 0, 10000));
		click(list.findViewById(R.id.tv_back));
		// The list's result tells the track screen the chosen day, and its date label then shows
		// yesterday.
		back(list, track);
		assertEquals(MyTimeUtils.dateToStr(yesterday.getTime()), ((TextView) track.findViewById(R.id.tv_date)).getText().toString());
	}

	@Test
	public void managerAddsRouteFenceAndDeletesIt() throws Exception {
		FenceListActivity list = fenceList();
		((ViewGroup) list.findViewById(R.id.fence_title)).getChildAt(1).performClick();
		host.pump();
		// The title's second child, clicked above, is the route tab, so add now opens the route
		// fence screen instead of the area one.
		click(list.findViewById(R.id.add));
		FenceLineActivity line = host.next(FenceLineActivity.class);
		MapView map = line.findViewById(R.id.map_view);
		// The first two taps on the map set start and end. The third lands on the end marker, adds
		// no point, and so the saved fence keeps two.
		tap(map, 0, 0);
		tap(map, 60, 0);
		tap(map, 60, -5); // on the end marker, whose point is at its foot

		((EditText) line.findViewById(R.id.et_fence_start_name)).setText("Home");
		((EditText) line.findViewById(R.id.et_fence_end_name)).setText("School");
		setSchedule(line, R.id.btn_schedule);
		JSONObject fence = save(line, list).getJSONObject(0);
		// The route's name joins the start and end names with a bar.
		assertEquals("Home|School", fence.getString("name"));
		assertEquals(1, fence.getInt("type"));
		assertEquals(2, fence.getJSONArray("points").length());
		// Route fences are listed on the pager's second page, not in the first page's list that
		// the area tests use.
		ListView rows = (ListView) ((ViewGroup) list.findViewById(R.id.fence_viewpager)).getChildAt(1).findViewById(R.id.fence_listView);
		assertEquals(1, rows.getAdapter().getCount());
		deleteFirst(rows);
	}

	@Test
	public void fenceScreensSearchAPlace() throws Exception {
		FenceListActivity list = fenceList();
		click(list.findViewById(R.id.add));
		FenceAreaActivity area = host.next(FenceAreaActivity.class);
		searchGareDuNord(area);
		click(area.findViewById(R.id.btn_back));
		// The list is shown again, so the route tab and add button work as in the route test.
		back(area, list);
		((ViewGroup) list.findViewById(R.id.fence_title)).getChildAt(1).performClick();
		host.pump();
		click(list.findViewById(R.id.add));
		searchGareDuNord(host.next(FenceLineActivity.class));
	}

	/** Taps search on a fence screen, types "gare" and the keyboard's search key, picks the second of the two matches; the map moves there. */
	private void searchGareDuNord(Activity fence) throws Exception {
		click(fence.findViewById(R.id.btn_search));
		PlaceAutocompleteActivity search = host.next(PlaceAutocompleteActivity.class);
		// The search screen's field and result list are reached by position: the first and second
		// children of the content's layout.
		ViewGroup screen = (ViewGroup) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
		EditText name = (EditText) screen.getChildAt(0);
		name.setText("gare");
		// Sends the keyboard's search action to the field, as pressing the key would.
		name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView matches = (ListView) screen.getChildAt(1);
		assertTrue(host.waitUntil(() -> matches.getCount() == 2, 10000));
		assertTrue(matches.getItemAtPosition(1).toString().startsWith("Gare du Nord"));
		matches.performItemClick(null, 1, 1);
		back(search, fence);
		// The camera target is read from the screen's private GoogleMap after the search result
		// has been handed back.
		LatLng target = ((GoogleMap) field(fence, "gMap")).getCameraPosition().target;
		assertEquals(48.8809, target.latitude, 1e-9);
		assertEquals(2.3553, target.longitude, 1e-9);
	}

	@Test
	public void scheduleChecksDaysAndTimes() throws Exception {
		FenceListActivity list = fenceList();
		click(list.findViewById(R.id.add));
		FenceAreaActivity area = host.next(FenceAreaActivity.class);
		click(area.findViewById(R.id.btn_schedule));
		FenceScheduleActivity schedule = host.next(FenceScheduleActivity.class);
		// Submitting with nothing chosen fails first on the missing day.
		click(schedule.findViewById(R.id.layout_submit));
		assertEquals(host.app.getString(R.string.scheduleNoDaySelected), tip());
		schedule.findViewById(R.id.cb_wed).performClick();
		schedule.findViewById(R.id.switchview).performClick();
		// With Wednesday chosen and the switch toggled, submitting fails because no time range is
		// set.
		click(schedule.findViewById(R.id.layout_submit));
		assertEquals(host.app.getString(R.string.scheduleEmpty), tip());
		schedule.findViewById(R.id.cb_start_time4).performClick();
		scroll(schedule.findViewById(R.id.pv_hour), 9);
		click(schedule.findViewById(R.id.layout_submit));
		// A start of 09:00 with no later end is refused.
		assertEquals(host.app.getString(R.string.endtimeMustBigThanStarttime), tip());
		schedule.findViewById(R.id.cb_end_time4).performClick();
		scroll(schedule.findViewById(R.id.pv_hour), 17);
		click(schedule.findViewById(R.id.layout_submit));
		// With the end at 17:00, submit is accepted and the screen finishes.
		assertTrue(schedule.isFinishing());
		back(schedule, area);
		FenceScheduleModel chosen = (FenceScheduleModel) field(area, "scheduleModel");
		// The repeat string has one character per weekday starting on Monday, so Wednesday alone
		// gives 0010000.
		assertEquals("0010000", chosen.getRepeat());
		// Each time entry is a start|end pair on the 24-hour clock.
		assertEquals("09:00|17:00", chosen.toJSON().getJSONArray("time").getString(2));
	}

	@Test
	public void managerOpensAreaFenceAndKeepsItsName() throws Exception {
		// One seeded fence, Fence 0, at latitude 48.8 + 0 / 100 = 48.80, which the marker check
		// below expects.
		seedFences(1);
		FenceListActivity list = fenceList();
		ListView rows = list.findViewById(R.id.fence_listView);
		rows.performItemClick(null, 0, 0);
		FenceAreaActivity area = host.next(FenceAreaActivity.class);
		host.pump();
		assertEquals("Fence 0", ((EditText) area.findViewById(R.id.et_fence_name)).getText().toString());
		assertEquals(48.80, ((Marker) field(area, "mMarkerA")).getPosition().latitude, 1e-9);
		// Saving without changes still sends the fences. The count stays at one, and the tip
		// reports a modification.
		assertEquals(1, save(area, list).length());
		assertEquals(host.app.getString(R.string.modify_areafence_suc), tip());
	}

	@Test
	public void areaFenceRefusesDuplicateNameAndEleventhFence() throws Exception {
		// Nine fences, Fence 0 to Fence 8, so the one added here makes ten.
		seedFences(9);
		FenceListActivity list = fenceList();
		click(list.findViewById(R.id.add));
		FenceAreaActivity area = host.next(FenceAreaActivity.class);
		((EditText) area.findViewById(R.id.et_fence_name)).setText("Fence 3");
		// Fence 3 is already taken, so saving is refused with a tip and the same screen is used
		// again.
		click(area.findViewById(R.id.btn_save));
		assertEquals(host.app.getString(R.string.areafencealreadyexists), tip());
		((EditText) area.findViewById(R.id.et_fence_name)).setText("Fence 9");
		setSchedule(area, R.id.btn_schedule);
		assertEquals(10, save(area, list).length());
		// With ten fences, the add button starts no screen, as the null next started activity
		// shows.
		click(list.findViewById(R.id.add));
		assertNull(shadowOf(host.app).getNextStartedActivity());
	}

	/** Deletes the list's only fence by a long press: it and its schedule are gone from the watch. */
	private void deleteFirst(ListView rows) {
		// The listener is called directly with a null view, as a long press on the first row would
		// call it.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_sure).performClick();
		// Once the watch has no fences, the app's copy of the fence list is the empty JSON array.
		assertTrue(host.waitUntil(() -> "[]".equals(((SWApplication) host.app).getDeviceModel().fence), 10000));
		// The schedules must be gone on the server too. String.valueOf turns an absent field into
		// the text null, which also fails the check.
		assertEquals("[]", String.valueOf(StandInServer.call("POST", "/admin/watch", "imei", imei).opt("geo_sche")));
	}

	/** Area fences "Fence 0".. on the new watch (set as the app sets them), each with a schedule. */
	private void seedFences(int count) {
		// geo and sche grow in step, so fence i and schedule i share the name Fence i.
		JSONArray geo = new JSONArray(), sche = new JSONArray();
		for (int i = 0; i < count; i++) {
			FenceScheduleModel schedule = new FenceScheduleModel();
			schedule.addSchedule("08:00", "12:00");
			schedule.setName("Fence " + i);
			sche.put(schedule.toJSON());
			// Fence i sits at latitude 48.8 + i / 100, so Fence 3 is at 48.83, with longitude 2.3
			// first.
			geo.put(new JSONObject(Map.of("name", "Fence " + i, "type", 0, "deviant", 200, "points", new JSONArray(List.of(2.3, 48.8 + i / 100.0)))));
		}
		// Replaces the default empty seed; only a later home() call picks it up.
		seed = new String[] {"geo", geo.toString(), "geo_sche", sche.toString()};
	}

	/** Home screen of a new manager whose watch stands at Paris, then the drawer's fence list. */
	private FenceListActivity fenceList() {
		MainActivity main = home();
		main.findViewById(R.id.fence_btn).performClick();
		FenceListActivity list = host.next(FenceListActivity.class);
		// The wait's result is not asserted, so if the list never loads the test goes on and fails
		// later.
		host.waitUntil(() -> list.getDataSuc, 10000);
		return list;
	}

	private MainActivity home() {
		String phone = StandInServer.newUser("Secret123");
		imei = StandInServer.newImei();
		StandInServer.newWatch(imei, "123456", "Lea", phone);
		// Puts the watch at 48.85, 2.35 and writes the seed's fence and schedule fields in the
		// same call.
		StandInServer.call("POST", "/admin/watch", "imei", imei, "lat", "48.85", "lng", "2.35", seed[0], seed[1], seed[2], seed[3]);
		MainActivity main = host.loginWithWatch(phone, "Secret123");
		// The fence tests act as manager, a flag the app sets after login. This wait is not
		// asserted either.
		host.waitUntil(() -> ((SWApplication) host.app).isManager, 10000);
		return main;
	}

	/** A tap in the middle of a view, as a finger does. */
	private void tap(View v) {
		tap(v, 0, 0);
	}

	/** A tap at dx, dy from the middle of a view. */
	private void tap(View v, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// Coordinates are relative to the view: on a 400 by 300 view, dx 60 and dy -5 give x 260
		// and y 145.
		float x = v.getWidth() / 2f + dx, y = v.getHeight() / 2f + dy;
		// Both events share the down time t, and the up comes 50 ms after the down, well short of
		// a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.pump();
	}

	/** Saves the fence screen, lets its success tip pass and goes back to the list; the fences sent. */
	private JSONArray save(Activity fence, FenceListActivity list) throws Exception {
		// The app's fence string before saving; the wait below ends when the save has changed it.
		String before = ((SWApplication) host.app).getDeviceModel().fence;
		click(fence.findViewById(R.id.btn_save));
		assertTrue(host.waitUntil(() -> !((SWApplication) host.app).getDeviceModel().fence.equals(before), 10000));
		host.idleFor(2100);
		assertTrue(fence.isFinishing());
		back(fence, list);
		// The returned array is what the app now holds, parsed from its fence string.
		return new JSONArray(((SWApplication) host.app).getDeviceModel().fence);
	}

	/** Opens the schedule screen, sets Monday 00:00 - 08:00 and submits it. */
	private void setSchedule(Activity fence, int button) {
		click(fence.findViewById(button));
		FenceScheduleActivity schedule = host.next(FenceScheduleActivity.class);
		// Toggles the switch, then sets the first range's end hour to 8 on the wheel while its
		// start keeps its default.
		schedule.findViewById(R.id.switchview).performClick();
		schedule.findViewById(R.id.cb_end_time1).performClick();
		scroll(schedule.findViewById(R.id.pv_hour), 8);
		click(schedule.findViewById(R.id.layout_submit));
		back(schedule, fence);
	}

	/** Taps a day on the calendar's month page (rows: title, weekday names, six weeks). */
	private void tapDay(View calendar, Calendar day) {
		// Clones the day so that setting the first of the month leaves the caller's calendar
		// unchanged.
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Cell index in the month grid, counted from 0: the blank cells before the first, plus the
		// day minus one. Adding 7 before % 7 keeps the blanks in 0..6. Example: a month that
		// starts on Wednesday (4), with weeks starting Sunday (1), has 3 blanks, so day 10 is cell
		// 12.
		int cell = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7 + day.get(Calendar.DAY_OF_MONTH) - 1;
		// Cell 12 is column 12 % 7 = 5 and week 12 / 7 = 1, which is grid row 3 after the title
		// and weekday names. The centres lie at 5.5 / 7 of the width and 3.5 / 8 of the height,
		// less half the size, because tap measures from the middle.
		tap(calendar, (cell % 7 + 0.5f) * calendar.getWidth() / 7f - calendar.getWidth() / 2f, (cell / 7 + 2.5f) * calendar.getHeight() / 8f - calendar.getHeight() / 2f);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField only sees fields of the object's own class, so a field inherited from a
		// superclass throws NoSuchFieldException.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Drags a wheel up, a pixel at a time, until it shows the given item; then lifts the finger. */
	private void scroll(WheelView wheel, int item) {
		long t = SystemClock.uptimeMillis();
		float y = 0;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// At most 5000 moves. If the item is never reached, the finger is lifted anyway and
		// nothing fails here.
		for (int i = 0; i < 5000 && wheel.getCurrentItem() != item; i++) {
			t += 100;
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, --y, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
		host.pump();
	}

	private void click(View v) {
		v.performClick();
		host.pump();
	}

	/** The text of the tip or dialog shown last. */
	private static String tip() {
		// Throws NullPointerException if no dialog has been shown yet.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString();
	}

	/** The finished screen's result goes back to the screen that opened it, which is shown again. */
	private void back(Activity from, Activity to) {
		Intent result = shadowOf(from).getResultIntent();
		// Without a result intent, null is passed on as the data.
		if (result != null) {
			// Across the system a result travels as a parcel.
			Parcel parcel = Parcel.obtain();
			result.writeToParcel(parcel, 0);
			// Rewinds the parcel so reading starts where writing began.
			parcel.setDataPosition(0);
			result = Intent.CREATOR.createFromParcel(parcel);
			// The extras are unparcelled with the target screen's class loader, so the app's own
			// Parcelable models in them can be read.
			result.setExtrasClassLoader(to.getClassLoader());
			parcel.recycle();
		}
		// Robolectric matches from's starting intent against the intents that to started, which
		// gives the request code for to's onActivityResult.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), result);
		// Host now treats to as the screen on display.
		host.current = to;
		host.pump();
	}
}
