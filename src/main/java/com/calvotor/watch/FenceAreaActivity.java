/*
 * Lets the user create or edit one circular area fence for the current device on a Google map,
 * along with the schedule that is paired with it by name. Most setup waits for onMapReady, which
 * reads the fence lists, schedule list and mode from the intent and builds or loads mFenceModel.
 * Every way of choosing a center (map tap, place search, start location, location update) goes
 * through setPointToMap, which moves the marker and circle, stores the point and starts an address
 * lookup. Save checks the input, splices the fence and schedule into the shared lists, and pushes
 * both as JSON to the device. If the push fails, the lists are restored; if it succeeds, the data
 * is cached and the lists are returned to the caller.
 */
package com.calvotor.watch;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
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
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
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
import com.calvotor.util.MyToast;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.FloatKeyboardMonitor;
import com.calvotor.widget.discreteseekbar.DiscreteSeekBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * onLocationChanged only acts in create mode and only until a point has been chosen, so a user's
 * pick is never overridden by a later location fix.
 */
public class FenceAreaActivity extends SwipeBackAppCompatActivity implements com.google.android.gms.location.LocationListener {

    @ViewInject(R.id.title_text)
    private TextView titleView;
    @ViewInject(R.id.tv_curr_radius)
    private TextView currRadiusTextView;
    @ViewInject(R.id.linearLayout)
    private LinearLayout linearLayout;
    @ViewInject(R.id.seekBar_fenceRadius)
    private DiscreteSeekBar fenceRadiuSeekBar;
    @ViewInject(R.id.cb_inWarn)
    private CheckBox inWarnCBox;
    @ViewInject(R.id.cb_outWarn)
    private CheckBox outWarnCBox;
    @ViewInject(R.id.map_view)
    private MapView mMapView;
    /**
     * Null until onMapReady runs; setPointToMap and showDefaultLoc dereference it, so they depend
     * on the map being ready.
     */
    private GoogleMap gMap;
    @ViewInject(R.id.view_adjust)
    private View adjustView;
    @ViewInject(R.id.tv_address)
    private TextView addressTextView;
    @ViewInject(R.id.et_fence_name)
    private EditText fenceNameEditText;
    @ViewInject(R.id.tv_min_radius)
    private TextView minRadiusView;
    @ViewInject(R.id.tv_max_radius)
    private TextView maxRadiusView;
    @ViewInject(R.id.lineout_Warn)
    private LinearLayout lineoutWarn;
    @ViewInject(R.id.btn_save)
    private View saveFenceBtn;
    /**
     * Watches the soft keyboard so the bottom bar hides while it is open and returns when it
     * closes; it is released in onDestroy.
     */
    private FloatKeyboardMonitor fkmView;
    /**
     * Schedule for this fence: found by name in edit mode, or replaced by the schedule screen's
     * result. Save refuses to proceed unless it is non-null and validates as OK.
     */
    private FenceScheduleModel scheduleModel;
    @ViewInject(R.id.btn_schedule)
    private View scheduleBtn;
    @ViewInject(R.id.set_bottom_layout)
    private LinearLayout setBottomLayout;

    private DeviceModel mDeviceModel;
    private BitmapDescriptor avatarBitmapDescriptor;


    /**
     * While true, a map tap only hides the keyboard instead of moving the fence center.
     */
    private boolean adjustFlag = false;

    /**
     * Device location passed in by the caller, used as the starting center in create mode.
     */
    private LocInfoModel mLocInfoModel;

    /**
     * The fence being built; it stays null until onMapReady creates or loads it, which is why save
     * checks it first.
     */
    private FenceModel mFenceModel;
    /**
     * The entries removed during an edit save are kept here and below so a failed push can put
     * them back at the same indices.
     */
    private FenceModel oldFenceModel;
    private FenceScheduleModel oldScheduleModel;

    /**
     * Created on the first chosen point and only moved afterwards.
     */
    private Marker mMarkerA;
    private Circle mCircleA;
    /**
     * 1 creates a new fence, 2 edits an existing one; any other value closes the screen once the
     * map is ready.
     */
    private int mode;
    /**
     * Set once a center has been chosen, so later location updates leave it alone.
     */
    private boolean isClickMap = false;
    /**
     * Index of the edited fence in areaModels. In create mode it stays -1, which matches no index,
     * so checkDuplicate then tests every entry.
     */
    private int itemCount = -1;
    /**
     * Index in scheduleModels of the schedule that is replaced on an edit save.
     */
    private int itemScheduleCount = -1;

