/*
 * Lets the user pick or type a Wi-Fi SSID and password and send them to the current device over
 * the push channel. Tapping scan sends a scanwifi command and fills the list from the device's
 * JSON reply; tapping a row copies its SSID into the input and restores a password saved earlier
 * for that SSID. Text watchers keep the ssid and password fields in step with the inputs, and
 * confirm sends those fields in a setwifi command. On success the pair is saved locally, result
 * code 130 is set and the screen closes; the other outcomes set result 0.
 */
package com.calvotor.watch;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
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
import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.WifiModel;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.EmojiFilter;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.MyReboundScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 获取列表/手动输入 wifi的界面
 */
public class WifiFirmwareActivity extends SwipeBackAppCompatActivity implements AdapterView.OnItemClickListener {
	private static final String TAG = WifiFirmwareActivity.class.getSimpleName();
	@ViewInject(R.id.btn_confirm)
	private Button confirmBtn;// 确认按钮
	@ViewInject(R.id.et_password)
	private EditText passwordEt;
	@ViewInject(R.id.et_ssid)
	private EditText ssidEt;
	@ViewInject(R.id.listview_wifi)
	private ListView wifiListView;
	@ViewInject(R.id.iv_delete_ssid)
	private ImageView deleteSsid;
	@ViewInject(R.id.iv_delete_password)
	private ImageView deletePassword;
	@ViewInject(R.id.ll_wifi_setting)
	private View wifiSettingLayout;
	@ViewInject(R.id.title_text)
	private TextView titleView;
	@ViewInject(R.id.scrollView)
	private MyReboundScrollView scrollView;
	/**
	 * Mirrors of the two inputs, updated only by the text watchers in showWifiLayout; each stays
	 * null until its field is first edited, and setText in onItemClick counts as an edit.
	 */
	private String ssid, password;
	/**
	 * Target of both the scanwifi and setwifi commands; read once in onCreate from the app's
	 * device model.
	 */
	private String deviceId;
	private WifiAdapter wifiAdapter;
	/**
	 * Rows shown by wifiAdapter; scanOnClick clears and refills this same instance rather than
	 * replacing it, then notifies the adapter.
	 */
	private ArrayList<WifiModel> wifiModels = new ArrayList<WifiModel>();
	private int workMode = 0;

