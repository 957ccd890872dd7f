/*
 * Lets the user draw a line fence on a Google map as an ordered route, name its start and end,
 * choose a radius and save it to the device with its time schedule. Map taps and place-search
 * results both go through addPointToRoute, which keeps the point list, the two markers, a blue and
 * a red polyline and the per-point circles in step. Tapping the end marker finishes the route, and
 * redraw undoes it one step at a time. Intent reading and map setup wait for onMapReady. Saving
 * validates the form, edits the shared lists in place and pushes them, then either returns them or
 * rolls back.
 */
package com.calvotor.watch;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.DeviceModel;
import com.calvotor.model.FenceModel;
import com.calvotor.model.FenceScheduleModel;
import com.calvotor.model.LocInfoModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.InputMethodUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.FloatKeyboardMonitor;
import com.calvotor.widget.discreteseekbar.DiscreteSeekBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 围栏界面
 */
public class FenceLineActivity extends SwipeBackAppCompatActivity {

    @ViewInject(R.id.title_text)
    private TextView titleView;

    @ViewInject(R.id.view_adjust)
    private View adjustView;

    @ViewInject(R.id.cb_inWarn)
    private CheckBox inWarnCBox;

    @ViewInject(R.id.cb_outWarn)
    private CheckBox outWarnCBox;

    @ViewInject(R.id.tv_min_radius)
    private TextView minRadiusView;

    @ViewInject(R.id.tv_max_radius)
    private TextView maxRadiusView;

    @ViewInject(R.id.tv_curr_radius)
    private TextView currRadiusTextView;

    @ViewInject(R.id.btn_redraw)
    private View redrawBtn;

    @ViewInject(R.id.btn_save)
    private View saveFenceBtn;

    @ViewInject(R.id.btn_schedule) private View scheduleBtn;

    @ViewInject(R.id.btn_confirm)
    private View confirmBtn;

    @ViewInject(R.id.map_view)
    private MapView mMapView;

    @ViewInject(R.id.seekBar_fenceRadius)
    private DiscreteSeekBar fenceRadiuSeekBar;

    @ViewInject(R.id.et_fence_start_name) private EditText startNameEditText;
    @ViewInject(R.id.et_fence_end_name) private EditText endNameEditText;

    @ViewInject(R.id.lineout_Warn)
    private LinearLayout lineoutWarn;

    @ViewInject(R.id.set_bottom_layout)
    private LinearLayout setBottomLayout;

    @ViewInject(R.id.linearLayout)
    private LinearLayout linearLayout;

    /**
     * Last known device location passed in by the caller. When it is present with non-zero,
     * non-NaN coordinates it centres a new fence's map at zoom 16; when it is absent the default
     * view is shown.
     */
    private LocInfoModel mLocInfoModel;
    /**
     * Route points in order: start first, and the end last once two points exist. Intermediate
     * points are always inserted just before the end, so the end stays at the last index. In edit
     * mode the list is replaced by the one parsed from the saved fence.
     */
    private List<LatLng> pts = new ArrayList<>();

    /**
     * Radius circles paired with pts by index. Finishing a route by tapping the end marker inserts
     * one extra circle at the end point's index, so this list can be one longer than pts until the
     * route is reopened.
     */
    private List<Circle> ptsCircles;

    /**
     * Fence being created or edited; its name, radius and warning flags are overwritten from the
     * form on each save attempt.
     */
    private FenceModel mFenceModel;
    /**
     * Entry that an edit-mode save replaced in lineModels, kept so that a failed push can put it
     * back at itemCount.
     */
    private FenceModel oldFenceModel;

    private GoogleMap gMap;
    private DeviceModel mDeviceModel;
    private Marker startMarker;
    private Marker endMarker;

    private Handler mHandler = new Handler();
    private Polyline mPolyLineRed;
    private Polyline mPolyLineBlue;

    private PolylineOptions polylineOption;

    /**
     * True once the route is finished, either by tapping the end marker or by loading two or more
     * points in edit mode. While it is true, map taps add no point and saving is allowed.
     */
    private boolean lastSelected = false;
    /**
     * Set when the user adds a point, so later location updates no longer move the camera.
     */
    private boolean isClickMap = false;
    private boolean adjustFlag = false;

    /**
     * 1 creates a new line fence and 2 edits the one at itemCount; the value is also the result
     * code handed back to the caller.
     */
    private int mode;
    /**
     * Index of the edited fence in lineModels. It stays -1 when creating, so checkDuplicate then
     * compares the new name against every existing line fence.
     */
    private int itemCount = -1;
    /**
     * Index of the edited fence's schedule in scheduleModels, either found by name or pointing at
     * a freshly appended schedule.
     */
    private int itemScheduleCount = -1;

