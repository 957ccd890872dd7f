/*
 * Shows the current device's location history for one chosen day as a pull-to-refresh list. A day
 * is picked from a drop-down calendar that spans 14 days before now up to now. The day is turned
 * into start and end timestamps, which are stored and passed to a push request for the device's
 * history points. The response refills the point list that backs the adapter, and an empty result
 * shows the no-data view. On close, a day that differs from the one the caller passed in is
 * returned under the "time" extra with result code 123.
 */
package com.calvotor.watch;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.calvotor.adapter.HisLocationAdapter;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.HisPointModel;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.widget.NodataTipsLayout;
import com.calvotor.widget.RefreshListView;
import com.calvotor.widget.materialcalendarview.CalendarDay;
import com.calvotor.widget.materialcalendarview.MaterialCalendarView;
import com.calvotor.widget.materialcalendarview.OnDateChangedListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@SuppressLint("SimpleDateFormat")
public class HistoryTrackListActivity extends SwipeBackAppCompatActivity implements RefreshListView.IOnRefreshListener, RefreshListView.IOnLoadMoreListener{

	private static final String TAG = HistoryTrackListActivity.class.getSimpleName();

	@ViewInject(R.id.tv_date)
	private TextView dateTextView;
	@ViewInject(R.id.gMapView)
	private MapView mMapView;
	@ViewInject(R.id.rl_nodata_tips)
	private NodataTipsLayout noDataView;
	@ViewInject(R.id.tv_nodata_tips)
	private TextView noDataText;
	@ViewInject(R.id.listview_history)
	private RefreshListView pointsListView;

	@ViewInject(R.id.layout_calendar)
	private View calendarLayout;
	@ViewInject(R.id.view_calendar)
	private MaterialCalendarView calendarView;

	private HisLocationAdapter hisAdapter;

	/**
	 * Filled in step with pointModels on each successful load, so entry i is the position of point
	 * i. Its size decides whether the no-data view shows.
	 */
	private List<LatLng> latLngList = new ArrayList<>();
	/**
	 * The same list object is given to the adapter in onCreate and again after each load. It is
	 * cleared and refilled in place rather than replaced.
	 */
	private List<HisPointModel> pointModels = new ArrayList<>();
	private Handler mHandler = new Handler();

	/**
	 * Currently selected day. It drives the date label, the calendar selection, the day query and
	 * the value finish() may return.
	 */
	private Date selectdate;

	private String deviceId;
	private int index = 0;

	/**
	 * Time the caller passed in through the "time" extra, or zero when none was given. Zero also
	 * turns off returning a result in finish().
	 */
	private long oldTime;
	/**
	 * Bounds of the last requested window, kept so that a pull-to-refresh repeats the same query.
	 */
	private long startTime;
	private long endTime;

	@Override
	public void OnRefresh() {
		// Re-requests the window last stored by getHistoryWithDate.
		getHistoryWithTime(startTime, endTime);
	}

	@Override
	public void OnLoadMore() {

	}

	@Event(2131296946)
	private void dateOnClick(View view){
		// The hide paths set INVISIBLE, not GONE, so any state other than VISIBLE counts as hidden
		// and opens the calendar.
		if (calendarLayout.getVisibility() == View.VISIBLE){
			hideCalendarLayout();
		}else{
			showCalendarLayout();
		}
	}

	@Event(R.id.tv_back)
	private void tvbackOnClick(View view){
		finish();
	}

	@Event(2131297884)
	private void interceptOnClick(View view){
		// Only closes the calendar; the selected date and the list stay as they are.
		hideCalendarLayout();
	}

	@Override
	public void finish() {
		// A result is set only when the caller supplied a time and the selected day's milliseconds
		// differ from it. Otherwise the default result is left, so the caller can tell whether the
		// day changed.
		if (oldTime != 0 && selectdate.getTime() != oldTime){
			Intent data = new Intent();
			data.putExtra("time", selectdate.getTime());
			setResult(123, data);
		}

		super.finish();
		// Runs after super.finish() so the exit slides out to the right.
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_track_list);
		x.view().inject(this);

		oldTime = getIntent().getLongExtra("time", 0);

		// A "time" value in the restored state replaces the intent extra. If the key is absent,
		// the intent extra is kept.
		if(savedInstanceState != null){
			oldTime = savedInstanceState.getLong("time", oldTime);
		}

		noDataView.initView();
		noDataText.setText(R.string.hasNoHistoryData);

		pointsListView.setListName("hisPositionList");
		pointsListView.setItemsCanFocus(true);
		pointsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		hisAdapter = new HisLocationAdapter(this, pointModels);
		pointsListView.setAdapter(hisAdapter);
		pointsListView.setOnRefreshListener(this);

		deviceId = app.getDeviceModel().deviceId;

		Calendar calendar = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();
		// A time from the caller sets the initial day; otherwise the day is now, taken from the
		// same Calendar that later becomes the upper bound.
		if (oldTime != 0){
			selectdate = MyTimeUtils.getDateFromLong(oldTime);
		}else{
			selectdate = calendar.getTime();
		}