	@Event(R.id.btn_confirm)
	private void confirmOnClick(View view) {
		// The payload carries the current ssid and password fields, not text read directly from
		// the EditTexts.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ssid", ssid);
			jsonObject.put("password", password);
		} catch (Exception e) {
		}
		// The progress dialog stays up until one of the callbacks replaces it with a tip.
		TaskDialog.getInstance(activity).startProgress(R.string.set_wifi_ing);
		PushApi.sendCmdToDev(pushService.getPushManager(), deviceId, "setwifi", jsonObject,
				new PushInterface() {

					@Override
					public void pushSuc(String cmd, String deviceId, int errcode, String errStr, String data) {

						Log.i(TAG, "--------result = " + data);
						// A zero errcode is treated as success; the pair is stored so onItemClick
						// can refill the password for this SSID later, and 130 tells the caller
						// the change went through.
						if (errcode == 0) {
							SPUtil.saveSsidAndPsw(activity, ssid, password);
							TaskDialog.getInstance(activity).successGapTips(R.string.wifi_success);
							setResult(130);
							finish();
						} else {

							// On a non-zero code the screen stays open so the user can edit and
							// retry.
							TaskDialog.getInstance(activity).successGapTips(R.string.wifi_fail);
							setResult(0);
						}

					}

					@Override
					public void pushFail(String cmd, String deviceId, int errcode, String errStr) {
						// A transport failure also keeps the screen open and shows the error
						// string as the tip.
						setResult(0);
						TaskDialog.getInstance(activity).successGapTips(errStr);
					}

				});
	}

	/**
	 * Confirm is enabled only when an SSID is present; an empty password still allows sending.
	 */
	private void judgeConfirmAble() {
		if (!StringUtil.isEmpty(ssid)) {
			confirmBtn.setEnabled(true);
		} else {
			confirmBtn.setEnabled(false);
		}
	}

	@Event(R.id.title_return)
	private void returnOnClick(View view) {
		setResult(0);
		finish();
	}

	@Event(R.id.btn_scan)
	private void scanOnClick(View view) {
		TaskDialog.getInstance(activity).startProgress(R.string.scan_wifi_ing);
		// Scan sends no payload; the network list comes back in pushSuc.
		PushApi.sendCmdToDev(pushService.getPushManager(), deviceId, "scanwifi", null,
				new PushInterface() {

					@Override
					public void pushSuc(String cmd, String serial, int errcode, String data, String response) {

						Log.i(TAG, "--------result = " + response);
						// The fourth string argument, named data here, is the one parsed as a JSON
						// array of networks; the fifth is only logged.
						if (errcode == 0) {
							try {
								// Clearing before parsing means a bad reply leaves the list empty
								// or partly filled instead of showing stale rows.
								wifiModels.clear();
								JSONArray jsonArray = new JSONArray(data);
								int length = jsonArray.length();
								// An empty array still refreshes the now-empty list, then shows
								// the zero-network tip instead of the success state.
								if (length <= 0) {
									wifiAdapter.notifyDataSetChanged();
									TaskDialog.getInstance(activity).successGapTips(R.string.wifi_zero_network);
									return;
								}
								WifiModel wifiModel;
								JSONObject wifiJSON;
								for (int i = 0; i < length; i++) {
									wifiJSON = jsonArray.getJSONObject(i);
									// Null entries are skipped, so the list can be shorter than
									// the array.
									if (wifiJSON != null) {
										wifiModel = new WifiModel(wifiJSON);
										wifiModels.add(wifiModel);
									}
								}
							} catch (Exception e) {
							}
							// Parse errors above are swallowed, so this still runs: it shows
							// whatever rows were added before the error and reports success.
							wifiAdapter.notifyDataSetChanged();
							TaskDialog.getInstance(activity).success();
						} else {
							TaskDialog.getInstance(activity).successGapTips(R.string.scan_wifi_fail);
						}

					}

					@Override
					public void pushFail(String cmd, String serial, int errcode, String errStr) {
						TaskDialog.getInstance(activity).successGapTips(errStr);
					}

				});
	}

	private void setupView() {
		titleView.setText(R.string.wifi_choose_title);
		showWifiLayout();
	}

	private void showWifiLayout() {
		Log.i(TAG, "--------------siri = " + app.getDeviceModel().siri);
		wifiSettingLayout.setVisibility(View.VISIBLE);
		ssidEt.setHint(R.string.wifi_name_placeholder);
		// SSID input is capped at 64 characters and passed through EmojiFilter; the password input
		// gets no filter.
		ssidEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(64), new EmojiFilter() });
		passwordEt.setHint(R.string.wifi_password_placeholder);
		confirmBtn.setEnabled(true);
		ssidEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every change, including setText from onItemClick, updates the field, shows the
				// clear icon only for non-empty text and rechecks the confirm button.
				ssid = s.toString();
				if (ssid.isEmpty()) {
					deleteSsid.setVisibility(View.INVISIBLE);
				} else {
					deleteSsid.setVisibility(View.VISIBLE);
				}
				judgeConfirmAble();
			}
		});
		passwordEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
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
				// Handles both the keyboard Go action and a hardware Enter key.
				if (actionId == EditorInfo.IME_ACTION_GO
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Key events arrive as down and up pairs; acting only on ACTION_DOWN, or when
					// there is no event, sends once per press, and nothing is sent without an
					// SSID.
					if (!StringUtil.isEmpty(ssid) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
						confirmOnClick(null);
					}
					// Returning true consumes the action even when nothing was sent.
					return true;
				}
				return false;
			}
		});

		wifiAdapter = new WifiAdapter(activity, wifiModels, app.isManager);
		wifiListView.setAdapter(wifiAdapter);
		wifiListView.setOnItemClickListener(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_firmware);
		// Injection must follow setContentView so the @ViewInject fields and @Event handlers bind
		// to this layout; setupView below depends on those fields.
		x.view().inject(this);
		ImageView iv_gap = (ImageView) findViewById(R.id.iv_gap);
		scrollView.setTopView(iv_gap);
		deviceId = app.getDeviceModel().deviceId;
		Log.i(TAG, "-----------------workMode = " + workMode);
		setupView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			WifiModel wifiModel = (WifiModel) parent.getAdapter().getItem(position);
			String origin = ssidEt.getText().toString();
			// setText fires the SSID watcher, which updates the ssid field; the cursor is then
			// moved to the end.
			ssidEt.setText(wifiModel.ssid);
			ssidEt.setSelection(ssidEt.getText().toString().length());
			String pswd = SPUtil.getPswWithSsid(activity, wifiModel.ssid);
			// A password stored by an earlier successful confirm is restored; otherwise the
			// password is cleared, unless the tapped SSID equals what was already typed. Example:
			// typed home, tapped home, nothing saved, so the password is left as is; tapping
			// office instead clears it.
			if (!StringUtil.isEmpty(pswd)) {
				passwordEt.setText(pswd);
				passwordEt.setSelection(passwordEt.getText().toString().length());
			} else {
				if (!StringUtil.isEmpty(origin) && origin.equals(wifiModel.ssid)) {

				} else {
					passwordEt.setText("");
				}
			}
		} catch (Exception e) {
		}
	}

}