    /**
     * These three lists are replaced by the intent's lists in onMapReady, changed in place by
     * save, and sent back as the result.
     */
    private List<FenceModel> areaModels = new ArrayList<FenceModel>();
    private List<FenceModel> lineModels = new ArrayList<FenceModel>();
    private List<FenceScheduleModel> scheduleModels = new ArrayList<FenceScheduleModel>();


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Handles two sources: any result carrying code 131 is treated as the schedule screen's
     * answer, and request 126 is the place search.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // result code 131 is returned by the schedule screen
        if(resultCode == 131) {
            // The returned schedule replaces the current one, so an edit made there is what save
            // validates and sends.
            scheduleModel = data.getParcelableExtra("geo_sche");
        }


        // Place search result; a valid place becomes the new fence center.
        if (requestCode == 126) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                LatLng lp = place.getLatLng();
                if (lp != null) {
                    Log.i(TAG, "Place: " + place.getName());
                    double lat = lp.latitude;
                    double lon = lp.longitude;
                    // A zero coordinate is taken as "no position", so a place lying exactly on the
                    // equator or the prime meridian is ignored.
                    if (lat != 0 && lon != 0) {
                        isClickMap = true;
                        LatLng latLng = new LatLng(lat, lon);
                        setPointToMap(latLng);
                    }
                }
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Log.i(TAG, "Error retrieving searched address");
            }
        }
    }

    /**
     * Only the layout, the fixed radius labels and the map are set up here; anything that needs
     * the map or the fence model runs later, in onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fence_area);
        // xUtils fills the @ViewInject fields and binds the @Event handlers; this needs the
        // content view set first.
        x.view().inject(this);

        titleView.setText(R.string.set_areafence);
        findViewById(R.id.btn_search).setVisibility(View.VISIBLE);
        // These labels match the seek bar range set later: 5 to 50 steps of 20 meters, i.e. 100 to
        // 1000 meters.
        minRadiusView.setText("100 " + getString(R.string.meter));
        maxRadiusView.setText("1000 " + getString(R.string.meter));

        mMapView = (MapView) findViewById(R.id.map_view);
        // MapView needs lifecycle calls forwarded; onCreate is forwarded here, onResume once the
        // map is ready, and onDestroy in onDestroy.
        mMapView.onCreate(savedInstanceState);

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                gMap = googleMap;
                gMap.getUiSettings().setZoomControlsEnabled(false);

                gMap.getUiSettings().setMapToolbarEnabled(false);

                // The activity's own onResume does not forward to the map, so the map is resumed
                // here once it is ready.
                mMapView.onResume();
                mDeviceModel = app.getDeviceModel();
                Intent intent = getIntent();
                mLocInfoModel = intent.getParcelableExtra("LocInfoModel");
                areaModels = (List<FenceModel>) intent
                        .getSerializableExtra("list");
                lineModels = (List<FenceModel>) intent
                        .getSerializableExtra("list1");
                scheduleModels = (List<FenceScheduleModel>) intent.getSerializableExtra("fenceScheduleList");
                mode = intent.getIntExtra("mode", -1);
                Log.i(TAG, "---------mLocInfoModel = " + mLocInfoModel);
                if (mode == 1) {
                    mFenceModel = new FenceModel();
                    mFenceModel.setFenceType(0);
                    if (mLocInfoModel != null) {
                        double lat = mLocInfoModel.getLat();
                        double lng = mLocInfoModel.getLng();
                        // Only a non-zero, non-NaN position is used as the start point. A missing
                        // location object falls back to the default view instead.
                        if (lat != 0 && !Double.isNaN(lat) && lng != 0 && !Double.isNaN(lng)) {
                            LatLng latLng = new LatLng(mLocInfoModel.getLat(), mLocInfoModel.getLng());
                            setPointToMap(latLng);
                        }
                    } else {
                        showDefaultLoc();
                    }

                } else if (mode == 2) {
                    // Edit mode needs both the fence and its index; without either the screen
                    // closes, because save would otherwise splice at an invalid index.
                    itemCount = intent.getIntExtra("itemCount",
                            -1);
                    mFenceModel = intent.getParcelableExtra("fenceModel");
                    if (mFenceModel == null || itemCount == -1) {
                        finish();
                        return;
                    }
                    // A schedule belongs to a fence by exact name equality; the first match wins
                    // and its index is kept for the later replacement.
                    for(int i = 0; i < scheduleModels.size(); i++) {
                        FenceScheduleModel modelTmp = scheduleModels.get(i);
                        if(modelTmp.getName().equals(mFenceModel.getFenceName())) {
                            scheduleModel = scheduleModels.get(i);
                            itemScheduleCount = i;
                            break;
                        }
                    }
                    // When no schedule matches, an empty one is appended as a placeholder, and
                    // save replaces it at that last index.
                    if(scheduleModel == null) {
                        scheduleModel = new FenceScheduleModel();
                        scheduleModels.add(scheduleModel);
                        itemScheduleCount = scheduleModels.size() - 1;
                    }

                    // Points are read with longitude at index 0 and latitude at index 1; for
                    // example [2.29, 48.85] becomes LatLng(48.85, 2.29).
                    JSONArray bonds = mFenceModel.getPoints();
                    if (bonds != null && bonds.length() >= 2) {
                        double lat = bonds.optDouble(1);
                        double lon = bonds.optDouble(0);
                        LatLng latLng = new LatLng(lat, lon);
                        setPointToMap(latLng);
                    } else {
                        showDefaultLoc();
                    }

                    if (mFenceModel.isInWarn()) {
                        inWarnCBox.setChecked(true);
                    }
                    if (mFenceModel.isOutWarn()) {
                        outWarnCBox.setChecked(true);
                    }
                    if (!StringUtil.isEmpty(mFenceModel.getFenceName()))
                        fenceNameEditText
                                .setText(mFenceModel.getFenceName());
                } else {
                    finish();
                    return;
                }

                // The label shows the stored radius as it is, before the seek bar rounds it to a
                // 20-meter step.
                currRadiusTextView.setText(mFenceModel.getRadius() + " ");
                // seek bar steps are 20 meters each
                fenceRadiuSeekBar.setMin(5);
                fenceRadiuSeekBar.setMax(50);
                fenceRadiuSeekBar.setProgress(mFenceModel.getRadius()/20);
                // The bar calls this to get the value it displays; as a side effect it resizes the
                // circle and updates the label, so the map follows the drag.
                fenceRadiuSeekBar
                        .setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
                            @Override
                            public int transform(int value) {
                                int num = value * 20;
                                if (mCircleA != null) {
                                    mCircleA.setRadius(num);
                                }
                                currRadiusTextView.setText(String.valueOf(num)+ " " );
                                return num;
                            }
                        });

                // Tapping the map sets a new center unless adjustFlag is on.
                gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if (adjustFlag) {
                            InputMethodUtil.hideInputMethod(activity, fenceNameEditText);
                        } else {
                            setPointToMap(latLng);
                        }
                    }
                });
                // Caps typing at Constant.FENCE_NAME_MAX characters, the same limit save checks.
                fenceNameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Constant.FENCE_NAME_MAX)});
                fenceNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Acts on the Done action or the Enter key. When a key event is present,
                        // only its down action hides the keyboard, so one press does not act
                        // twice, but both events are consumed.
                        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                                InputMethodUtil.hideInputMethod(activity);
                                fenceNameEditText.clearFocus();
                            }
                            return true;
                        }
                        return false;
                    }
                });

                // Hiding the bar on click and on focus covers the case where the keyboard monitor
                // has not yet reported the keyboard.
                fenceNameEditText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        visibilityButtomBar(View.GONE);
                    }
                });
                fenceNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus) {
                            visibilityButtomBar(View.GONE);
                        }
                    }
                });
            }
        });

        // Keeps the bottom bar hidden exactly while the soft keyboard is shown.
        fkmView = new FloatKeyboardMonitor(this,new FloatKeyboardMonitor.MyInputMethodListener(){
            @Override
            public void inputMethodShow(int height) {
                visibilityButtomBar(View.GONE);
            }

            @Override
            public void inputMethodHide(int height) {
                visibilityButtomBar(View.VISIBLE);
            }
        });
    }


    /**
     * Toggles the warning checkboxes, address label, save and schedule buttons together so they
     * never get out of step.
     */
    private void visibilityButtomBar(int visibility) {
        lineoutWarn.setVisibility(visibility);
        addressTextView.setVisibility(visibility);
        saveFenceBtn.setVisibility(visibility);
        scheduleBtn.setVisibility(visibility);
    }

    @Event(value = R.id.btn_search, type = View.OnClickListener.class)
    private void SearchOnClick(View v) {
        findPlace(v);
    }

    /**
     * Opens the autocomplete overlay with request 126, whose answer arrives in onActivityResult.
     * Play services errors are only logged, so the search silently does nothing.
     */
    public void findPlace(View view) {
        try {
            startActivityForResult(new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).build(this), 126);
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

    @Event(R.id.btn_back)
    private void tvbackOnClick(View v) {
        finish();
    }

    /**
     * Checks run in order: map ready, fence count (create only), name empty or too long, duplicate
     * name, chosen point, valid schedule. The first failure shows a tip and stops before any list
     * is changed.
     */
    @Event(R.id.btn_save)
    private void saveFenceOnClick(View v) {

        // The fence is made once the map is ready; until then there is no location to save.
        if (mFenceModel == null) {
            TaskDialog.getInstance(activity).startGapTips(R.string.pleaseChoseLocation);
            return;
        }
        // The limit applies only to new fences; an edit replaces an entry, so the count does not
        // grow.
        if (mode == 1 &&
                ModelUtil.isFenceCountMax(areaModels, lineModels)) {
            MyToast.showLongToast(activity, R.string.fence_count_max, null);
            return;
        }

        // The trimmed name is stored before validation, so the model keeps the typed name even
        // when a later check fails.
        mFenceModel.setFenceName(fenceNameEditText.getText().toString()
                .trim());

        if (StringUtil.isEmpty(mFenceModel.getFenceName())) {
            TaskDialog.getInstance(activity).startGapTips(String.format(getString(R.string.pleaseEnterFenceName)), new TaskDialog.TaskDialogCallback() {
                @Override
                public void dismiss() {
                    setFocus(fenceNameEditText);
                }
            });
            return;
        } else if (mFenceModel.getFenceName().length() > Constant.FENCE_NAME_MAX) {
            TaskDialog.getInstance(activity).startGapTips(String.format(getString(R.string.nameTooLong), Constant.FENCE_NAME_MAX), new TaskDialog.TaskDialogCallback() {
                @Override
                public void dismiss() {
                    setFocus(fenceNameEditText);
                }
            });
            return;
        }
        // The edited fence's own index is skipped, so keeping the same name while editing is not
        // reported as a duplicate.
        if (checkDuplicate(mFenceModel, itemCount, areaModels)) {
            TaskDialog.getInstance(activity).startGapTips(R.string.areafencealreadyexists);
            return;
        }

        if (mFenceModel.getPoints() == null) {
            TaskDialog.getInstance(activity).startGapTips(R.string.pleaseChoseLocation);
            return;
        }

        // A missing schedule fails the same way as an invalid one.
        if(scheduleModel != null && scheduleModel.isCorrect() == FenceScheduleModel.STATUS.OK) {
            //GEO OK
        } else {
            TaskDialog.getInstance(activity).startGapTips(R.string.scheduleNotCorrect);
            return;
        }

        // Radius is rebuilt from the step count, e.g. progress 17 gives 340 meters.
        mFenceModel.setRadius(fenceRadiuSeekBar.getProgress()*20);
        mFenceModel.setInWarn(inWarnCBox.isChecked());
        mFenceModel.setOutWarn(outWarnCBox.isChecked());
        // Giving the schedule the fence's name is what lets edit mode find this pair again next
        // time.
        scheduleModel.setName(mFenceModel.getFenceName());

        // The lists are changed before the push so the JSON sent below already reflects the new
        // state; the callbacks undo or keep that change.
        if (mode == 1) {
            TaskDialog.getInstance(activity).startProgress(R.string.create_areafence_wait);
            scheduleModels.add(scheduleModel);
            areaModels.add(mFenceModel);
        } else {
            TaskDialog.getInstance(activity).startProgress(R.string.modify_areafence_wait);
            // The old entries are swapped out at the same indices and kept in oldFenceModel and
            // oldScheduleModel for rollback.
            oldFenceModel = areaModels.remove(itemCount);
            oldScheduleModel = scheduleModels.remove(itemScheduleCount);
            areaModels.add(itemCount, mFenceModel);
            scheduleModels.add(itemScheduleCount, scheduleModel);
        }
        // The area and line fences are sent together as one array, and every schedule as a second
        // array.
        final JSONArray json1 = ModelUtil.fenceToJsonArray(areaModels, lineModels);
        final JSONArray json2 = ModelUtil.fenceScheduleToJsonArray(scheduleModels);

            PushApi.setDeviceFenceSchedule(pushService.getPushManager(), mDeviceModel.deviceId,
                    json1, json2, new PushInterface() {
                        @Override
                        public void pushFail(String sn, String cmd, int code, String message) {
                            // On failure the in-memory change is undone, so the lists again hold
                            // what they held before the push; the server's message is shown.
                            if (mode == 1) {
                                TaskDialog.getInstance(activity).successGapTips(message);
                                areaModels.remove(mFenceModel);
                                scheduleModels.remove(scheduleModel);

                            } else {
                                TaskDialog.getInstance(activity).successGapTips(message);
                                // Removes the new entries by index and reinserts the saved
                                // originals at the same positions.
                                areaModels.remove(itemCount);
                                scheduleModels.remove(itemScheduleCount);
                                areaModels.add(itemCount, oldFenceModel);
                                scheduleModels.add(itemScheduleCount, oldScheduleModel);
                            }
                        }

                        @Override
                        public void pushSuc(String sn, String cmd, int code, String message, String data) {

                            // On success the exact JSON strings that were sent are cached on the
                            // app's device model and persisted under "fence" and "fenceSchedule".
                            String arrayFenceString = json1.toString();
                           String arrayString = json2.toString();

                            app.getDeviceModel().fence = arrayFenceString;
                            app.getDeviceModel().fenceSchedule = arrayString;

                            pushService.saveDevInfo(mDeviceModel.deviceId, "fence", arrayFenceString);
                            pushService.saveDevInfo(mDeviceModel.deviceId, "fenceSchedule", arrayString);


                            String msg = getString(R.string.create_areafence_suc);
                            if(mode == 2) {
                                msg = getString(R.string.modify_areafence_suc);
                            }
                            TaskDialog.getInstance(activity).successGapTips(msg,
                                    new TaskDialog.TaskDialogCallback() {

                                        @Override
                                        public void dismiss() {
                                            // After the tip closes, the updated lists go back with
                                            // result code equal to mode (1 or 2), so the caller
                                            // can tell a create from an edit.
                                            Intent intent = new Intent();
                                            intent.putExtra("list", (Serializable) areaModels);
                                            intent.putExtra("list1", (Serializable) lineModels);
                                            intent.putExtra("fenceScheduleList", (Serializable) scheduleModels);
                                            setResult(mode, intent);
                                            finish();
                                        }

                                    });
                        }
                    });
    }


    private void disableLocation() {
    }


    /**
     * Zooms out (level 3) to a fixed coordinate over one second without placing a marker or
     * setting points, so save still asks for a location.
     */
    private void showDefaultLoc() {
        LatLng paris = new LatLng(48.8584, 2.2945);
        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(paris, 3, 0, 0)), 1000, null);
    }


    /**
     * Moves focus back to the name field and opens the keyboard after a name-validation tip is
     * dismissed.
     */
    private void setFocus(EditText et) {
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * The one place a center is applied. It needs gMap and mFenceModel to exist, and it marks the
     * point as chosen so location updates stop moving it.
     */
    private void setPointToMap(LatLng latLng) {
        Log.i(TAG, "------------lat = " + latLng.latitude + "----lng = " + latLng.longitude);
        isClickMap = true;
        // On the first call the marker and a 100-meter circle (the seek bar minimum) are created;
        // later calls just move them.
        if (mMarkerA == null || mCircleA == null) {
            MarkerOptions mo = new MarkerOptions().position(latLng);
            mMarkerA = gMap.addMarker(mo);
            mMarkerA.hideInfoWindow();

            mCircleA = gMap
                    .addCircle(new CircleOptions().center(latLng)
                            .radius(100.0)
                            .strokeColor(0xAA00FF50).fillColor(0x21C0FC80)
                            .strokeWidth(1));

        } else {
            mMarkerA.setPosition(latLng);
            mCircleA.setCenter(latLng);
        }
        // Zooms in to street level (16) on the new center over one second.
        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, 16, 0, 0)), 1000, null);
        // The point is stored in the fence here, which is what makes the save check for points
        // pass. Note that getAddress takes longitude first.
        mFenceModel.setPoints(StringUtil.pointToJson(latLng));
        getAddress(latLng.longitude, latLng.latitude);
    }

    /**
     * Releases the map view and the keyboard monitor so neither outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (avatarBitmapDescriptor != null) {
            avatarBitmapDescriptor = null;
        }
        disableLocation();
        mMapView.onDestroy();
        if (fkmView != null) {
            fkmView.removeFkm();;
            fkmView = null;
        }
    }

    /**
     * Opens the schedule screen with the current schedule, or a blank one if none exists; the
     * edited schedule comes back through result code 131.
     */
    @Event(R.id.btn_schedule)
    private void scheduleOnClick(View v) {
        Intent intent = new Intent(activity, FenceScheduleActivity.class);
        intent.putExtra("geo_sche", scheduleModel == null ? new FenceScheduleModel() : scheduleModel);
        startActivityForResult(intent,  131);
    }

    /**
     * 根据 经纬 反地址
     *
     * @param longitude
     * @param latitude
     */
    private void getAddress(final double longitude, final double latitude) {
        // The geocoder may ask the network, so it runs off the UI thread; one lookup at a time, so
        // the address of the last point chosen is the one left on screen.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            // Builds the address string on the serial background thread; the label is only set
            // back on the UI thread.
            @Override
            public void run() {
                Geocoder geocoder;
                List<Address> addresses;

                geocoder = new Geocoder(activity, Locale.getDefault());
                String addrss;

                try {
                    // Asks for at most one result. An empty list makes get(0) throw, and like any
                    // geocoder error this ends in the catch, which clears the label.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    String address = addresses.get(0).getAddressLine(0);
                    String city = addresses.get(0).getLocality();
                    String state = addresses.get(0).getAdminArea();
                    String country = addresses.get(0).getCountryName();
                    String postalCode = addresses.get(0).getPostalCode();
                    String knownName = addresses.get(0).getFeatureName();

                    // Only the address line, postal code, city and country go into the label.
                    addrss = (address + " , " + postalCode + " , " + city + " , " + country);

                } catch (Exception e) {
                    addrss = "";
                    Log.i(TAG, "Error while getting the address for lat: " + latitude + " - long: " + longitude);
                    Log.i(TAG, e.getMessage());
                }
                final String text = addrss;
                // Views may only be touched on the UI thread, so the text is posted back there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addressTextView.setText(text);
                    }
                });
            }
        });
    }

    /**
     * Returns true if another fence has exactly the same name (case-sensitive). For example, with
     * names [A, B] and itemCount 1, renaming to A matches index 0, which differs from 1, so it is
     * a duplicate; keeping B matches only index 1 and is allowed.
     */
    private boolean checkDuplicate(FenceModel mItem, int itemCount, List<FenceModel> areaModels) {
        boolean flag = false;
        String fenceName = mItem.getFenceName();

        FenceModel model;
        for (int i = 0; i < areaModels.size(); i++) {
            model = areaModels.get(i);
            if (fenceName.equals(model.getFenceName())) {
                if (i != itemCount) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }


    /**
     * Only in create mode and before any point is chosen does a fix become the center; a zero
     * coordinate falls back to the default view.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(location != null && mode == 1) {//自动定位
            if(!isClickMap)  {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                Log.i(TAG,"---------errorCode = 0----lat = " + lat + "---lng = " + lng);
                if(lat != 0 && lng != 0) {
                    LatLng latLng = new LatLng(lat, lng);
                    setPointToMap(latLng);
                } else {
                    showDefaultLoc();
                }
            }
        }
        disableLocation();
    }

    /**
     * Every exit, including the early closes in onMapReady, leaves with the push-right slide
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

}
