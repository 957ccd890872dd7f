/*
 * Shows one saved location on a map, with an optional street view over it, and a strip with its
 * address, time and source type. The location comes from the intent extra "locInfoModel", or from
 * the saved state after a restart. A zero latitude or longitude ends the screen at once. The map
 * and the panorama are both set up asynchronously, and each callback reads the same stored model.
 * The address is either the stored fence text or a background geocoder lookup that posts its
 * result back to the UI thread.
 */
package com.calvotor.watch;

import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calvotor.dialog.OneBtnDialog;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.model.LocInfoModel;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.MyResUtil;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.StringUtil;

import java.util.List;
import java.util.Locale;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 查看位置
 */
public class WatchLocationActivity extends SwipeBackAppCompatActivity implements OnStreetViewPanoramaReadyCallback {

    /**
     * Location being shown; the map callback, the panorama callback, initView and the details
     * dialog all read it after onCreate has checked that it is non-null.
     */
    private LocInfoModel mLocInfoModel;

    @ViewInject(R.id.gMapView)
    private MapView mapView;    //地图UI
    /**
     * Stays null until onMapReady runs, so only the map callback may use it.
     */
    private GoogleMap gMap;     //这个在地图中占着重要地位
    private int gMapType = GoogleMap.MAP_TYPE_NORMAL;    //地图类型，默认为普通地图
    private MarkerOptions avatarMarkerOption;            //位置点图标选项
    private Marker avatarMarker;          //当前定位点marker
    /**
     * Marks the accuracy area: its radius is the model's precision, which CircleOptions reads as
     * meters.
     */
    private Circle mCircle;  //圆形区域

    private Toolbar mToolbar;
    @ViewInject(R.id.title_text)
    private TextView titleView;
    @ViewInject(R.id.layer_check)
    private CheckBox layerTypeCheck;    //地图与街道图切换


    @ViewInject(R.id.location_type)
    private ImageView locationTypeView;

    @ViewInject(R.id.place_text)
    private TextView addressText;//地址

    @ViewInject(R.id.navigate_btn)
    private ImageButton navigateButton;//导航

    @ViewInject(R.id.location_time_text)
    private TextView timeText;//时间

    @ViewInject(R.id.details_layout)
    private LinearLayout detailsLayout;

    /**
     * Declared in the layout and hidden right after lookup, so the map shows first; the checkbox
     * shows or hides it over the map.
     */
    StreetViewPanoramaFragment streetViewFragment;//街景图


    /**
     * Toolbar back button; it ends through finish(), so the exit animation below still plays.
     */
    @Event(R.id.tvback)
    private void tvbackOnClick(View v) {
        finish();
    }

