/*
 * Shows the bound devices in a pull-to-refresh list and starts adding a device from a camera scan
 * or a typed IMEI. onCreate builds the adapter from the application's cached bind list, then calls
 * onRefresh, which asks the push service to reload that list and swaps it into the adapter.
 * Tapping a row saves the new focus device and asks the push service for that device's info. On
 * success the adapter's focus moves and contacts reload; on failure the saved focus is put back. A
 * scan goes from scanBarcodes to handleScanResult to the static getDeviceInfo, which either opens
 * a bind screen or shows a web page in a dialog.
 */
package com.calvotor.watch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.calvotor.adapter.DeviceAdapter;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.BindDeviceModel;
import com.calvotor.pulltorefresh.SwpipeListViewOnScrollListener;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.task.TaskInterface;
import com.calvotor.util.MyToast;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the user's bound devices, lets the user switch the focused device by tapping a row, and
 * adds a device by scanning a QR code with the camera or by its typed IMEI.
 */
public class DeviceListActivity extends SwipeBackAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Static so that the static getDeviceInfo can log with it as well as the instance methods.
     */
    static String logTag = "DeviceListActivity";
    /**
     * Focus id read in onCreate and moved on each successful switch. A failed switch restores it.
     */
    private String oldFocusDeviceId;
    private DeviceAdapter mDeviceAdapter;
    private Context mContext;
    private ListView mListView;
    private TextView titleView;// title_text

    private SwipeRefreshLayout swipeLayout;

    private String userId;
    private Toolbar mToolbar;
    /**
     * Set while a bind-list request is in flight so that onRefresh drops overlapping pulls; both
     * callbacks clear it.
     */
    private boolean isRefresh = false;




    /**
     * Turns a scanned code into the next step. The part before the first "&" is taken as the IMEI,
     * so "123&x" gives "123", and a code without "&" is used whole. IMEIs with the fixed prefix
     * are checked with the server; any other code is shown as a web page in a dialog. The given
     * context starts the next activity and shows the toasts.
     */
    public static void getDeviceInfo(final Context context, final PushService pushService, String code){
        // Check for BindDevActivity
        if (code == null) {
            Toast.makeText(context, R.string.get_info_fail, Toast.LENGTH_LONG).show();
            return;
        }
        final String imei = code.split("&")[0];
        Log.d(logTag, "Imei: "+imei);
        if(imei.startsWith("35421508")) {
            // The bind-info request is asynchronous; these callbacks run later and only toast or
            // start an activity on the given context.
            PushApi.getDeviceBindInfo(pushService.getPushManager(), imei, new PushInterface() {
                @Override
                public void pushFail(String command, String sign, int status, final String errorMsg) {
                    Log.i(logTag, "------------------------getDeviceBindInfo pushFail--errorMsg = " + errorMsg);
                    Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                }


                @Override
                public void pushSuc(String command, String sign, int status, final String data, String response) {

                    Log.i(logTag, "------------------------getDeviceBindInfo pushSuc com = " + command + "---data = " + data);
                    JSONObject jsonObject;
                    try {
                        // The bind info is parsed from the data argument; response is not read.
                        jsonObject = new JSONObject(data);
                        // optBoolean returns false when the key is missing, so a reply without
                        // "bindable" takes the already-bound toast branch.
                        boolean bindable = jsonObject.optBoolean("bindable");
                        String adminPhone = jsonObject.optString("adminPhone");
                        String adminId = jsonObject.optString("adminId");
                        String type = jsonObject.optString("type");

                        if (bindable) {
                            Intent intent = new Intent();
                            // An empty adminId leads to the activation screen, otherwise to
                            // choosing a relation; both screens receive the same extras.
                            if(StringUtil.isEmpty(adminId)) {
                                intent.setClass(context, BindDevActivateActivity.class);
                            }else {
                                intent.setClass(context, ChoseRelationActivity.class);
                            }
                            intent.putExtra("sceneId", 112);
                            intent.putExtra("imei", imei);
                            intent.putExtra("adminPhone", adminPhone);
                            intent.putExtra("adminId", adminId);
                            intent.putExtra("type", type);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, R.string.youHasBindedThisDev, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Toast.makeText(context, R.string.get_info_fail, Toast.LENGTH_LONG).show();
                    }

                }
            });
        } else {
            Log.d(logTag, "Pas une KW3 => display view");
            final Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.webview_layout);
            WebView wv = (WebView)dialog.findViewById(R.id.webView);
            // JavaScript and wide-viewport settings are applied before the load so the first page
            // renders with them.
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setUseWideViewPort(true);
            String lang = context.getString(R.string.lang);
            try {
                // The whole scanned code, not just the IMEI, is URL-encoded into the query
                // together with the platform and the app's lang string.
                String url = "https://watch-redirect.example/kw3_redirect/index.php?platform=android&lang=" + lang + "&qr=" + URLEncoder.encode(code, "utf-8");
                wv.loadUrl(url);
                Log.d(logTag, url);
            } catch (Exception e) {
                // Reached if building or loading the URL throws; a fixed message is shown in place
                // of the page.
                wv.loadData(
        "An error occured, please check your Internet connection and try again",
                    "text/html", "UTF-8");
            }
            // Links the page follows come back here, and returning true keeps the WebView from
            // handling them itself. market: links open as a view intent, falling back to the store
            // web page when no activity handles them; other links reload in the same WebView.
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d(logTag, "override url"+url);
                    if (url.startsWith("market")) {
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException anfe) {
                            // if Google Play is not installed, open browser
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.calvotor.app")));
                        }
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }
            });
            // Back dismisses the dialog; returning false leaves the key event unconsumed so
            // default handling still runs.
            dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.d(logTag, "Back");
                    dialogInterface.dismiss();
                }
                return false;
            });
            dialog.show();
        }

    }

    /**
     * Maps a scan failure to a log text. Two fixed ML Kit error codes get fixed texts, other ML
     * Kit errors embed the exception, and any other exception gives its own message, which may be
     * null.
     */
    @SuppressLint("SwitchIntDef")
    private String getErrorMessage(Exception e) {
        if (e instanceof MlKitException) {
            switch (((MlKitException) e).getErrorCode()) {
                case 202:
                    return getString(R.string.open_camera_fail);
                case 203:
                    return "App name is not set.";
                default:
                    return String.format("Failed to scan code: %1$s", e);
            }
        } else {
            return e.getMessage();
        }
    }

    /**
     * Builds a Locale.US-formatted summary of the barcode that is only written to the log.
     */
    private String getSuccessfulMessage(Barcode barcode) {
        return String.format(
                Locale.US,
                "Display Value: %s\nRaw Value: %s\nFormat: %s\nValue Type: %s",
                barcode.getDisplayValue(),
                barcode.getRawValue(),
                barcode.getFormat(),
                barcode.getValueType());
    }

    /**
     * Opens the Play services code scanner with default options. The scan runs asynchronously:
     * success goes to handleScanResult, failure to showScanError, and a cancel is only logged.
     */
    private void scanBarcodes() {
        GmsBarcodeScanner gmsBarcodeScanner = GmsBarcodeScanning.getClient(this, new GmsBarcodeScannerOptions.Builder().build());
        gmsBarcodeScanner
                .startScan()
                .addOnSuccessListener(this::handleScanResult)
                .addOnFailureListener(this::showScanError)
                .addOnCanceledListener(() -> {
                    Log.d(logTag, "Code scanner is cancelled.");
                });
    }

    private void handleScanResult(Barcode barcode) {
        Log.d(logTag, "Result: "+barcode);
        Log.d(logTag, "Message: " + getSuccessfulMessage(barcode));
        // getRawValue can be null; getDeviceInfo answers null with a toast instead of failing.
        String code = barcode.getRawValue();
        getDeviceInfo(this, pushService, code);
    }

    private void showScanError(Exception e) {
        // The detailed error goes to the log only; the user sees the same toast for every failure.
        Log.d(logTag, getErrorMessage(e));
        MyToast.showLongToast(mContext, R.string.deal_ing, null);
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_btn:
                finish();
                break;
            case R.id.add: {
                // Request permission first
                if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // On API 23 and up, a tip dialog is shown first when the system reports that a
                    // rationale should be given.
                    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            && (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))) {
                        TaskDialog.getInstance(activity).startGapTips(R.string.pleaseEnterEdit);
                    }
                    // The tap only requests the permission with request code 0 and returns.
                    // scanBarcodes runs only when the permission was already granted at the moment
                    // of the tap.
                    ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.CAMERA}, 0);
                    return;
                }
                this.scanBarcodes();

                break;
            }
            case R.id.input_imei:
                // The slide-in animation here pairs with the slide-out applied in finish.
                startActivity(new Intent(this, BindDevHandInputActivity.class));
                overridePendingTransition(R.anim.push_left_in, 0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext is the activity itself; showScanError uses it for its toast.
        mContext = this;
        setContentView(R.layout.activity_devicelist);

        mToolbar = findViewById(R.id.titleLayout1);
        setSupportActionBar(mToolbar);

        // These lookups need setContentView above to have run first, or they return null.
        titleView = findViewById(R.id.title_text);// title_text

        mListView = findViewById(R.id.listView);
        swipeLayout = findViewById(R.id.swipe_container);

        findViewById(R.id.add).setOnClickListener(this);
        findViewById(R.id.input_imei).setOnClickListener(this);
        findViewById(R.id.title_left_btn).setOnClickListener(this);
        titleView.setText(R.string.change_account);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        // The user id keys the saved focus device. The adapter's first focus comes from the app's
        // current device model, not from the saved value.
        userId = app.getUserModel().userId;
        oldFocusDeviceId = SPUtil.getFocusDev(activity, userId);
        List<BindDeviceModel> bindDevModels = app.getBindDevModels();
        mDeviceAdapter = new DeviceAdapter(activity, bindDevModels, app.getDeviceModel().deviceId);
        mListView.setAdapter(mDeviceAdapter);
        mListView.setOnItemClickListener(this);

        SwpipeListViewOnScrollListener mListViewOnScrollListener = new SwpipeListViewOnScrollListener(swipeLayout);
        mListView.setOnScrollListener(mListViewOnScrollListener);
        // The cached list is shown at once; this call then reloads it when a push service is
        // available.
        onRefresh();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        // Tapping the row that already has focus does nothing, so no request is sent.
        if (mDeviceAdapter.getFocusPosition() == pos)
            return;
        TaskDialog.getInstance(activity).startProgress(R.string.change_dev);
        final BindDeviceModel model = (BindDeviceModel) arg0.getAdapter().getItem(pos);
        // Saved before the request so the new device is the stored focus while loading; taskFail
        // writes oldFocusDeviceId back.
        SPUtil.saveFocusDev(activity, userId, model.deviceId);

        pushService.getDeviceInfo(model.deviceId, true, new TaskInterface() {
            @Override
            public void taskSuc(String com, int sign, boolean notifyUi) {
                mDeviceAdapter.setFocusId(model.deviceId);
                mDeviceAdapter.notifyDataSetChanged();
                pushService.setFocusDev(model.deviceId);
                oldFocusDeviceId = model.deviceId;
                app.refreshContactsList();
                // Contacts for the new device are fetched after the switch. Their result is
                // ignored, and the progress dialog closes without waiting for them.
                pushService.getDeviceContacts(model.deviceId, true, new TaskInterface() {

                    @Override
                    public void taskSuc(String com, int sign, boolean notifyUi) {
                    }

                    @Override
                    public void taskFail(String com, int sign, String errorMsg) {
                    }
                });

                TaskDialog.getInstance(activity).success();
            }

            @Override
            public void taskFail(String com, int sign, String errorMsg) {
                SPUtil.saveFocusDev(activity, userId, oldFocusDeviceId);
                TaskDialog.getInstance(activity).successGapTips(R.string.change_dev_fail);

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // Drops a pull while another request is still running.
        if (isRefresh)
            return;
        if (pushService != null) {
            isRefresh = true;
            pushService.getBindDevice(userId, false, false, new TaskInterface() {

                @Override
                public void taskSuc(String com, int sign, boolean notifyUi) {
                    Log.i(logTag, "====================notifyUi = " + notifyUi);
                    // If the activity is finishing, the callback returns before touching any view.
                    if (activity.isFinishing())
                        return;
                    swipeLayout.setRefreshing(false);
                    // After the request the list is reread from the app and pushed into the
                    // adapter; the view then scrolls to the top over 500 ms.
                    mDeviceAdapter.setUpdateData(app.getBindDevModels());
                    mDeviceAdapter.notifyDataSetChanged();
                    mListView.smoothScrollToPositionFromTop(0, 0, 500);
                    isRefresh = false;
                }

                @Override
                public void taskFail(String com, int sign, String errorMsg) {
                    Log.i(logTag, "====================errorMsg = " + errorMsg);
                    if (activity.isFinishing())
                        return;
                    swipeLayout.setRefreshing(false);
                    mListView.smoothScrollToPositionFromTop(0, 0, 500);
                    isRefresh = false;
                }
            });
        } else {
            // With no push service the spinner is just stopped and nothing is loaded.
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