    /**
     * These lists come from the launching intent, are edited in place and are sent back whole in
     * the result; areaModels is only counted and re-serialized here, never changed.
     */
    private List<FenceModel> areaModels = new ArrayList<>();
    private List<FenceModel> lineModels = new ArrayList<>();
    private List<FenceScheduleModel> scheduleModels = new ArrayList<>();
    /**
     * Schedule attached to this fence. It is saved under the fence's joined name so the two can be
     * matched when the fence is edited again.
     */
    private FenceScheduleModel scheduleModel;
    private FenceScheduleModel oldScheduleModel;

    /**
     * Opens the place search; its result comes back in onActivityResult with request code 126.
     */
    @Event(R.id.btn_search)
    private void SearchOnClick(View view) {
        findPlace(view);
    }

    @Event(R.id.tv_back)
    private void tvbackOnClick(View v){
        finish();
    }


    /**
     * Undoes the last routing step. Example with an unfinished [S, M, E]: position is 1, so M and
     * its circle go, leaving [S, E] with the red line on [S] and the camera on S. With [S, E] and
     * an end marker, the end point itself (index 1) is removed along with its marker. A single
     * start point clears the whole map.
     */
    @Event(R.id.btn_redraw)
    private void btnRedrawOnClick(View view) {
        // A finished route is first reopened: the red line drops back to excluding the end point,
        // and the circle that finishing the route inserted at the end point's index, if any, is
        // removed from the list and the map.
        if (lastSelected) {
            // 撤销终点的选中
            int size = pts.size() - 1;
            lastSelected = false;// 修改标志
            mPolyLineRed.setPoints(pts.subList(0, size));
            if (ptsCircles.size() > pts.size()) {
                ptsCircles.remove(size).remove();
            }
            gMap.animateCamera(CameraUpdateFactory.newLatLng(pts.get(size)));
        } else {
            if (pts == null || pts.isEmpty()) {
                return;
            }
            if (pts.size() == 1) {
                //清除起点
                pts.clear();
                // gMap.clear removes every marker, polyline and circle from the map, so the circle
                // list is emptied to match.
                gMap.clear();
                ptsCircles.clear();
            } else if (pts.size() > 1) {
                // Normally the point just before the end is removed, so the end stays last.
                int position = pts.size() - 2;
                if (pts.size() == 2) {
                    if (endMarker != null) {
                        endMarker.remove();
                        position = 1;
                    }
                }
                //清除中间点
                pts.remove(position);
                ptsCircles.get(position).remove();
                ptsCircles.remove(position);
                // Blue shows the full route and red everything but the end point, the same split
                // an unfinished route has while being drawn.
                mPolyLineBlue.setPoints(pts);
                mPolyLineRed.setPoints(pts.subList(0, pts.size() - 1));
                gMap.animateCamera(CameraUpdateFactory
                        .newLatLng(pts.get(position - 1)));
            }
        }
    }