    /**
     * Every exit, including the early one in onCreate, plays push_right_out with no enter
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watchlocation);
        x.view().inject(this);

        mToolbar = findViewById(R.id.titleLayout1);//标题栏封装
        setSupportActionBar(mToolbar);

        // When a saved state exists, its copy replaces the intent extra.
        mLocInfoModel = getIntent().getParcelableExtra("locInfoModel");
        if (savedInstanceState != null) {
            mLocInfoModel = savedInstanceState.getParcelable("locInfoModel");
        }

        // A coordinate of exactly 0.0 counts as no location: a tip is shown and onCreate returns
        // before any map, panorama or text setup.
        if (mLocInfoModel == null || mLocInfoModel.getLat() == 0.0 || mLocInfoModel.getLng() == 0.0) {
            TaskDialog.getInstance(activity).startGapTips(R.string.hasNoWatchLocation);
            finish();
            return;
        }

        // 街景与 地图模式集合
        layerTypeCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                // 展示街景图
                final boolean checked = layerTypeCheck.isChecked();
                if (checked) {
                    fm.beginTransaction().
                            setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                            .show(streetViewFragment).commit();
                    // 提供切换键
                    layerTypeCheck.setBackgroundResource(R.drawable.sos_button_street);
                    // 展示地图
                } else {
                    fm.beginTransaction().
                            setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                            .hide(streetViewFragment).commit();
                    // 提供切换键
                    layerTypeCheck.setBackgroundResource(R.drawable.sos_button_map);
                }
            }
        });

        // The MapView needs the saved bundle here, before getMapAsync, or the map does not
        // initialize.
        mapView.onCreate(savedInstanceState);// 必须在界面初始化后调用

        // 初始化地图视图
        if (gMap == null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    gMap = googleMap; // 得到地图控制
                    // 设置地图显示类型
                    gMap.setMapType(gMapType);
                    // 显示我的位置
                    gMap.setMyLocationEnabled(true);
                    //隐藏缩放按钮
                    gMap.getUiSettings().setZoomControlsEnabled(false);
                    // Zoom 16 is set at once; the animation below then centers on the point at
                    // zoom 16, tilt 0 and bearing 0, over 1000 ms.
                    gMap.moveCamera(CameraUpdateFactory.zoomTo(16));

                    LatLng center = new LatLng(mLocInfoModel.getLat(), mLocInfoModel.getLng());
                    mCircle = gMap.addCircle(new CircleOptions().center(center).radius(
                            mLocInfoModel.getPrecision()).strokeColor(0xAA00FF50).fillColor(0x21C0FC80).strokeWidth(1));
                    mCircle.setCenter(center);
                    avatarMarker = gMap.addMarker(new MarkerOptions().position(center));
                    avatarMarker.hideInfoWindow();
                    // Must run after avatarMarker exists, because getMarkerImage skips setting the
                    // icon while the marker is null.
                    getMarkerImage();
                    // 设置地图中心点。
                    gMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(center, 16, 0, 0)), 1000, null);//设置初次进入的缩放比例
                    // Resumes the view again once the map is ready, on top of the resume call in
                    // onResume.
                    mapView.onResume();
                }
            });
        }

        streetViewFragment = ((StreetViewPanoramaFragment) getFragmentManager()
                .findFragmentById(R.id.streetviewpanorama));
        // The panorama arrives later through onStreetViewPanoramaReady, which moves it to the
        // stored point.
        streetViewFragment.getStreetViewPanoramaAsync(this);
        getFragmentManager().beginTransaction().
                setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                .hide(streetViewFragment).commit();

        titleView.setText(R.string.sosLocation);
        // Safe to read mLocInfoModel here because the zero and null cases have already returned.
        initView();
        findViewById(R.id.details_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLocInfoModel == null) {
                    return;
                }
                // Dismisses any open dialog first, so repeated taps leave only one dialog on
                // screen.
                if (tipsDialog != null && tipsDialog.isShowing()) {
                    tipsDialog.dismiss();
                    tipsDialog = null;
                }
                tipsDialog = new OneBtnDialog(activity, null);
                String tip = getString(R.string.locTime) + MyTimeUtils.getTime(mLocInfoModel.getTime());
                // Uses whatever addressText holds at tap time; if the geocoder thread hasn't
                // finished yet, the address part can be empty. Content is address, newline, then
                // the time label and formatted time.
                tip = addressText.getText() + "\n" + tip;
                tipsDialog.setContent(tip);
                tipsDialog.setTitle(R.string.locationInfo);
                tipsDialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the activity.
        if (tipsDialog != null && tipsDialog.isShowing()) {
            tipsDialog.dismiss();
        }
        mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the model so that onCreate can restore it after the activity is recreated.
        savedInstanceState.putParcelable("locInfoModel", mLocInfoModel);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * 获取地址信息:城市、街道等信息
     */
    private void getAddress(final double gpsx, final double gpsy) {
        // The geocoder may ask the network, so it runs off the UI thread.
        new Thread() {
            public void run() {
                Geocoder gc = new Geocoder(activity, Locale.getDefault());
                List<Address> locationList = null;
                String fullAddress;
                try {
                    // Geocoder takes latitude first. initView passes (lng, lat), so for lng 121.5
                    // and lat 31.2, gpsx is 121.5, gpsy is 31.2, and the call is
                    // getFromLocation(31.2, 121.5, 1).
                    locationList = gc.getFromLocation(gpsy, gpsx, 1);        //参数二:经度,刚好和网站上面的相反
                    // An empty or null list throws here; the catch then leaves the address blank.
                    Address address = locationList.get(0);//得到Address实例
                    String addressStr = address.getAddressLine(0);//得到地址行
                    String addressStr2 = address.getLocality();//得到城市
                    String addressStr3 = address.getAdminArea();
                    String addressStr4 = address.getCountryName();
                    String addressStr5 = address.getPostalCode();
                    String addressStr6 = address.getFeatureName();
                    // Joins address line, postal code, city and country with " , "; a missing part
                    // shows as the text "null" through string concatenation.
                    fullAddress = addressStr + " , " + addressStr5 + " , " + addressStr2 + " , " + addressStr4;
                } catch (Exception e) {
                    // Any lookup failure shows an empty address instead of stopping the thread.
                    fullAddress = "";
                    Log.i(TAG, ("Error while getting the address for lat: " + gpsy + " - long: " + gpsx));
                    Log.i(TAG, e.getMessage());
                }
                final String text = fullAddress;
                // Views may only be changed on the UI thread, so the result is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addressText.setText(text);
                    }
                });
            }
        }.start();
    }

    private BitmapDescriptor avatarBitmapDescriptor;

    /**
     * 获取marker头像图片
     */
    private void getMarkerImage() {
        // Builds the device avatar as a view and renders it into its drawing cache, to use as the
        // marker icon.
        RelativeLayout relativeLayout = MyResUtil.createAvatarForGMap(activity, true, app.getDeviceModel().deviceId);
        relativeLayout.setDrawingCacheEnabled(true);
        relativeLayout.buildDrawingCache();
        // The icon is set only when both the rendered cache and the marker exist; otherwise the
        // marker keeps its default pin.
        if (null != relativeLayout.getDrawingCache() && null != avatarMarker) {
            avatarBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(relativeLayout.getDrawingCache()));
            avatarMarker.setIcon(avatarBitmapDescriptor);
        }
        // Releases the drawing cache once the bitmap has been handed to the marker.
        relativeLayout.setDrawingCacheEnabled(false);
    }

    /**
     * 初始化view
     */
    private void initView() {
        // A stored fence name takes the place of geocoding; only when it is empty does the
        // background lookup run.
        if (!StringUtil.isEmpty(mLocInfoModel.getFence())) {
            addressText.setText(mLocInfoModel.getFence());
        } else {
            getAddress(mLocInfoModel.getLng(), mLocInfoModel.getLat());
        }
        String time = MyTimeUtils.getTime(mLocInfoModel.getTime());
        timeText.setText(getString(R.string.time) + getString(R.string.colon) + time);
        // Picks the icon from the type string: "1" and "4" share location_type0, "2" uses type1,
        // "3" uses type2, and any other value leaves the image unchanged.
        switch (mLocInfoModel.getType()) {
            case "4":
                locationTypeView.setImageResource(R.drawable.location_type0);
                break;
            case "3":
                locationTypeView.setImageResource(R.drawable.location_type2);
                break;
            case "2":
                locationTypeView.setImageResource(R.drawable.location_type1);
                break;
            case "1":
                locationTypeView.setImageResource(R.drawable.location_type0);
                break;
        }
    }

    private OneBtnDialog tipsDialog;

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        // Uses the same stored coordinates as the map marker, so both views show one place.
        panorama.setPosition(new LatLng(mLocInfoModel.getLat(), mLocInfoModel
                .getLng()));
    }

}
