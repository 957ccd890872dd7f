/*
 * Shows a device's recorded positions for one day on a Google map and can replay them step by
 * step. A day picked from the calendar, from the list screen's result, or by default today,
 * becomes a start and end timestamp for getHistoryWithTime. That call requests the points and
 * fills the two parallel lists latLngList and pointModels. initOverlay then draws start, end and
 * per-point markers, plus a moving marker. Playback is a Handler loop driven by isPlay and
 * playIndex; onPause and onResume suspend and continue it, and cancelOnClick resets it. Both map
 * readiness and data arrival may call initOverlay, whichever finds the other already present.
 */
package com.calvotor.watch;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.HisPointModel;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.MyToast;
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

/**
 * 点击显示当天数据
 * 底部显示具体时间页面
 * 显示轨迹
 * 播放
 * 停止按钮
 * <p>
 * 默认显示最新一天的轨迹
 */
public class HistoryTrackActivity extends SwipeBackAppCompatActivity {

    /**
     * Delay before the first playback step only; the runnable reschedules itself every 3000 ms
     * after that.
     */
    private static final int PLAY_GAP_TIME = 500;

    @ViewInject(R.id.gMapView)
    private MapView mMapView;

    /**
     * Stays null until onMapReady, so code running before then must check it.
     */
    private GoogleMap gMap;//地图对象
    private Marker mMarkerA;//画移动到点
    private Marker startMarker, endMarker;//起点 +  终点

    private Polyline mMarkerLine;


    private BitmapDescriptor icon_moveDot;
    private BitmapDescriptor icon_st;  //起点
    private BitmapDescriptor icon_en;  //终点
    private BitmapDescriptor icon_dot;  //中间显示的点的图标

    @ViewInject(R.id.layout_calendar)
    private View calendarLayout;
    @ViewInject(R.id.view_calendar)
    private MaterialCalendarView calendarView;
    @ViewInject(R.id.tv_date)
    private TextView dateTextView;
    @ViewInject(R.id.btn_replay)
    private Button replayBtn;
    @ViewInject(R.id.btn_cancel)
    private Button cancelBtn;

    private Date selectdate;
    private String deviceId;

    /**
     * Kept index-aligned with pointModels: entry i of both lists comes from the same response
     * element, and initOverlay and the runnable read both by the same index.
     */
    private List<LatLng> latLngList = new ArrayList<>();
    private List<HisPointModel> pointModels = new ArrayList<>();

    private long startTime;
    private long endTime;

    private Handler mHandler = new Handler();