    /**
     * 确定并创建围栏
     */
    @Event(R.id.btn_save)
    private void saveFenceOnClick(View view) {

        // Only a new fence adds to the total, so the count limit is checked in create mode alone;
        // an edit replaces an existing entry.
        if (mode == 1) {

            if (ModelUtil.isFenceCountMax(areaModels, lineModels)) {
                TaskDialog.getInstance(activity).startGapTips(R.string.fence_count_max);
                return;
            }
        }

        String startName = startNameEditText.getText().toString();
        String endName = endNameEditText.getText().toString();

        startName = startName.trim();
        endName = endName.trim();
        // Start and end names are stored together as one name joined by '|'. The text watchers
        // strip that character from both fields and onCreate splits on it, so the pair can be
        // recovered.
        String fenceName = startName + "|" + endName;

        // Form values are written into the fence before validation, so a rejected save still
        // leaves them on the model. Radius is progress times 20: progress 12 gives 240 metres.
        mFenceModel.setFenceName(fenceName);
        mFenceModel.setRadius(fenceRadiuSeekBar.getProgress() * 20);
        mFenceModel.setInWarn(inWarnCBox.isChecked());
        mFenceModel.setOutWarn(outWarnCBox.isChecked());

        // Each failed name check shows a tip and refocuses the offending field with the soft
        // keyboard when the tip closes.
        if (StringUtil.isEmpty(startName)) {
            TaskDialog.getInstance(activity).startGapTips(String.format(getString(R.string.pleaseEnterStartFenceName)), new TaskDialog.TaskDialogCallback() {
                @Override
                public void dismiss() {
                    setFocus(startNameEditText);
                }
            });
            return;
        }
        if (startName.length() > Constant.FENCE_NAME_MAX) {
            TaskDialog.getInstance(activity).startGapTips(String.format(getString(R.string.nameTooLong), Constant.FENCE_NAME_MAX), new TaskDialog.TaskDialogCallback() {
                @Override
                public void dismiss() {
                    setFocus(startNameEditText);
                }
            });
            return;
        }
        if (StringUtil.isEmpty(endName)) {
            TaskDialog.getInstance(activity).startGapTips(String.format(getString(R.string.pleaseEnterEndFenceName)), new TaskDialog.TaskDialogCallback() {
                @Override
                public void dismiss() {
                    setFocus(endNameEditText);
                }
            });
            return;
        }
        if (endName.length() > Constant.FENCE_NAME_MAX) {
            TaskDialog.getInstance(activity).startGapTips(String.format(getString(R.string.nameTooLong), Constant.FENCE_NAME_MAX), new TaskDialog.TaskDialogCallback() {
                @Override
                public void dismiss() {
                    setFocus(endNameEditText);
                }
            });
            return;
        }
        // Compares the joined 'start|end' name against every line fence except the one at
        // itemCount.
        if (checkDuplicate(mFenceModel, itemCount, lineModels)) {
            TaskDialog.getInstance(activity).startGapTips(R.string.linefencealreadyexists);
            return;
        }

        // At least a start and an end point are needed before the finished-route check applies.
        if (pts == null || pts.size() < 2) {
            TaskDialog.getInstance(activity).startGapTips(R.string.hasNoSetStartEndOnLine);
            return;
        }

        // 路线未结束时不可保存
        if (!lastSelected) {
            TaskDialog.getInstance(activity).startGapTips(R.string.non_ended_route);
            return;
        }

        // A missing schedule, or one whose isCorrect() is not OK, blocks the save.
        if (scheduleModel == null || scheduleModel.isCorrect() != FenceScheduleModel.STATUS.OK) {
            TaskDialog.getInstance(activity).startGapTips(R.string.scheduleNotCorrect);
            return;
        }

        TaskDialog.getInstance(activity).startProgress(R.string.save_ing);
        // The route is stored on the model as a JSON array built by StringUtil.
        JSONArray points = StringUtil.pointListToJson(pts);
        mFenceModel.setPoints(points);

        // The schedule takes the fence's joined name, which is how onCreate finds it on a later
        // edit.
        scheduleModel.setName(mFenceModel.getFenceName());

        // The shared lists are changed before the push so the serialized arrays include this
        // fence. Create mode appends; edit mode swaps in place and keeps the old entries for
        // rollback.
        if (mode == 1) {
            TaskDialog.getInstance(activity).startProgress(R.string.create_linefence_wait);
            lineModels.add(mFenceModel);
            scheduleModels.add(scheduleModel);
        } else {
            TaskDialog.getInstance(activity).startProgress(R.string.modify_linefence_wait);
            oldFenceModel = lineModels.remove(itemCount);
            lineModels.add(itemCount, mFenceModel);
            oldScheduleModel = scheduleModels.remove(itemScheduleCount);
            scheduleModels.add(itemScheduleCount, scheduleModel);
        }
        // All area and line fences and all schedules are serialized and sent together in one call,
        // not just the edited fence.
        final JSONArray fenceArray = ModelUtil.fenceToJsonArray(areaModels, lineModels);
        final JSONArray scheduleArray = ModelUtil.fenceScheduleToJsonArray(scheduleModels);
        PushApi.setDeviceFenceSchedule(pushService.getPushManager(), mDeviceModel.deviceId, fenceArray, scheduleArray, new PushInterface() {

            @Override
            public void pushSuc(String deviceId, String protocol, int result, String str, String jsonText) {

                // On success the same serialized strings are stored on the app's device model and
                // saved through the push service under the keys 'fence' and 'fenceSchedule', so
                // local state matches what was pushed.
                final String fence = fenceArray.toString();
                final String schedule = scheduleArray.toString();
                app.getDeviceModel().fence = fence;
                app.getDeviceModel().fenceSchedule = schedule;
                pushService.saveDevInfo(mDeviceModel.deviceId, "fence", fence);
                pushService.saveDevInfo(mDeviceModel.deviceId, "fenceSchedule", schedule);
                String success = getString(R.string.create_linefence_suc);
                if (mode == 2)
                    success = getString(R.string.modify_linefence_suc);
                TaskDialog.getInstance(activity).successGapTips(success, new TaskDialog.TaskDialogCallback() {
                    @Override
                    public void dismiss() {
                        // When the success tip closes, the updated lists go back to the caller
                        // with the mode as result code.
                        Intent intent = new Intent();
                        intent.putExtra("list", (Serializable) areaModels);
                        intent.putExtra("list1", (Serializable) lineModels);
                        intent.putExtra("fenceScheduleList", (Serializable) scheduleModels);
                        setResult(mode, intent);
                        FenceLineActivity.this.finish();
                    }
                });
            }

            @Override
            public void pushFail(String deviceId, String protocol, int result, String errMsg) {
                // On failure the in-place list change is undone. Create mode removes the appended
                // fence and schedule; edit mode puts the old entries back at their indexes.
                if (mode == 1) {
                    TaskDialog.getInstance(activity).successGapTips(errMsg);
                    lineModels.remove(mFenceModel);
                    scheduleModels.remove(scheduleModel);
                } else {
                    TaskDialog.getInstance(activity).successGapTips(errMsg);
                    lineModels.remove(itemCount);
                    lineModels.add(itemCount, oldFenceModel);
                    scheduleModels.remove(itemScheduleCount);
                    scheduleModels.add(itemScheduleCount, oldScheduleModel);
                }
            }
        });
    }

