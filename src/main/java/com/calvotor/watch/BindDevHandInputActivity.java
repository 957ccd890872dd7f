/*
 * Takes a typed IMEI, asks the push server whether that device can be bound, and chooses the next
 * binding screen from the reply. The keyboard Go action and the confirm button both call
 * excuteGoNext. It checks the length against Constant.IMEI_LENGTH, stores the value in iMei and
 * calls getDeviceInfo. The asynchronous reply either opens BindDevActivateActivity or
 * ChoseRelationActivity with the device details as extras, or keeps the user here with a tip in
 * the shared TaskDialog. As in the activation screen, nextScene selects the exit animation in
 * finish.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.InputMethodUtil;
import com.calvotor.util.MyToast;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.MyReboundScrollView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class BindDevHandInputActivity extends SwipeBackAppCompatActivity {

	@ViewInject(R.id.edittext)
	private EditText editText;
	@ViewInject(R.id.btn_delete)
	private ImageView deleteBtn;
	@ViewInject(R.id.title_text)
	private TextView titleView;
	@ViewInject(R.id.scrollView)
	private MyReboundScrollView scrollView;

	/**
	 * Becomes true only after a bindable reply has started the next screen; finish reads it.
	 */
	private boolean nextScene = false;

	/**
	 * Set just before the lookup and read again inside the callback, so editing the field
	 * afterwards does not change what is forwarded.
	 */
	private String iMei;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binddev_handinput);
		x.view().inject(this);

		titleView.setText(R.string.imei_number);

		ImageView gapView = (ImageView) findViewById(R.id.iv_gap);
		scrollView.setTopView(gapView);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Empty text is consumed silently, with no toast. Non-empty text proceeds on the
				// IME action (null event) or on ACTION_DOWN.
				if (actionId == EditorInfo.IME_ACTION_GO
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					String editext = v.getText().toString();
					if (StringUtil.isEmpty(editext)) {
						return true;
					} else if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						excuteGoNext(editext);
					}
					return true;
				}
				return false;
			}
		});
		editText.addTextChangedListener(imeiWatcher);

		editText.requestFocus();
		InputMethodUtil.showInputMethod(editText, this);
		// Stays disabled until the watcher sees any character. This screen has no length filter,
		// so the exact-length check happens only in excuteGoNext.
		findViewById(R.id.confirm).setEnabled(false);
	}

	private void excuteGoNext(String editext) {
		// Example: if the constant were 15, a 14- or 16-character entry shows input_imei_error and
		// no request is sent.
		if (editext == null || editext.length() != Constant.IMEI_LENGTH) {
			MyToast.showShortToast(activity, R.string.input_imei_error, null);
		} else {
			iMei = editext;
			getDeviceInfo(1);
		}
	}

	private void getDeviceInfo(int reAddFriend) {
		// Each callback branch below ends with a success or successGapTips call on this same
		// dialog instance.
		TaskDialog.getInstance(activity).startProgress(R.string.get_child_info_wait);

		// Uses the push manager from the inherited pushService; the result arrives later through
		// the PushInterface callbacks.
		PushApi.getDeviceBindInfo(pushService.getPushManager(), iMei, new PushInterface() {

			@Override
			public void pushSuc(String acc, String pwd, int pushTime, String data, String extra) {
				Log.i(TAG, "------------------------getDeviceBindInfo pushSuc com = " + acc + "---data = " + data);
				try {
					// Missing keys do not throw, because optBoolean gives false and optString
					// gives an empty string. An absent bindable flag therefore counts as not
					// bindable. Only unparsable data reaches the catch.
					JSONObject jsonObject = new JSONObject(data);
					boolean bindable = jsonObject.optBoolean("bindable");
					String adminPhone = jsonObject.optString("adminPhone");
					String adminId = jsonObject.optString("adminId");
					String type = jsonObject.optString("type");
					if (bindable) {
						TaskDialog.getInstance(BindDevHandInputActivity.this.activity).success();
						nextScene = true;
						Intent intent = new Intent();
						// With no adminId the user must first enter an activation code. With a
						// known admin the flow goes straight to choosing the relation.
						if (StringUtil.isEmpty(adminId)) {
							intent.setClass(activity, BindDevActivateActivity.class);
						} else {
							intent.setClass(activity, ChoseRelationActivity.class);
						}
						// Both targets get the same extras. BindDevActivateActivity later forwards
						// them to ChoseRelationActivity.
						intent.putExtra("sceneId", 112);
						intent.putExtra("imei", iMei);
						intent.putExtra("adminPhone", adminPhone);
						intent.putExtra("adminId", adminId);
						intent.putExtra("type", type);
						startActivity(intent);
						BindDevHandInputActivity.this.overridePendingTransition(R.anim.push_left_in, 0);
						finish();
					} else {
						// Not bindable: the screen stays open and the field keeps its text.
						TaskDialog.getInstance(BindDevHandInputActivity.this.activity).successGapTips(R.string.youHasBindedThisDev);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					TaskDialog.getInstance(BindDevHandInputActivity.this.activity).successGapTips(R.string.get_info_fail);
				}
			}

			@Override
			public void pushFail(String acc, String pwd, int errorCode, String errorMsg) {
				Log.i("", "------------------------getDeviceBindInfo pushFail--errorMsg = " + errorMsg);
				// The server's error text is shown as received.
				TaskDialog.getInstance(BindDevHandInputActivity.this.activity).successGapTips(errorMsg);
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Only an exit without a successful lookup plays the slide-out.
		if (!nextScene) {
			this.overridePendingTransition(0, R.anim.push_right_out);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This is the same success call the bindable branch makes, so teardown also covers a
		// lookup still in flight.
		TaskDialog.getInstance(activity).success();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back is routed through the title handler and reported as handled.
				tvbackOnClick(null);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Event(R.id.btn_delete)
	private void deleteOnClick(View v) {
		editText.setText("");
	}

	@Event(R.id.title_text)
	private void tvbackOnClick(View view) {
		finish();
	}

	@Event(R.id.confirm)
	private void ensureOnClick(View v) {
		String editext = editText.getText().toString();
		excuteGoNext(editext);
	}

	TextWatcher imeiWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Any non-empty text enables confirm; the exact length is checked only on submit.
			if (s.toString().isEmpty()) {
				deleteBtn.setVisibility(View.INVISIBLE);
				findViewById(R.id.confirm).setEnabled(false);
			} else {
				deleteBtn.setVisibility(View.VISIBLE);
				findViewById(R.id.confirm).setEnabled(true);
			}
		}
	};
}