		dateTextView.setText(MyTimeUtils.dateToStr(selectdate));
		calendarView.setSelectedDate(selectdate);

		// 一共2周
		calendar2.add(Calendar.DATE, -14);
		// Both bounds are captured when onCreate runs, so the selectable range is fixed for the
		// life of this screen.
		calendarView.setMaximumDate(calendar);
		calendarView.setMinimumDate(calendar2);

		calendarView.setOnDateChangedListener(new OnDateChangedListener() {
			@Override
			public void onDateChanged(MaterialCalendarView widget, CalendarDay date) {
				// The label updates at once, but the load waits for the slide-out animation to
				// end, so the request starts only after the calendar is hidden.
				selectdate = date.getDate();
				dateTextView.setText(MyTimeUtils.dateToStr(selectdate));
				Animation preAnim = AnimationUtils.loadAnimation(activity, R.anim.push_up_out);
				preAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						calendarLayout.setVisibility(View.INVISIBLE);
						getHistoryWithDate(selectdate);
					}
				});

				calendarLayout.startAnimation(preAnim);
			}
		});

		// On first creation both bounds are still zero, so the day-based path computes them from
		// selectdate.
		if (startTime != 0 && endTime != 0) {
			getHistoryWithTime(startTime, endTime);
		}else{
			getHistoryWithDate(selectdate);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Builds a whole-day window. The day string from MyTimeUtils.sdf, say D, becomes "D 00:00:00"
	 * and "D 23:59:59", and both are parsed with MyTimeUtils.sdf1, so sdf1's pattern must accept
	 * that combined form. Both bounds are stored before the request so later refreshes reuse them.
	 */
	private void getHistoryWithDate(Date date){
		SimpleDateFormat sdf = MyTimeUtils.sdf;
		String startString = sdf.format(date) + " 00:00:00";
		String endString = sdf.format(date)+ " 23:59:59";

		startTime = MyTimeUtils.getTimestampFromString(startString, MyTimeUtils.sdf1);
		endTime = MyTimeUtils.getTimestampFromString(endString, MyTimeUtils.sdf1);
		getHistoryWithTime(startTime, endTime);
	}


	private void getHistoryWithTime(long start, long end){
		// Hides the no-data view and shows a progress dialog before the push request. Both
		// callbacks end the list's refresh state so the pull-to-refresh indicator stops.
		noDataView.setVisibility(View.GONE);

		TaskDialog.getInstance(activity).startProgress(R.string.data_load_ing);

		PushApi.getDevHistoryLoc(pushService.getPushManager(), deviceId, start, end, 1, new PushInterface() {
			@Override
			public void pushFail(final String cmd, String PushId, final int errorCode, final String errorMsg) {
				Log.i(TAG, "-----------errorMsg = " + errorMsg);
				// On failure the previous list contents stay on screen and the error message is
				// shown.
				TaskDialog.getInstance(activity).successGapTips(errorMsg);
				pointsListView.onRefreshComplete();
			}

			@Override
			public void pushSuc(final String cmd, String PushId, final int errorCode, final String dataJson, final String result) {
				Log.i(TAG, "-----------result = " + result );
				TaskDialog.getInstance(activity).success();

				try {
					JSONArray array = new JSONArray(dataJson);
					int length = array.length();

					// Both lists are cleared before parsing, so a response replaces the earlier
					// day's points rather than appending to them.
					pointModels.clear();
					latLngList.clear();
					for (int i = 0; i < length; i++) {
						JSONObject object = array.optJSONObject(i);

						HisPointModel model = new HisPointModel(object);
						LatLng position = model.getLatLng();

						latLngList.add(position);

						pointModels.add(model);
					}

					// The adapter is given the same pointModels list it already holds and is then
					// told to redraw.
					hisAdapter.setUpdateData(pointModels);
					hisAdapter.notifyDataSetChanged();

					// An empty array, for example zero points for the day, shows the no-data view;
					// one or more points hide it.
					if (latLngList.size() <= 0){
						noDataView.setVisibility(View.VISIBLE);
					}else{
						noDataView.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					// A parse error is only printed. The adapter update and the no-data toggle are
					// skipped, but the refresh state below still ends.
					e.printStackTrace();
				}
				pointsListView.onRefreshComplete();
			}
		});
	}

	private void showCalendarLayout(){
		// Made VISIBLE before the slide-in starts so that the animation is drawn.
		calendarLayout.setVisibility(View.VISIBLE);
		Animation preAnim = AnimationUtils.loadAnimation(activity, R.anim.push_down_in);
		preAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {}
		});

		calendarLayout.startAnimation(preAnim);

	}

	private void hideCalendarLayout(){
		Animation preAnim = AnimationUtils.loadAnimation(activity, R.anim.push_up_out);
		preAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hidden only once the slide-out ends, so the animation plays on a visible view.
				calendarLayout.setVisibility(View.INVISIBLE);
			}
		});

		calendarLayout.startAnimation(preAnim);

	}

}
