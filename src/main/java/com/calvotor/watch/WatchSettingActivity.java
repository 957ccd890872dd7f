/*
 * Builds the settings screen for the currently selected watch, taken from app.getDeviceModel(). It
 * offers switches for saving mode, forbid shutdown and bluetooth walk, rows for firmware version,
 * reboot and factory reset, and a Wi-Fi form shown only when the device's siri value is nonzero.
 * Each action sends a command through PushApi using pushService's push manager. The reply comes
 * back through a PushInterface callback, which ends the TaskDialog progress and, on failure, turns
 * the switch back. onCreate must inject views and read the device model before setupView runs. It
 * then starts two asynchronous queries, getWorkMode and checkBtWalk, whose replies can overwrite
 * the switch states set up from cached values.
 */
package com.calvotor.watch;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotor.adapter.WifiAdapter;
import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.ContactsModel;
import com.calvotor.model.DeviceModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.model.WifiModel;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.MyReboundScrollView;
import com.calvotor.widget.ShSwitchView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 功能描述：手表设置
 */
public class WatchSettingActivity extends SwipeBackAppCompatActivity implements AdapterView.OnItemClickListener {
    static final String TAG = WatchSettingActivity.class.getSimpleName();
    @ViewInject(R.id.title_text)
    private TextView titleView;
    @ViewInject(R.id.listview_wifi)
    private ListView wifiListView;
    private WifiAdapter wifiAdapter;
    @ViewInject(R.id.scrollView)
    private MyReboundScrollView scrollView;
    @ViewInject(R.id.layout_saving_mode)
    private View modeLayout;
    @ViewInject(R.id.layout_firmware_version)
    private View firmwareLayout;
    @ViewInject(R.id.layout_factory_reset)
    private View factoryLayout;
    @ViewInject(R.id.layout_reboot)
    private View rebootLayout;
    @ViewInject(R.id.layout_bluetooth_walk)
    private View btWalkLayout;
    @ViewInject(R.id.layout_forbid_shutdown)
    private View forbidLayout;
    @ViewInject(R.id.tv_btwalk_tips)
    private TextView btwalkTipsView;
    @ViewInject(R.id.ll_wifi_setting)
    private View wifiSettingLayout;
    @ViewInject(R.id.iv_delete_ssid)
    private ImageView deleteSsid;
    @ViewInject(R.id.et_ssid)
    private EditText ssidEt;
    @ViewInject(R.id.iv_delete_password)
    private ImageView deletePassword;
    @ViewInject(R.id.et_password)
    private EditText passwordEt;
    @ViewInject(R.id.btn_confirm)
    private Button confirmBtn;
    /**
     * These three switches are not injected; setupView looks each one up inside its own row
     * layout, because every row reuses the same child id switchview.
     */
    private ShSwitchView modeSwitchView;
    private ShSwitchView forbidSwitchView;
    private ShSwitchView btSwitchView;
    /**
     * The default adapter is fetched once when the activity is constructed; operateBtWalk uses it
     * for the local address and the enabled check.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Holds the local bluetooth address; it is filled only when opening bluetooth walk and is sent
     * as the btopen parameter.
     */
    private String mac = "";
    /**
     * Overwritten by each call to operateBtWalk and read later by its reply callbacks to pick the
     * open or close branch.
     */
    private boolean openBtWalk = false;
    /**
     * ssid and password mirror the two edit fields through their text watchers, and stay null
     * until a field is first edited; judgeConfirmAble and confirmOnClick read them.
     */
    private String ssid;
    private String password;
    /**
     * The forbid-shutdown value being requested, 1 for on and 0 for off; on success it is written
     * to the device model and saved device info, and on failure it is reset to the opposite value.
     */
    private int mForbidShutdown;
    private String deviceId;
    private int workMode = 0;      //0-省电模式；1-通用模式
    /**
     * At most one confirmation dialog is kept; reboot and factory reset both dismiss and drop the
     * previous one before building a new one.
     */
    private TwoBtnDialog mTwoBtnDialog;
    /**
     * Backing list handed to WifiAdapter; scanOnClick clears and refills this same list in place,
     * so the adapter sees new entries once notifyDataSetChanged is called.
     */
    private ArrayList<WifiModel> wifiModels = new ArrayList<WifiModel>();
    /**
     * Set in onCreate to the object returned by app.getDeviceModel(); setupView and the
     * forbid-shutdown, reboot and factory-reset handlers read the device id and forbidShutdown
     * from it.
     */
    DeviceModel mDeviceModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are injected first, then deviceId, workMode and mDeviceModel are
        // read because setupView uses them, and only then are the remote queries started, since
        // their callbacks touch the switches.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_setting);
        // Fills every @ViewInject field and binds the @Event click methods; any use of those
        // fields before this line would find them null.
        x.view().inject(this);
        ImageView ivGapView = (ImageView) findViewById(R.id.iv_gap);
        scrollView.setTopView(ivGapView);
        deviceId = app.getDeviceModel().deviceId;
        workMode = app.getDeviceModel().workMode;
        mDeviceModel = app.getDeviceModel();
        Log.i(TAG, "-----------------workMode = " + workMode);
        setupView();
        getWorkMode();
        checkBtWalk();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * The settings rows are included layouts that share child ids (textview, switchview,
     * item_name, content, arrow). Each row's children are therefore looked up through that row's
     * root view, and each row gets its label and visibility here.
     */
    private void setupView() {
        titleView.setText(R.string.watch_setting);
        TextView textview = (TextView) modeLayout.findViewById(R.id.textview);
        textview.setText(R.string.savingmode_switch);
        modeSwitchView = (ShSwitchView) modeLayout.findViewById(R.id.switchview);
        // Only the row container is disabled; the switch inside it still gets the state-change
        // listener set next.
        modeLayout.setEnabled(false);
        modeSwitchView.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean on) {
                operateSavingMode(on);
            }
        });

        // A cached workMode of -1 is treated like 0, so the switch starts on for both. Any other
        // value leaves the switch in its default state until getWorkMode's reply arrives.
        if (workMode == 0 || workMode == -1) {
            modeSwitchView.setOn(true, false, false);
        }


        TextView textview2 = (TextView) forbidLayout.findViewById(R.id.textview);
        textview2.setText(R.string.forbid_shutdown);
        forbidSwitchView = (ShSwitchView) forbidLayout.findViewById(R.id.switchview);
        forbidSwitchView.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean on) {
                operateForbidMode(on);
            }
        });
        // Only a cached forbidShutdown of exactly 1 shows the switch on; 0 or any other value
        // shows it off.
        if (mDeviceModel.forbidShutdown == 1) {
            forbidSwitchView.setOn(true, false, false);
        } else {
            forbidSwitchView.setOn(false, false, false);
        }


        // The firmware row keeps its arrow because it opens another screen; the factory-reset and
        // reboot rows below hide theirs, since they open confirmation dialogs instead.
        TextView itemName = (TextView) firmwareLayout.findViewById(R.id.item_name);
        itemName.setText(R.string.firmwareVersion);
        View contentView = firmwareLayout.findViewById(R.id.content);
        contentView.setVisibility(View.GONE);

        TextView factoryName = (TextView) factoryLayout.findViewById(R.id.item_name);
        factoryName.setText(R.string.factoryReset);
        View factoryContentView = factoryLayout.findViewById(R.id.content);
        factoryContentView.setVisibility(View.GONE);
        factoryLayout.findViewById(R.id.arrow).setVisibility(View.GONE);

        TextView rebootName = (TextView) rebootLayout.findViewById(R.id.item_name);
        rebootName.setText(R.string.reboot);
        View rebootContentView = rebootLayout.findViewById(R.id.content);
        rebootContentView.setVisibility(View.GONE);
        rebootLayout.findViewById(R.id.arrow).setVisibility(View.GONE);

        TextView btwalkText = (TextView) btWalkLayout.findViewById(R.id.textview);
        btwalkText.setText(R.string.bluetooth_switch);
        btSwitchView = (ShSwitchView) btWalkLayout.findViewById(R.id.switchview);
        // Like the saving-mode row, only the container is disabled, and the switch forwards each
        // change to operateBtWalk.
        btWalkLayout.setEnabled(false);
        btSwitchView.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
            @Override
            public void onSwitchStateChange(boolean on) {
                operateBtWalk(on);
            }
        });

        Log.i(TAG, "--------------siri = " + app.getDeviceModel().siri);
        //siri为0时隐藏wifi设置
        if (app.getDeviceModel().siri == 0) {
            wifiSettingLayout.setVisibility(View.GONE);
        } else {
            // The confirm button starts disabled, and judgeConfirmAble enables it only once both
            // fields hold text. The watchers, the keyboard listener and wifiAdapter are set up
            // only in this branch, so with siri 0 wifiAdapter stays null.
            confirmBtn.setEnabled(false);
            ssidEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This watcher also runs on programmatic setText calls from onItemClick and
                    // deleteSsidOnClick. Those paths therefore update ssid, the clear icon and the
                    // confirm button the same way typing does.
                    ssid = s.toString();
                    if (ssid.isEmpty()) {
                        // INVISIBLE rather than GONE keeps the clear icon's space, so the field
                        // does not shift when text appears or is cleared.
                        deleteSsid.setVisibility(View.INVISIBLE);
                    } else {
                        deleteSsid.setVisibility(View.VISIBLE);
                    }

                    judgeConfirmAble();
                }
            });
            passwordEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Same pattern as the ssid watcher: password follows the field, the clear icon
                    // shows only when there is text, and the confirm button state is rechecked.
                    password = s.toString();
                    if (password.isEmpty()) {
                        deletePassword.setVisibility(View.INVISIBLE);
                    } else {
                        deletePassword.setVisibility(View.VISIBLE);
                    }

                    judgeConfirmAble();
                }
            });

            passwordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returns true for Go or Enter even when nothing is sent, so the keyboard does
                    // not handle the key further. With a hardware key event only ACTION_DOWN
                    // sends, so the matching ACTION_UP does not send the Wi-Fi command a second
                    // time.
                    if (actionId == EditorInfo.IME_ACTION_GO
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        // The keyboard Go or Enter sends with a null view only while the confirm
                        // button is enabled, so ssid and password are both non-empty here.
                        if (confirmBtn.isEnabled() && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                            confirmOnClick(null);
                        }
                        return true;
                    }
                    return false;
                }
            });

            // The adapter receives app.isManager along with the list; clicks on its rows go to
            // this activity's onItemClick.
            wifiAdapter = new WifiAdapter(activity, wifiModels, app.isManager);
            wifiListView.setAdapter(wifiAdapter);
            wifiListView.setOnItemClickListener(this);
        }
    }

    /**
     * Called after every edit of either field. Example: ssid "home" with an empty password keeps
     * the button disabled; typing one password character enables it.
     */
    private void judgeConfirmAble() {
        if (StringUtil.isEmpty(ssid) || StringUtil.isEmpty(password)) {
            confirmBtn.setEnabled(false);
        } else {
            confirmBtn.setEnabled(true);
        }
    }

    /**
     * 工作模式：0-省电模式；1-通用模式
     */
    private void getWorkMode() {
        // Asks the device for its "mode" value; param is a JSON object whose "mode" field holds 0
        // or 1. A parse error is swallowed and pushFail does nothing, so in both cases the switch
        // keeps the state setupView gave it.
        PushApi.getDeviceInfoWithKey(pushService.getPushManager(), deviceId, "mode", new PushInterface() {
            @Override
            public void pushSuc(String cmd, String devId, int n, String param, String result) {
                Log.i(TAG, "----------result = " + result);
                try {
                    JSONObject jsonObject = new JSONObject(param);
                    // optInt returns 0 when the key is missing or not a number, so only an
                    // explicit 1 counts as general mode. Anything else is treated as saving mode
                    // and saved as workMode 0.
                    int mode = jsonObject.optInt("mode");
                    if (mode == 1) {
                        saveWorkMode(false);
                        modeSwitchView.setOn(false, false, false);
                    } else {
                        saveWorkMode(true);
                        modeSwitchView.setOn(true, false, false);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void pushFail(String cmd, String devId, int n, String error) {

            }
        });
    }

    /**
     * 保存工作模式：省电模式为0，否则为1
     */
    private void saveWorkMode(boolean saving) {
        // Maps the flag to a mode and writes it both to the in-memory device model and to
        // pushService's saved device info. Example: saving=false leaves workMode at 1, and
        // saving=true replaces it with 0.
        workMode = 1;
        if (saving) {
            workMode = 0;
        }
        app.getDeviceModel().workMode = workMode;
        pushService.saveDevInfo(deviceId, "workMode", workMode);
    }

    /**
     * 省电模式开关
     */
    private void operateSavingMode(final boolean open) {
        // The switch state is inverted into the device code: on sends mode 0 (saving) and off
        // sends mode 1. The initial 1 is overwritten in both branches.
        int mode = 1;
        if (open) {
            mode = 0;
            TaskDialog.getInstance(activity).startProgress(R.string.start_savingmode_ing);
        } else {
            mode = 1;
            TaskDialog.getInstance(activity).startProgress(R.string.close_savingmode_ing);
        }
        PushApi.sendCmdToDev(pushService.getPushManager(), deviceId, "mode", mode, new PushInterface() {
            @Override
            public void pushSuc(String cmd, String devId, int n, String param, String result) {
                if (open) {
                    TaskDialog.getInstance(activity).successGapTips(R.string.start_savingmode_suc);
                } else {
                    TaskDialog.getInstance(activity).successGapTips(R.string.close_savingmode_suc);
                }
                // Only after the device confirms is the new mode stored locally, so the cached
                // workMode follows the device.
                saveWorkMode(open);
            }

            @Override
            public void pushFail(String cmd, String devId, int n, String error) {
                // On failure the switch is put back to its previous position, and
                // saveWorkMode(!open) stores that previous mode. Example: a failed attempt to turn
                // saving on stores workMode 1.
                if (open) {
                    TaskDialog.getInstance(activity).successGapTips(error);
                    modeSwitchView.setOn(false, true, false);
                } else {
                    TaskDialog.getInstance(activity).successGapTips(error);
                    modeSwitchView.setOn(true, true, false);
                }
                saveWorkMode(!open);
            }
        });
    }

    /**
     * 操作禁止关机模式
     */
    private void operateForbidMode(final boolean open) {
        // The requested value is kept in the mForbidShutdown field because the reply callback
        // reads it to update the app device model and saved device info.
        if (open) {
            TaskDialog.getInstance(activity).startProgress(R.string.open_forbid_shutdown_wait);
            mForbidShutdown = 1;
        } else {
            TaskDialog.getInstance(activity).startProgress(R.string.close_forbid_shutdown_wait);
            mForbidShutdown = 0;
        }
        PushApi.setDeviceForbidShutdown(app.getPushService().getPushManager(), mDeviceModel.deviceId, mForbidShutdown, new PushInterface() {
            @Override
            public void pushSuc(String cmd, String devId, int n, String param, String result) {
                // Updates three places on success: the app's device model, pushService's saved
                // device info, and mDeviceModel in the branch below.
                app.getDeviceModel().forbidShutdown = mForbidShutdown;
                pushService.saveDevInfo(mDeviceModel.deviceId, "forbidShutdown", mForbidShutdown);
                if (open) {
                    TaskDialog.getInstance(activity).successGapTips(R.string.open_forbid_shutdown_suc);
                    mDeviceModel.forbidShutdown = 1;
                } else {
                    TaskDialog.getInstance(activity).successGapTips(R.string.close_forbid_shutdown_suc);
                    mDeviceModel.forbidShutdown = 0;
                }

            }

            @Override
            public void pushFail(String cmd, String devId, int n, String error) {
                Log.i("", "==============操作失败---errorMsg = " + error);
                // A failed request resets mForbidShutdown and the switch to the value before the
                // toggle. The device model and saved info are not touched, since they were never
                // changed.
                if (open) {
                    TaskDialog.getInstance(activity).successGapTips(error);
                    mForbidShutdown = 0;
                    forbidSwitchView.setOn(false, true, false);
                } else {
                    TaskDialog.getInstance(activity).successGapTips(error);
                    mForbidShutdown = 1;
                    forbidSwitchView.setOn(true, true, false);
                }
            }
        });
    }

    //检查是否正在使用蓝牙步行
    private void checkBtWalk() {
        // Sends btcheck with no parameter. The reply's "n" tells whether bluetooth walk is in use
        // (greater than 0), and "uuid" tells which user is using it.
        PushApi.sendCmdToDev(pushService.getPushManager(), app.getDeviceModel().deviceId, "btcheck", null, new PushInterface() {
            @Override
            public void pushSuc(String cmd, String devId, int n, String param, String result) {
                // Skips the reply if the screen is already closing, so views of a finishing
                // activity are not updated.
                if (activity.isFinishing()) return;
                Log.i(TAG, "------KEY_BT_CHECK-result = " + result);
                try {
                    JSONObject jsonObject = new JSONObject(param);
                    int status = jsonObject.optInt("n");
                    if (status > 0) {
                        String uuid = jsonObject.optString("uuid");
                        // A uuid equal to the current user shows the "you" wording. Otherwise the
                        // contact's remark name is shown if one is found. If no contact or name is
                        // found, the tip text is left unchanged, but the switch is still turned
                        // on.
                        if (app.getUserModel().userId.equals(uuid)) {
                            String tips = String.format(getString(R.string.isUsingbluetoothWalk), getString(R.string.you));
                            btwalkTipsView.setText(tips);
                        } else {
                            ContactsModel contactsModel = ModelUtil.getContactsModelWithId(app.getContactsList(), uuid);
                            if (contactsModel != null && !StringUtil.isEmpty(contactsModel.gettRemarkName())) {
                                String name = contactsModel.gettRemarkName();
                                String tips = String.format(getString(R.string.isUsingbluetoothWalk), name);
                                btwalkTipsView.setText(tips);
                            }
                        }
                        btSwitchView.setOn(true, false, false);
                    } else {
                        // An "n" of 0, a negative value or a missing "n" turns the switch off; a
                        // failed request only logs the error and leaves the switch as it was.
                        btSwitchView.setOn(false, false, false);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void pushFail(String cmd, String devId, int n, String error) {
                Log.i(TAG, "------KEY_BT_CHECK-errorMsg = " + error);
            }
        });
    }

    /**
     * 操作蓝牙记步
     */
    private void operateBtWalk(boolean open) {
        // Runs on every switch change and records the requested direction for the reply callback.
        // A close request sends btclose with a null parameter, and an open request sends btopen
        // with the local adapter's address.
        openBtWalk = open;
        String newCmd = null;
        if (open) {
            newCmd = "btopen";
            mac = bluetoothAdapter.getAddress();
            // When bluetooth is off, the system is asked to enable it, and the switch goes back
            // off with no command sent, so the user must toggle again afterwards. A negative
            // request code means no onActivityResult call is made for this request.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, -1);
                btSwitchView.setOn(false, true, false);
                return;
            }
            TaskDialog.getInstance(activity).startProgress(R.string.start_bluetoothwalk_ing);
        } else {
            newCmd = "btclose";
            TaskDialog.getInstance(activity).startProgress(R.string.close_bluetoothwalk_ing);
        }
        //关闭时不发送mac
        PushApi.sendCmdToDev(pushService.getPushManager(), app.getDeviceModel().deviceId, newCmd, open ? mac : null, new PushInterface() {
            @Override
            public void pushSuc(String cmd, String devId, int n, String param, String result) {
                Log.i(TAG, "-------------cmd = " + cmd + "--result = " + result);
                try {
                    // The tip is cleared before parsing, so each branch below starts from empty
                    // text, and a parse failure leaves it empty.
                    btwalkTipsView.setText("");
                    JSONObject jsonObject = new JSONObject(param);
                    int status = jsonObject.optInt("n");
                    if (openBtWalk) {
                        // For an open request, status 0 means walking started for this user.
                        // Status -2 means someone already uses it: if that is this user it is
                        // shown as success, otherwise the contact's name or a generic message is
                        // shown and the switch stays on. Any other status turns the switch back
                        // off with a failure tip.
                        if (status == 0) {
                            TaskDialog.getInstance(activity).successGapTips(R.string.start_bluetoothwalk_suc);
                            String tips = String.format(getString(R.string.isUsingbluetoothWalk), getString(R.string.you));
                            btwalkTipsView.setText(tips);
                        } else if (status == -2) {
                            String uuid = jsonObject.optString("uuid");
                            if (app.getUserModel().userId.equals(uuid)) {
                                String tips = String.format(getString(R.string.isUsingbluetoothWalk), getString(R.string.you));
                                btwalkTipsView.setText(tips);
                                TaskDialog.getInstance(activity).successGapTips(R.string.start_bluetoothwalk_suc);
                            } else {
                                ContactsModel contactsModel = ModelUtil.getContactsModelWithId(app.getContactsList(), uuid);
                                if (contactsModel != null && !StringUtil.isEmpty(contactsModel.gettRemarkName())) {
                                    String name = contactsModel.gettRemarkName();
                                    String tips = String.format(getString(R.string.isUsingbluetoothWalk), name);
                                    btwalkTipsView.setText(tips);
                                    TaskDialog.getInstance(activity).successGapTips(tips);
                                } else {
                                    String tips = getString(R.string.somebodyIsUsingbluetoothWalk);
                                    btwalkTipsView.setText(tips);
                                    TaskDialog.getInstance(activity).successGapTips(tips);
                                }
                            }
                        } else {
                            btSwitchView.setOn(false, true, false);
                            String tips = getString(R.string.start_bluetoothwalk_fail);
                            btwalkTipsView.setText(tips);
                            TaskDialog.getInstance(activity).successGapTips(tips);
                        }
                    } else {
                        // For a close request, only status 0 succeeds. Any other status turns the
                        // switch back on, and -1 gets its own no-permission text while other codes
                        // get the generic failure text.
                        if (status == 0) {
                            TaskDialog.getInstance(activity).successGapTips(R.string.close_bluetoothwalk_suc);
                            btwalkTipsView.setText(R.string.close_bluetoothwalk_suc);
                        } else {
                            TaskDialog.getInstance(activity).successGapTips(R.string.close_bluetoothwalk_fail);
                            btSwitchView.setOn(true, true, false);
                            if (status == -1) {
                                btwalkTipsView.setText(R.string.closeBtWalkFailNoPermission);
                            } else {
                                btwalkTipsView.setText(R.string.close_bluetoothwalk_fail);
                            }
                        }
                    }
                } catch (Exception e) {
                    // On a parse error the progress dialog is ended with no message, the tip stays
                    // cleared, and the switch keeps the position the user chose.
                    TaskDialog.getInstance(activity).success();
                }
            }

            @Override
            public void pushFail(String cmd, String devId, int n, String error) {
                Log.i(TAG, "-------------cmd = " + cmd + "--errorMsg = " + error);
                // A failed request shows the error both in the dialog and in the tip line, and
                // puts the switch back opposite to what was requested.
                if (openBtWalk) {
                    TaskDialog.getInstance(activity).successGapTips(error);
                    btSwitchView.setOn(false, true, false);
                    btwalkTipsView.setText(error);
                } else {
                    TaskDialog.getInstance(activity).successGapTips(error);
                    btSwitchView.setOn(true, true, false);
                    btwalkTipsView.setText(error);
                }
            }
        });
    }

    @Event(R.id.tv_back)
    private void tvbackOnClick(View v) {
        finish();
    }

    //显示设备版本
    @Event(R.id.layout_firmware_version)
    private void firmwareOnClick(View v) {
        // Opens the version screen; the row's arrow stays visible because of this.
        showWatchVersionScene();
    }

    @Event(R.id.layout_reboot)
    private void rebootOnClick(View view) {
        // Replaces any open confirmation dialog, so a second tap does not stack two dialogs.
        if (mTwoBtnDialog != null) {
            mTwoBtnDialog.dismiss();
            mTwoBtnDialog = null;
        }
        mTwoBtnDialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn_reverse, new MyDialogCallback() {
            @Override
            public void confirm() {
                TaskDialog.getInstance(activity).startProgress(R.string.reboot_wait);
                // The reboot command goes only after the user confirms; success and failure just
                // end the progress dialog with a message and leave local state untouched.
                PushApi.sendCmdToDev(pushService.getPushManager(), mDeviceModel.deviceId, "reboot", null, new PushInterface() {
                    @Override
                    public void pushFail(String cmd, String devId, int n, String error) {
                        Log.i(TAG, "--------------------KEY_FACTORY errorMsg = " + error);
                        TaskDialog.getInstance(activity).successGapTips(error);
                    }

                    @Override
                    public void pushSuc(String cmd, String devId, int n, String param, String result) {
                        Log.i(TAG, "--------------------KEY_FACTORY result = " + result);
                        TaskDialog.getInstance(activity).successGapTips(getString(R.string.reboot_suc));
                    }
                });
            }
        });
        mTwoBtnDialog.setContent(R.string.areYouSureToReboot);
        mTwoBtnDialog.setTitle(R.string.reboot);
        mTwoBtnDialog.show();
    }

    @Event(R.id.layout_factory_reset)
    private void factoryOnClick(View view) {
        if (mTwoBtnDialog != null) {
            mTwoBtnDialog.dismiss();
            mTwoBtnDialog = null;
        }
        // The device id is captured when the dialog is built, and the success path clears local
        // data for that id.
        final String deviceId = mDeviceModel.deviceId;
        mTwoBtnDialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn_reverse, new MyDialogCallback() {
            @Override
            public void confirm() {
                TaskDialog.getInstance(activity).startProgress(R.string.reset_dev_wait);
                PushApi.sendCmdToDev(pushService.getPushManager(), mDeviceModel.deviceId, "factory", null, new PushInterface() {
                    @Override
                    public void pushFail(String cmd, String devId, int n, String error) {
                        Log.i(TAG, "--------------------KEY_FACTORY errorMsg = " + error);
                        TaskDialog.getInstance(activity).successGapTips(error);
                    }

                    @Override
                    public void pushSuc(String cmd, String devId, int n, String param, String result) {
                        Log.i(TAG, "--------------------KEY_FACTORY result = " + result);
                        String userId = app.getUserModel().userId;
                        // Local data for this user and device is cleared as soon as the device
                        // confirms, before the tip is shown, so it is gone even if the screen is
                        // left another way.
                        app.clearDeviceAllData(userId, deviceId);
                        TaskDialog.getInstance(activity).successGapTips(R.string.reset_dev_suc, new TaskDialog.TaskDialogCallback() {
                            @Override
                            public void dismiss() {
                                // When the tip closes, the screen finishes unless
                                // app.isFroceTipsDialogShow() reports true.
                                if (!app.isFroceTipsDialogShow()) {
                                    finish();
                                }
                            }
                        });
                    }
                });
            }
        });
        mTwoBtnDialog.setContent(R.string.areYouSureToFactoryReset);
        mTwoBtnDialog.setTitle(R.string.factoryReset);
        mTwoBtnDialog.show();
    }

    //点击wifi列表，设置ssid
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Setting the ssid text fires the ssid watcher, which updates ssid and the confirm button.
        // The cursor moves to the end of the text. The password field is filled only when a
        // password was saved for that ssid, otherwise it keeps what the user typed. Any exception,
        // such as a null ssid on the model, is swallowed.
        try {
            WifiModel wifiModel = (WifiModel) parent.getAdapter().getItem(position);
            ssidEt.setText(wifiModel.ssid);
            ssidEt.setSelection(wifiModel.ssid.length());

            String psw = SPUtil.getPswWithSsid(activity, wifiModel.ssid);
            if (!StringUtil.isEmpty(psw)) {
                passwordEt.setText(psw);
                passwordEt.setSelection(psw.length());
            }
        } catch (Exception e) {

        }
    }

    @Event(R.id.btn_confirm)
    private void confirmOnClick(View v) {
        // Builds the payload {"ssid":…,"password":…} from the watcher-tracked fields. This method
        // is also called with a null view from the keyboard Go action.
        JSONObject setWifiJson = new JSONObject();
        try {
            setWifiJson.put("ssid", ssid);
            setWifiJson.put("password", password);
        } catch (Exception e) {

        }
        TaskDialog.getInstance(activity).startProgress(R.string.set_wifi_ing);
        PushApi.sendCmdToDev(pushService.getPushManager(), deviceId, "setwifi", setWifiJson, new PushInterface() {
            @Override
            public void pushFail(String cmd, String devId, int n, String error) {
                TaskDialog.getInstance(activity).successGapTips(error);
            }

            @Override
            public void pushSuc(String cmd, String devId, int n, String param, String result) {
                Log.i(TAG, "--------result = " + result);
                // The request can succeed but still report failure through n. Only n == 0 ends the
                // progress silently and saves the pair, which onItemClick later uses to prefill
                // the password.
                if (n == 0) {
                    TaskDialog.getInstance(activity).success();
                    SPUtil.saveSsidAndPsw(activity, ssid, password);
                } else {
                    TaskDialog.getInstance(activity).successGapTips(R.string.set_wifi_fail);
                }
            }
        });
    }

    @Event(R.id.iv_delete_ssid)
    private void deleteSsidOnClick(View v) {
        // Clearing the text fires the ssid watcher, which hides this icon and disables the confirm
        // button.
        ssidEt.setText("");
    }

    @Event(R.id.iv_delete_password)
    private void deletePasswordOnClick(View v) {
        // Same as the ssid clear: the password watcher hides the icon and rechecks the confirm
        // button.
        passwordEt.setText("");
    }

    /**
     * 扫描附近wifi
     */
    @Event(R.id.layout_scan_wifi)
    private void scanOnClick(View v) {
        TaskDialog.getInstance(activity).startProgress(R.string.scan_wifi_ing);
        // Sends scanwifi with no parameter. On n == 0 the param is read as a JSON array, and each
        // object in it becomes a WifiModel; a nonzero n only shows the scan failure tip and leaves
        // the list unchanged.
        PushApi.sendCmdToDev(pushService.getPushManager(), deviceId, "scanwifi", null, new PushInterface() {
            @Override
            public void pushFail(String cmd, String devId, int n, String error) {
                TaskDialog.getInstance(activity).successGapTips(error);
            }

            @Override
            public void pushSuc(String cmd, String devId, int n, String param, String result) {
                Log.i(TAG, "--------result = " + result);
                if (n == 0) {
                    try {
                        // The list is cleared before parsing. On an empty result the method
                        // notifies the adapter and returns. If parsing throws partway through,
                        // the entries parsed so far are kept and the scan is still reported as
                        // successful.
                        wifiModels.clear();
                        JSONArray resultArray = new JSONArray(param);
                        int size = resultArray.length();
                        if (size <= 0) {
                            wifiAdapter.notifyDataSetChanged();
                            TaskDialog.getInstance(activity).successGapTips(R.string.wifi_zero_network);
                            return;
                        }
                        for (int i = 0; i < size; i++) {
                            JSONObject jsonObject = resultArray.getJSONObject(i);
                            if (jsonObject == null) {
                                continue;
                            }
                            WifiModel wifiModel = new WifiModel(jsonObject);
                            wifiModels.add(wifiModel);
                        }
                    } catch (Exception e) {
                    }
                    // Reached after the loop or after a parse error, so the list always redraws
                    // and the progress ends as a success here.
                    wifiAdapter.notifyDataSetChanged();
                    TaskDialog.getInstance(activity).success();
                } else {
                    TaskDialog.getInstance(activity).successGapTips(R.string.scan_wifi_fail);
                }
            }
        });
    }

    private void showWatchVersionScene() {
        // Opens the version screen with request code 129 and a slide-left transition.
        Intent intent = new Intent(activity, WatchVersionActivity.class);
        startActivityForResult(intent, 129);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /*
    执行finish时附带退出动画
     */
    @Override
    public void finish() {
        // The exit animation has to be set after super.finish() to apply to this close. Because
        // finish is overridden, every exit uses it, including the back button and the
        // factory-reset dismiss callback.
        super.finish();
        overridePendingTransition(0, R.anim.push_right_out);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
