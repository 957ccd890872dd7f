/*
 * Shows where the focused watch last reported itself: a location report string, from the device
 * model or from a server reply, is parsed into mLocInfoModel and then drawn as a marker with a
 * precision circle, plus time and place text. The map arrives asynchronously, so showLocation does
 * nothing until both the map and a parsed report exist, and whichever comes second triggers the
 * drawing. The marker's icon is the watch avatar, redrawn when the online state changes. MapView
 * needs this fragment's lifecycle callbacks forwarded to it.
 */
package com.calvotor.watch;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calvotor.model.LocInfoModel;
import com.calvotor.task.SimpleTaskInterface;
import com.calvotor.util.MyResUtil;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * 定位界面
 * Shows the watch's last reported location on the map under its avatar, with a circle of the
 * reported precision, plus its battery level and online state.
 */
public class MainLocationFragment extends Fragment {
    private static final String TAG = MainLocationFragment.class.getSimpleName();
    private View currentView;
    private MapView mapView;
    private GoogleMap gMap;
    /**
     * Created together with mCircle on the first usable fix and nulled together in onDestroyView,
     * so mCircle is non-null whenever this is.
     */
    private Marker avatarMarker;
    private Circle mCircle;
    private TextView stateText;
    private TextView batteryText;
    private TextView timeText;
    private TextView placeText;