    /**
     * Returns true when any entry other than the one at position has exactly the same name,
     * compared case-sensitively. A position of -1 matches no index, so every entry is compared.
     * Example: with names [a|b, c|d], editing position 1 to a|b returns true, while editing
     * position 0 to a|b returns false.
     */
    private boolean checkDuplicate(FenceModel newFenceModel, int position, List<FenceModel> list) {
        String newLineFenceName = newFenceModel.getFenceName();
        int count = list.size();
        for (int i = 0; i < count; i++) {
            FenceModel inFenceModel = list.get(i);
            String lineFenceName = inFenceModel.getFenceName();
            boolean isPositionEqual = (i == position);
            if ((newLineFenceName.equals(lineFenceName)) && (!isPositionEqual)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 更改围栏圆圈半径
     *
     * @param newRadius
     */
    private void updateCircles(int newRadius) {
        for (int i = 0; i < pts.size(); i++) {
            ptsCircles.get(i).setRadius(newRadius);
        }
    }

    /**
     * 为路线上的每个点添加圆圈，终点的圆圈隐藏
     */
    private void addCircles() {
        // Called when a saved route is loaded in edit mode. With fewer than two points nothing is
        // drawn and the list stays empty.
        if (gMap == null || pts.size() <= 1)
            return;
        int i = 0;
        while (i < pts.size()) {
            Circle circle = gMap.addCircle(new CircleOptions()
                    .center(pts.get(i))
                    .radius(mFenceModel.getRadius())
                    .strokeColor(0xAA00FF50)
                    .fillColor(0x21C0FC80)
                    .strokeWidth(1));
            if (i == pts.size() - 1) {
                circle.setVisible(false);
            }
            ptsCircles.add(circle);
            i++;
        }
    }

    /**
     * 创建Marker
     *
     * @param latLng   LatLng指定坐标
     * @param picResId 指定图标的RId
     * @return
     */
    private Marker createMarker(LatLng latLng, int picResId) {
        BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(picResId);
        MarkerOptions markerOption = new MarkerOptions().position(latLng).icon(bd);
        // The icon comes from a drawable resource, and the info window is hidden right after the
        // marker is added.
        Marker marker = gMap.addMarker(markerOption);
        marker.hideInfoWindow();
        return marker;
    }

    /**
     * 添加点到路线
     *
     * @param newPoint 点
     */
    private void addPointToRoute(LatLng newPoint) {
        // 绘制路线
        isClickMap = true;
        // 初始化，第一次创建
        if (null == pts || 0 == pts.size()) {
            // The first point becomes the start: a fresh list, the start marker and its circle,
            // then a tip prompting for the end point.
            pts = new ArrayList<>();
            pts.add(newPoint);
            startMarker = createMarker(newPoint, R.drawable.icon_startpoint);
            ptsCircles.add(createCircle(newPoint, mFenceModel.getRadius()));
            gMap.animateCamera(CameraUpdateFactory
                    .newLatLng(newPoint));
            TaskDialog.getInstance(activity).startGapTips(1000, getString(R.string.end_line), 3000, null, true);
        } else {
            // The second tap sets the end point. Both polylines begin at the start point; blue
            // then covers both points, while red stops before the end until the route is finished.
            if (pts.size() == 1) {// 绘制终点
                // end point
                endMarker = createMarker(newPoint, R.drawable.icon_endpoint);
                pts.add(newPoint);
                mPolyLineBlue = gMap.addPolyline(
                        new PolylineOptions().add(pts.get(0))
                                .width(8)
                                .color(0xAA14418A));
                mPolyLineBlue.setPoints(pts);

                mPolyLineRed = gMap.addPolyline(
                        new PolylineOptions().add(pts.get(0))
                                .width(8)
                                .color(0xAAFF0000));
                mPolyLineRed.setPoints(pts.subList(0, pts.size() - 1));

                ptsCircles.add(createCircle(newPoint, mFenceModel.getRadius()));
                gMap.animateCamera(CameraUpdateFactory
                        .newLatLng(pts.get(0)));
                TaskDialog.getInstance(activity).startGapTips(1000, getString(R.string.intermediate_points), 5000, null, true);
            } else if (pts.size() > 1 && !lastSelected) {// 绘制中间过程点
                pts.add(pts.size() - 1, newPoint);
                mPolyLineBlue.setPoints(pts);
                mPolyLineRed.setPoints(pts.subList(0, pts.size() - 1));
                // 添加到中间
                ptsCircles.add(ptsCircles.size() - 1, createCircle(newPoint, mFenceModel.getRadius()));
                gMap.animateCamera(CameraUpdateFactory
                        .newLatLng(newPoint));
            }
        }
    }

    /**
     * Draws one circle in the same style as addCircles, with the radius in metres.
     */
    private Circle createCircle(LatLng latLng, int radius) {
        return gMap.addCircle(new CircleOptions()
                .center(latLng)
                .radius(radius)
                .strokeColor(0xAA00FF50)
                .fillColor(0x21C0FC80)
                .strokeWidth(1));
    }


    /**
     * 结束绘制路线
     *
     * @param marker
     * @return
     */
    private boolean finishRouteListener(Marker marker) {
        // Returning true consumes the tap, so the map's default marker click handling does not
        // run; taps on any other marker return false.
        if (marker.equals(endMarker)) {
            // finish select,show red track
            mPolyLineRed.setPoints(pts);
            // 添加进去
            if (!lastSelected) {
                // Only the first finish adds the end point's circle at the end index; repeated
                // taps find lastSelected set and add nothing.
                ptsCircles.add(pts.size() - 1, createCircle(marker.getPosition(), mFenceModel.getRadius()));
            }
            lastSelected = true;//终点完成

            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (LatLng latLng : pts) {
                builder.include(latLng);
            }
            // Padding keeps the route clear of the top controls and the bottom bar. The bounds are
            // fitted into the screen height below the redraw button with a 100 pixel margin.
            gMap.setPadding(0, redrawBtn.getBottom(), 0, setBottomLayout.getHeight());
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels - redrawBtn.getBottom();
            gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, 100));
            return true;
        }
        return false;
    }

    /**
     * 设置焦点上的editText
     *
     * @param editText
     */
    private void setFocus(EditText editText) {
        // Focuses the field and toggles the soft keyboard; toggleSoftInput flips the keyboard's
        // current state rather than forcing it open.
        editText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * 显示默认地址位置
     */
    private void showDefaultLoc() {

        //埃菲尔
        LatLng latlng = new LatLng(48.8584, 2.2945);
        // Zooms to level 3 over one second, with no tilt or bearing.
        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                latlng, (float)3, 0, 0)), 1000, null);
    }

    /**
     * 设置底部栏是否可见
     */
    private void visibilityButtomBar(int visibility) {
        // Confirm is only ever hidden here; showing the bar restores just the warning row and the
        // save and schedule buttons.
        lineoutWarn.setVisibility(visibility);
        saveFenceBtn.setVisibility(visibility);
        scheduleBtn.setVisibility(visibility);
        if (visibility == View.GONE)
            confirmBtn.setVisibility(visibility);
    }

    /**
     * Watches the soft keyboard so the bottom bar can be hidden while the keyboard is up; it is
     * removed in onDestroy.
     */
    private FloatKeyboardMonitor fkmView;


    /**
     *  打开围栏时间表设置界面。
     */
    @Event(R.id.btn_schedule) private void scheduleOnClick(View v){
        // Passes the current schedule, or an empty one, to the schedule screen under 'geo_sche';
        // the edited copy comes back in onActivityResult.
        Intent intent = new Intent(activity, FenceScheduleActivity.class);
        intent.putExtra("geo_sche", scheduleModel != null ? scheduleModel : new FenceScheduleModel());
        startActivityForResult(intent, 131);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The edited schedule is recognised by result code 131 and read from the same 'geo_sche'
        // extra.
        if (resultCode == 131) {
            scheduleModel = data.getParcelableExtra("geo_sche");
        }
        // Request 126 is the place search started by findPlace.
        if(requestCode == 126){
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                LatLng latLng = place.getLatLng();
                if(latLng == null)
                    return;
                Log.i(TAG, "------------ Place: " + place.getName());

                double lat = latLng.latitude;
                double lng = latLng.longitude;
                boolean sameLatLng = false;
                // The search result is ignored when it equals a point it would be placed next to,
                // and also when the result has a zero latitude or longitude.
                if (!pts.isEmpty() && (latLng.equals(pts.get(pts.size() - 1)) ||
                        (pts.size() >= 2 && latLng.equals(pts.get(pts.size() - 2))))) {
                    sameLatLng = true;
                }

                //经纬度不为0,且没有连续添加相同点
                if (lat != 0 && lng != 0 && !sameLatLng) {
                    // A usable result zooms to level 16 and then takes the same path as a map tap,
                    // so it is ignored once the route is finished.
                    isClickMap = true;
                    LatLng latlng = new LatLng(lat, lng);
                    gMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                            latlng, (float) 16, 0, 0)), 1000, null);
                    addPointToRoute(latLng);
                }

            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Log.i(TAG, "------------ Error retrieving searched address");
            } else if (resultCode == RESULT_CANCELED) {
                Log.i(TAG, "------------ Canceled retrieving searched address");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence_line);
        // xUtils injects the annotated views and click handlers, so the view fields can be used
        // only after this call.
        x.view().inject(this);
        titleView.setText(R.string.set_linefence);
        findViewById(R.id.btn_search).setVisibility(View.VISIBLE); //线围栏才显示搜索图片
        minRadiusView.setText("100 " + getString(R.string.meter));
        maxRadiusView.setText("1000 " + getString(R.string.meter));
        ptsCircles = new LinkedList<>();

        // The MapView gets onCreate before getMapAsync. All further map setup, including reading
        // the intent, waits for onMapReady.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                gMap = googleMap;
                UiSettings uise = gMap.getUiSettings();
                uise.setZoomControlsEnabled(false);
                uise.setMapToolbarEnabled(false);
                mMapView.onResume();
                mDeviceModel = app.getDeviceModel();

                // 初始化参数
                Intent intent = getIntent();
                mLocInfoModel = intent.getParcelableExtra("LocInfoModel");
                // The lists come straight from the intent and are edited in place later; a missing
                // extra leaves them null.
                areaModels = (List<FenceModel>) intent.getSerializableExtra("list");
                lineModels = (List<FenceModel>) intent.getSerializableExtra("list1");
                scheduleModels = (List<FenceScheduleModel>) intent.getSerializableExtra("fenceScheduleList");


                mode = intent.getIntExtra("mode", -1);

                // mode 1 新建，2 编辑，其他直接关闭
                switch (mode) {
                    case 2:// 编辑
                        itemCount = intent.getIntExtra("itemCount", -1);
                        // 获取围栏数据
                        mFenceModel = intent.getParcelableExtra("fenceModel");
                        if (null == mFenceModel || itemCount == -1) {
                            finish();
                            return;
                        }
                        // Finds the schedule whose name equals the fence's joined name. If none
                        // exists, an empty schedule is appended, so itemScheduleCount always holds
                        // a valid index in edit mode.
                        for (int index = 0; index < scheduleModels.size(); index ++) {

                            if (scheduleModels.get(index).getName().equals(mFenceModel.getFenceName())) {
                                scheduleModel = scheduleModels.get(index);
                                itemScheduleCount = index;
                                break;
                            }

                        }
                        if (scheduleModel == null) {
                            scheduleModel = new FenceScheduleModel();
                            scheduleModels.add(scheduleModel);
                            itemScheduleCount = scheduleModels.size() - 1;
                        }
                        // A start and end time stored on the fence itself are moved into the
                        // schedule and then cleared from the fence.
                        if (!mFenceModel.getStartTime().isEmpty() && !mFenceModel.getEndTime().isEmpty()) {
                            scheduleModel.addSchedule(mFenceModel.getStartTime(), mFenceModel.getEndTime());
                            mFenceModel.removeTime();
                        }

                        pts = StringUtil.jsonToPointList(mFenceModel.getPoints());
                        // A saved route with two or more points is shown as finished: both
                        // polylines cover all points and lastSelected is set, so map taps add
                        // nothing until redraw reopens the route.
                        if (pts != null && pts.size() > 1) {
                            lastSelected = true;
                            // 根据数据规划围栏
                            startMarker = createMarker(pts.get(0), R.drawable.icon_startpoint);
                            endMarker = createMarker(pts.get(pts.size() - 1), R.drawable.icon_endpoint);

                            mPolyLineBlue = gMap.addPolyline(
                                    new PolylineOptions().add(pts.get(0))
                                            .width(8)
                                            .color(0xAA14418A));
                            mPolyLineBlue.setPoints(pts);

                            mPolyLineRed = gMap.addPolyline(
                                    new PolylineOptions().add(pts.get(0))
                                            .width(8)
                                            .color(0xAAFF0000));
                            mPolyLineRed.setPoints(pts);
                            addCircles();

                            // Camera fitting waits for onMapLoaded and uses the same padding and
                            // screen size as finishRouteListener.
                            gMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                @Override
                                public void onMapLoaded() {
                                    LatLngBounds.Builder builder = LatLngBounds.builder();
                                    for (LatLng latLng : pts) {
                                        builder.include(latLng);
                                    }
                                    gMap.setPadding(0, redrawBtn.getBottom(), 0, setBottomLayout.getHeight());
                                    int width = getResources().getDisplayMetrics().widthPixels;
                                    int height = getResources().getDisplayMetrics().heightPixels - redrawBtn.getBottom();
                                    gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, 100));
                                }
                            });
                        } else {
                            showDefaultLoc();
                        }

                        //设置报警信息

                        if (mFenceModel.isInWarn())
                            inWarnCBox.setChecked(true);

                        if (mFenceModel.isOutWarn())
                            outWarnCBox.setChecked(true);

                        // A stored name 'home|school' fills both fields. A name without '|' splits
                        // into a one-element array, so the end field stays empty and the index
                        // error is caught and printed.
                        String fenceName = mFenceModel.getFenceName().trim();
                        try {
                            String[] fenceNames = fenceName.split("\\|");
                            startNameEditText.setText(fenceNames[0]);
                            endNameEditText.setText(fenceNames[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case 1:// 新建线围栏
                        // New fences get type 1; the radius comes from the model's own default.
                        mFenceModel = new FenceModel();
                        mFenceModel.setFenceType(1);
                        if (mLocInfoModel != null) {
                            double lt = mLocInfoModel.getLat();
                            double lg = mLocInfoModel.getLng();
                            // Zero or NaN coordinates leave the camera where it is; only a missing
                            // location falls back to the default view.
                            if (!(lt == 0 || Double.isNaN(lt) || lg == 0 || Double.isNaN(lg))) {
                                LatLng latlng = new LatLng(mLocInfoModel
                                        .getLat(), mLocInfoModel
                                        .getLng());
                                gMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                                        latlng, 16, 0, 0)), 1000, null);
                                TaskDialog.getInstance(activity).startGapTips(2000, getString(R.string.start_line), 3000, null, true);
                            }
                        } else {
                            showDefaultLoc();
                        }

                        break;

                    default:
                        finish();
                        return;

                }
                // The seek bar works in 20 metre steps, so its range of 5 to 50 maps to 100 to
                // 1000 metres, matching the labels set above. A loaded radius of 250 sets progress
                // 12 by integer division, so saving without moving the bar stores 240.
                int radius = mFenceModel.getRadius();
                currRadiusTextView.setText(radius + " ");
                fenceRadiuSeekBar.setMin(5);
                fenceRadiuSeekBar.setMax(50);
                fenceRadiuSeekBar.setProgress(radius / 20);
                // The transformer scales progress to metres and, as a side effect, resizes the
                // circles and updates the radius label.
                fenceRadiuSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
                    @Override
                    public int transform(int value) {
                        value *= 20;
                        updateCircles(value);
                        currRadiusTextView.setText(String.valueOf(value) + " ");
                        return value;
                    }
                });

                /***
                 * 地图点击监听
                 */
                gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        addPointToRoute(latLng);

                    }
                });

                gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return finishRouteListener(marker);
                    }
                });

                /**
                 * 围栏名字输入检测
                 */
                startNameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constant.FENCE_NAME_MAX)});
                endNameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constant.FENCE_NAME_MAX)});

                startNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        // Next or Enter moves focus to the end field. Acting only on key-down, or
                        // when no key event is given, keeps one press from firing twice, and
                        // returning true consumes both down and up.
                        if (actionId == EditorInfo.IME_ACTION_NEXT
                                || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            //处理事件
                            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                endNameEditText.requestFocus();
                            }
                            return true;
                        }
                        return false;
                    }
                });

                endNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        // Done or Enter on the end field hides the keyboard, following the same
                        // key-down rule.
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            //处理事件
                            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                                InputMethodUtil.hideInputMethod(activity);
                            }
                            return true;
                        }
                        return false;
                    }
                });

                // Tapping or focusing a name field hides the bottom bar. The start field hides it
                // on both gaining and losing focus; the end field only on gaining it.
                startNameEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        visibilityButtomBar(View.GONE);
                    }
                });

                endNameEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        visibilityButtomBar(View.GONE);
                    }
                });
                startNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        visibilityButtomBar(View.GONE);
                    }
                });

                endNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean focused) {
                        if (focused) {
                            visibilityButtomBar(View.GONE);
                        }
                    }
                });
            }
        });

        // Keyboard show and hide drive the bottom bar, and this hide callback is the only place
        // the bar is made visible again.
        fkmView = new FloatKeyboardMonitor(this, new FloatKeyboardMonitor.MyInputMethodListener() {
            @Override
            public void inputMethodShow(int height) {
                visibilityButtomBar(View.GONE);

            }

            @Override
            public void inputMethodHide(int height) {
                visibilityButtomBar(View.VISIBLE);

            }
        });

        // '|' is reserved as the separator between start and end names, so it is stripped as soon
        // as it is typed. setText re-runs this watcher once with text that no longer contains '|',
        // which ends the loop.
        startNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (editable != null) {
                    String content = editable.toString();
                    if (content.contains("|")) {
                        content = content.replace("|", "");
                        startNameEditText.setText(content);
                    }
                }
            }
        });


        // Same separator stripping for the end name.
        endNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if (editable != null) {
                    String content = editable.toString();
                    if (content.contains("|")) {
                        content = content.replace("|", "");
                        endNameEditText.setText(content);
                    }
                }
            }
        });
    }

    /**
     * 使用Google Place API 获取自动补充路径，
     * 调用findPlace()创建一个PlaceAutocomplete.IntentBuilder
     * 为指定意图，赋予结果代码调用startActivityForResult()，
     * 然后，你就会看到一个检索界面，一旦结果被检索到，
     * 将收到一个结果集
     * @param view
     */
    public void findPlace(View view) {
        // Opens the autocomplete overlay with request code 126. If Play services are missing or
        // need repair, the failure is only logged and no search opens.
        try {
            Intent intent =
                    new PlaceAutocomplete
                            .IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                            .build(this);
            startActivityForResult(intent, 126);
        } catch (GooglePlayServicesRepairableException e) {
            Log.i(TAG, "RepairableException searching the address: ");
            Log.i(TAG, e.getMessage());
            Log.i(TAG, e.getStackTrace().toString());
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.i(TAG, "NotAvailableException searching the address: ");
            Log.i(TAG, e.getMessage());
            Log.i(TAG, e.getStackTrace().toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map view's lifecycle ends here, and the keyboard monitor is removed and dropped.
        disableLocation();
        mMapView.onDestroy();
        if (fkmView != null) {
            fkmView.removeFkm();
            fkmView = null;
        }
    }


    /**
     * Recentres on a location fix only while creating a fence and before the user has added any
     * point; a fix with zero latitude or longitude shows the default view instead.
     */
    public void onLocationChanged(Location location) {
        if (location != null && mode == 1 && !isClickMap) {
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            Log.i(TAG, "---------errorCode = 0----lat = " + lat + "---lng = " + lng);
            LatLng latlng = null;
            if (lat != 0 && lng != 0) {
                latlng = new LatLng(lat, lng);
                gMap.animateCamera(CameraUpdateFactory.newLatLng(latlng));
            } else {
                showDefaultLoc();
            }
        }
        disableLocation();
    }

    private void disableLocation() {
    }

    @Override
    public void finish() {
        // Every finish, including the early ones in onCreate, plays the slide-out animation.
        super.finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