    /**
     * Next point to show during playback; it is reset to 0 by replay and cancel, but kept across a
     * pause so onResume continues from the same point.
     */
    private int playIndex = 0;
    private int isPlay = -1; //-1 不播放，1：播放，0：暂停
    /**
     * True between onPause and onResume; used only to suppress the no-data toast while the screen
     * is not visible.
     */
    private boolean isPause = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_track);
        x.view().inject(this);

        findViewById(R.id.btn_info).setVisibility(View.VISIBLE);

        mMapView.onCreate(savedInstanceState);

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onMapReady(final GoogleMap googleMap)
            {
                gMap = googleMap;

                UiSettings mGoogleMapUiSettings = gMap.getUiSettings();
                mGoogleMapUiSettings.setZoomControlsEnabled(false);
                mGoogleMapUiSettings.setMapToolbarEnabled(false);

                //google  map 初始化图标
                icon_moveDot = BitmapDescriptorFactory.fromResource(R.drawable.online);  //移动点
                icon_st = BitmapDescriptorFactory.fromResource(R.drawable.icon_startpoint);  //起点
                icon_en = BitmapDescriptorFactory.fromResource(R.drawable.icon_endpoint);  //终点
                icon_dot = BitmapDescriptorFactory.fromResource(R.drawable.online_his);  //中间显示的点的图标

                // Data may come back before the map is ready; in that case the overlay is drawn
                // here, otherwise the camera just moves to the default view.
                if (latLngList.size() > 0)
                    initOverlay();
                else
                    initMarker();
            }
        });

        deviceId = app.getDeviceModel().deviceId;

        Calendar calendar = Calendar.getInstance();
        Calendar mincalendar = Calendar.getInstance();

        selectdate = calendar.getTime();

        dateTextView.setText(MyTimeUtils.dateToStr(selectdate));
        calendarView.setSelectedDate(selectdate);

        // With today as the maximum and today minus 14 days as the minimum, 15 days can be
        // selected, today included.
        mincalendar.add(Calendar.DAY_OF_MONTH, -14);  // 获取日期 15天
        calendarView.setMaximumDate(calendar);
        calendarView.setMinimumDate(mincalendar);
        calendarView.setOnDateChangedListener(new OnDateChangedListener() {
            @Override
            public void onDateChanged(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date) {
                selectdate = date.getDate();
                dateTextView.setText(MyTimeUtils.dateToStr(selectdate));

                // Loading starts only after the calendar has slid away, so the progress dialog
                // does not overlap the animation.
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.push_up_out);
                animation.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        calendarLayout.setVisibility(View.INVISIBLE);
                        getHistoryWithDate(selectdate);
                    }
                });
                calendarLayout.startAnimation(animation);
            }
        });

        initPlayBtn();


        // startTime and endTime are set only inside getHistoryWithDate, so on first creation this
        // falls through to loading today.
        if ( startTime != 0 && endTime != 0 )
            getHistoryWithTime(startTime, endTime);
        else
            getHistoryWithDate(selectdate);// 默认显示当天的位置
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (gMap != null)
            gMap.clear();

        mMapView.onDestroy();
        if (mMarkerA != null)
        {
            mMarkerA.remove();
           mMarkerA = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "-------------onActivityResult resultCode = " + resultCode + "----requestCode = " + requestCode + "---data = " + data);

        if (data == null)
            return;

        // 123 is the result code expected from the list screen, which was also started with
        // request code 123; the check is on resultCode, and a missing or zero "time" extra leaves
        // the current day in place.
        if ( resultCode == 123 ) {
            try {
                long datetime = data.getLongExtra("time",0);
                Log.i(TAG, "==============---time = " + datetime);

                if ( datetime != 0 ) {
                    selectdate = MyTimeUtils.getDateFromLong(datetime);

                    calendarView.setSelectedDate(selectdate);
                    dateTextView.setText(MyTimeUtils.dateToStr(selectdate));
                    getHistoryWithDate(selectdate);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
        mMapView.onResume();


        // isPlay is 0 only when onPause interrupted playback; playback continues from the saved
        // playIndex instead of restarting at 0.
        if (isPlay == 0 && latLngList != null && latLngList.size() != 0) {
            replayBtn.setEnabled(false);
            cancelBtn.setEnabled(true);
            isPlay = 1;
            mHandler.postDelayed(runnable, PLAY_GAP_TIME);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
        mMapView.onPause();
        // Only a running playback is marked paused; a stopped one keeps -1, so onResume will not
        // start it.
        if (isPlay == 1) {
            isPlay = 0;
            initPlayBtn();
        }

        // Removed unconditionally so no step runs while the map view is paused.
        mHandler.removeCallbacks(runnable);
    }

    private void getHistoryWithDate(Date date)
    {
        // The day bounds come from formatting the date with sdf, appending the first and last
        // second of the day, and parsing the result back with sdf1, so the two formats have to
        // agree on the date part.
        String startDateStr = MyTimeUtils.sdf.format(date) + " 00:00:00";
        String endDateStr = MyTimeUtils.sdf.format(date) + " 23:59:59";

        startTime = MyTimeUtils.getTimestampFromString(startDateStr, MyTimeUtils.sdf1);
        endTime = MyTimeUtils.getTimestampFromString(endDateStr, MyTimeUtils.sdf1);

        getHistoryWithTime(startTime, endTime);
    }

    private void getHistoryWithTime(long startTime, long endTime)
    {
        // Stops any running playback and resets the buttons before the point lists are replaced
        // underneath it.
        cancelOnClick(null);

        TaskDialog.getInstance(activity).startProgress(R.string.data_load_ing);
        PushApi.getDevHistoryLoc( pushService.getPushManager(), deviceId, startTime, endTime,  1, new PushInterface() {
            @Override
            public void pushSuc(String cmd, String verCode, int requestCode, String responseCode, String response) {

                Log.i(TAG, "-----------result = " + response );

                TaskDialog.getInstance(activity).success();

                try {
                    JSONArray array = new JSONArray(responseCode);
                    int count = array.length();

                    // Both lists are cleared and refilled together so their indices stay aligned.
                    pointModels.clear();

                    latLngList.clear();

                    for (int i = 0; i < count; i++) {
                        JSONObject obj = array.optJSONObject(i);
                        HisPointModel model = new HisPointModel(obj);
                        LatLng point = model.getLatLng();
                        latLngList.add(point);

                        pointModels.add(model);
                    }

                    if (latLngList.size() > 0)
                    {
                        initOverlay();
                    }
                    else
                    {

                        // With no points the old track is erased, and the buttons end up with
                        // replay disabled.
                        if (gMap != null)
                            gMap.clear();

                        if (!isPause)
                            MyToast.showLongToast(activity, R.string.hasNoHistoryData, null);
                    }

                    initPlayBtn();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void pushFail(String cmd, String verCode, int requestCode, String msg) {
                Log.i(TAG, "-----------errorMsg = " + msg );

                // On failure the map is cleared but the point lists are not touched.
                TaskDialog.getInstance(activity).successGapTips(msg);

                if (gMap != null)
                    gMap.clear();

            }
        });
    }

    /**
     * With data, the moving marker goes to the first point and the camera zooms to 16 over one
     * second; without data, the camera shows a fixed default position at zoom 3. The data branch
     * relies on mMarkerA having been created by initOverlay.
     */
    private void initMarker() {
        {
            if (gMap != null && latLngList != null && latLngList.size() > 0) {
                mMarkerA.setPosition(latLngList.get(0));
                gMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLngList.get(0), 16, 0, 0)), 1000, null);
            } else {
                if (gMap != null)
                    gMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(48.8584, 2.2945), 3, 0, 0)), 1000, null);
            }
        }
    }

    /**
     * Needs a ready map and at least one point; callers check the list size before calling.
     */
    private void initOverlay()
    {
        // Clears markers and the line from any earlier day, so each load starts from an empty map.
        gMap.clear();

        // 画轨迹的线
        mMarkerLine = gMap.addPolyline( new PolylineOptions().add(latLngList.get(0)).width(6).color(Color.argb(130, 89, 119, 236)));
        mMarkerLine.setPoints(latLngList);
        // The line is built with every point but kept hidden, so only the markers show the track.
        mMarkerLine.setVisible(false);

        //画中间的的点
        for (int i = 0; i < latLngList.size(); i++) {
            MarkerOptions op = new MarkerOptions().position(latLngList.get(i)).icon(icon_dot);

            // Each time gap is split on " - ": the part before the first separator becomes the
            // marker title and the next part the snippet, so the text must contain the separator
            // or index 1 throws.
            String time = pointModels.get(i).getTimeGap();
            String [] strarray = time.split(" - ");

            op.title(strarray[0]);
            op.snippet(strarray[1]);

            Marker marker = gMap.addMarker(op);
            marker.setAnchor(0.5f, 0.5f); //设置中心点
        }

        // 开始点
        String time = pointModels.get(0).getTimeGap();
        String [] strarray = time.split(" - ");

        // The start and end markers use z-index 10 and the moving marker 9, so both endpoints stay
        // above it and all three stay above the default-level point markers.
        MarkerOptions op = new MarkerOptions().position(latLngList.get(0)).icon(icon_st).zIndex(10);
        op.title(strarray[0]);
        op.snippet(strarray[1]);

        startMarker = gMap.addMarker(op);

        // 结束点
        time = pointModels.get(latLngList.size() - 1).getTimeGap();
        strarray = time.split(" - ");


        op = new MarkerOptions().position(latLngList.get(latLngList.size() - 1)).icon(icon_en).zIndex(10);
        op.title(strarray[0]);
        op.snippet(strarray[1]);
        endMarker = gMap.addMarker(op);


        //移动点
        MarkerOptions opp = new MarkerOptions().position(latLngList.get(0)).icon(icon_moveDot).zIndex(9).draggable(false);
        mMarkerA = gMap.addMarker(opp);
        mMarkerA.setAnchor(0.5f, 0.5f); //设置中心点

        initMarker();
    }


    /**
     * Replay always restarts from the first point, unlike the resume path, which continues from
     * playIndex.
     */
    @Event(value = R.id.btn_replay)
    private void replayOnClick(View view) {
        if (latLngList != null && latLngList.size() != 0) {
            replayBtn.setEnabled(false);
            cancelBtn.setEnabled(true);
            isPlay = 1;
            playIndex = 0;
            mHandler.postDelayed(runnable, PLAY_GAP_TIME);
        }
        else
            MyToast.showShortToast(activity, R.string.hasNoHistoryData, null);
    }

    /**
     * Also used as the general reset: called before each load, when playback runs past the last
     * point, and before opening the list screen.
     */
    @Event(value = R.id.btn_cancel)
    private void cancelOnClick(View view) {
        isPlay = -1;
        playIndex = 0;

        mHandler.removeCallbacks(runnable);
        initPlayBtn();

        initMarker();

        if ( mMarkerA != null )
            mMarkerA.hideInfoWindow();

        if ( startMarker != null && endMarker != null ) {
            startMarker.hideInfoWindow();
            endMarker.hideInfoWindow();
        }
    }

    @Event(value = R.id.btn_info)
    private void infoOnClick(View view) {

        cancelOnClick(null);
        Intent intent =new Intent(HistoryTrackActivity.this, HistoryTrackListActivity.class);
        // Passes the selected day in milliseconds so the list screen can show the same day.
        intent.putExtra("time", selectdate.getTime());
        startActivityForResult(intent, 123);
        overridePendingTransition(R.anim.slide_left_in, 0);
    }

    @Event(value = {R.id.tvback})
    private void tvbackOnClick(View view) {
        this.finish();
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(0 ,R.anim.push_right_out);
    }

    /**
     * Each step moves the camera and marker to the point at playIndex, shows the matching info
     * window, advances, and posts itself again. Example with 3 points: index 0 opens the start
     * marker, 1 the moving marker, 2 the end marker, and at index 3 cancelOnClick resets
     * everything. With one point, index 0 takes the start branch, so the end marker's window is
     * never shown. When isPlay is 0 the step does nothing and does not reschedule, which ends the
     * loop until onResume posts it again.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // handler自带方法实现定时器
            if (isPlay == 1)
            {
                if ( playIndex < latLngList.size()) {
                        gMap.animateCamera(CameraUpdateFactory.newLatLng(latLngList.get(playIndex)));

                        mMarkerA.setPosition(latLngList.get(playIndex));

                        String time = pointModels.get(playIndex).getTimeGap();
                        String [] strarray = time.split(" - ");

                    if ( playIndex == 0 )
                    {
                        startMarker.showInfoWindow();
                        startMarker.setTitle(strarray[0]);
                        startMarker.setSnippet(strarray[1]);
                    }
                    else if ( playIndex == latLngList.size() - 1 )
                    {
                        endMarker.showInfoWindow();
                        endMarker.setTitle(strarray[0]);
                        endMarker.setSnippet(strarray[1]);
                    }
                    else
                    {
                        mMarkerA.showInfoWindow();
                        mMarkerA.setTitle(strarray[0]);
                        mMarkerA.setSnippet(strarray[1]);
                    }


                    mMapView.onResume();

                    playIndex++;

                    mHandler.postDelayed(this, 3000);
                }
                else {
                    cancelOnClick(null);
                }
            } else if (isPlay == -1) {
                cancelOnClick(null);
            }

        }
    };


    @Event(value = R.id.tv_date)
    private void dateOnClick(View view) {
        Log.i(TAG, "----------------------showCalendarLayout000");
        if(calendarLayout.getVisibility() == View.VISIBLE) {
            hideCalendarLayout();
        } else {
            Log.i(TAG, "----------------------showCalendarLayout");
            showCalendarLayout();
        }
    }

    @Event(value = R.id.intercept_layout)
    private void interceptOnClick(View view) {
        hideCalendarLayout();
    }

    /**
     * Replay is enabled only when there are points, and cancel is always disabled. This is also
     * called on pause, so the buttons show the stopped state while playback is suspended.
     */
    private void initPlayBtn() {
        if (latLngList.size() > 0) {
            replayBtn.setEnabled(true);
        } else {
            replayBtn.setEnabled(false);
        }
        cancelBtn.setEnabled(false);
    }

    private void showCalendarLayout() {
        calendarLayout.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.push_down_in);
        animation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        calendarLayout.startAnimation(animation);
    }

    private void hideCalendarLayout() {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.push_up_out);
        animation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The calendar is hidden only after the slide-out ends; hiding it at the start
                // would cut the animation short.
                calendarLayout.setVisibility(View.INVISIBLE);
            }
        });
        calendarLayout.startAnimation(animation);
    }
}