    /**
     * Not cleared in onDestroyView, so a recreated view redraws it once its new map is ready.
     */
    private LocInfoModel mLocInfoModel;
    /**
     * Cleared in both the success and failure callbacks; while set, further calls to
     * startGetDevLocInfo return at once.
     */
    private boolean isGettingLoc = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_main_location, container, false);
        stateText = (TextView) currentView.findViewById(R.id.tv_state);
        batteryText = (TextView) currentView.findViewById(R.id.tv_battery);
        timeText = (TextView) currentView.findViewById(R.id.location_time_text);
        placeText = (TextView) currentView.findViewById(R.id.place_text);
        mapView = (MapView) currentView.findViewById(R.id.map_view);
        // MapView needs onCreate before the map is requested; the other lifecycle calls are
        // forwarded in onResume, onPause and onDestroyView.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                gMap = googleMap;
                gMap.getUiSettings().setZoomControlsEnabled(false);
                gMap.getUiSettings().setMapToolbarEnabled(false);
                // Draws whatever report was parsed before the map was ready, centring the camera
                // on it.
                showLocation(true);
            }
        });

        // What is already known about the focused watch shows at once; the location tab fetches
        // a fresh report through startGetDevLocInfo.
        SWApplication app = SWApplication.getInstance();
        // If the map is not ready yet, the report is only parsed here and onMapReady draws it;
        // battery and online text need only the views found above.
        processLocAndShow(app.getDeviceModel().location, true);
        showBattery(app.getDeviceModel().battery);
        showOnline(app.isOnLine);
        return currentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) {
            mapView.onDestroy();
        }
        // Cleared so that showLocation, showBattery, showOnline and refreshAvatar, which check
        // these fields, do nothing between views; a null marker also makes the next showLocation
        // add a fresh marker and circle on the new map.
        currentView = null;
        stateText = null;
        batteryText = null;
        gMap = null;
        avatarMarker = null;
        mCircle = null;
    }

    /**
     * Parses a location report ({lng, lat, time, type, geo, status, prec}) and shows it. An empty
     * or unreadable report keeps the last one. moveCamera centres the map on the watch.
     */
    public void processLocAndShow(String loc, boolean moveCamera) {
        if (StringUtil.isEmpty(loc)) {
            return;
        }
        try {
            mLocInfoModel = new LocInfoModel(new JSONObject(loc));
        } catch (JSONException e) {
            Log.i(TAG, "------------bad location = " + loc);
            return;
        }
        showLocation(moveCamera);
    }

    /**
     * A latitude or longitude of 0 or NaN counts as no fix, as in WatchLocationActivity.
     */
    private void showLocation(boolean moveCamera) {
        if (gMap == null || currentView == null || mLocInfoModel == null) {
            return;
        }
        double lat = mLocInfoModel.getLat();
        double lng = mLocInfoModel.getLng();
        // Example: a report with lat 0 and lng 114.05 is skipped entirely, leaving marker, circle,
        // time and place text as they were.
        if (lat == 0 || Double.isNaN(lat) || lng == 0 || Double.isNaN(lng)) {
            return;
        }
        LatLng center = new LatLng(lat, lng);
        if (avatarMarker == null) {
            avatarMarker = gMap.addMarker(new MarkerOptions().position(center));
            // Radius is the report's precision, in metres as CircleOptions takes it.
            mCircle = gMap.addCircle(new CircleOptions().center(center).radius(mLocInfoModel.getPrecision())
                    .strokeColor(0xAA00FF50).fillColor(0x21C0FC80).strokeWidth(1));
            // A new marker starts with the default pin, so the avatar icon is drawn now, faded or
            // not per the app's current online flag.
            refreshAvatar(SWApplication.getInstance().isOnLine);
        } else {
            avatarMarker.setPosition(center);
            mCircle.setCenter(center);
            mCircle.setRadius(mLocInfoModel.getPrecision());
        }
        if (moveCamera) {
            // CameraPosition(target, zoom, tilt, bearing): zoom 16, flat and north-up, animated
            // over 1000 ms.
            gMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(center, 16, 0, 0)), 1000, null);
        }
        timeText.setText(getString(R.string.locTime) + MyTimeUtils.getTime(mLocInfoModel.getTime()));
        if (!StringUtil.isEmpty(mLocInfoModel.getFence())) {
            placeText.setText(mLocInfoModel.getFence());
        } else {
            // Locale.US keeps a dot as the decimal separator on any device; lat 22.5, lng 114.05
            // shows as "22.500000, 114.050000".
            placeText.setText(String.format(Locale.US, "%.6f, %.6f", lat, lng));
        }
    }

    public void showBattery(int battery) {
        if (batteryText != null) {
            batteryText.setText(getString(R.string.adapter_battery, battery));
        }
    }

    public void showOnline(boolean isOnline) {
        if (stateText != null) {
            stateText.setText(isOnline ? R.string.adapter_online : R.string.adapter_offline);
        }
        // Called even when the label is gone; refreshAvatar does its own check and does nothing
        // until a marker exists.
        refreshAvatar(isOnline);
    }

    /**
     * Draws the watch's avatar, faded while offline, as the location marker's icon.
     */
    public void refreshAvatar(boolean isOnline) {
        if (avatarMarker == null || getActivity() == null) {
            return;
        }
        // The avatar layout is built anew for the current device id on each call; its first child
        // is taken to be the ImageView whose alpha shows the state, 128 when offline.
        RelativeLayout avatarLayout = MyResUtil.createAvatarForGMap(getActivity(), true, SWApplication.getInstance().getDeviceModel().deviceId);
        ((ImageView) avatarLayout.getChildAt(0)).setImageAlpha(isOnline ? 255 : 128);
        // The layout is rendered through its drawing cache; when no cache can be built the marker
        // keeps its previous icon.
        avatarLayout.setDrawingCacheEnabled(true);
        avatarLayout.buildDrawingCache();
        Bitmap cache = avatarLayout.getDrawingCache();
        if (cache != null) {
            avatarMarker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(cache)));
        }
        avatarLayout.setDrawingCacheEnabled(false);
    }

    /**
     * Asks the server for the focused watch's location (get loc), then shows it; battery and
     * online state are asked for too and come back through MainActivity's broadcasts. One
     * location request at a time.
     */
    public void startGetDevLocInfo() {
        PushService pushService = SWApplication.getInstance().getPushService();
        String deviceId = SWApplication.getInstance().getDeviceModel().deviceId;
        // Returns silently with no push service, no focused device id, or a request still pending;
        // in that last case battery and online are not asked for either.
        if (pushService == null || StringUtil.isEmpty(deviceId) || isGettingLoc) {
            return;
        }
        isGettingLoc = true;
        pushService.getDeviceLocInfo(deviceId, new SimpleTaskInterface() {
            @Override
            public void taskSuc(Object obj) {
                isGettingLoc = false;
                // The reply has the same string format, so it goes through the same parse and
                // draw, moving the camera.
                processLocAndShow((String) obj, true);
            }

            @Override
            public void taskFail(String cmd, int errorType, String errorMsg) {
                isGettingLoc = false;
                Log.i(TAG, "------------get location fail = " + errorMsg);
            }
        });
        pushService.getDeviceBatteryInfo(deviceId, null);
        pushService.getDeviceOnlineInfo(deviceId, null);
    }

    /**
     * The last location shown, or the focused watch's stored one before the tab was ever shown;
     * null when there is none.
     */
    public LocInfoModel getLocInfoModel() {
        if (mLocInfoModel == null) {
            // Without moving the camera; if the map is ready this also draws the report.
            processLocAndShow(SWApplication.getInstance().getDeviceModel().location, false);
        }
        return mLocInfoModel;
    }
}
