/*
 * Collects a fixed-length activation code for a watch being bound, then passes it on to
 * ChoseRelationActivity along with the device details this screen was opened with. Those details
 * come from the launching intent and are also written to and read from the saved-instance bundle,
 * so they survive recreation. The text watcher enables confirm only while the field holds exactly
 * Constant.ACTIVATION_CODE_LENGTH characters. The keyboard Go action and the confirm button both
 * lead to excuteGoNext, which checks the code again before moving on. The nextScene flag set there
 * decides which exit animation finish plays.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotor.dialog.TaskDialog;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.InputMethodUtil;
import com.calvotor.util.MyToast;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.MyReboundScrollView;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class BindDevActivateActivity extends SwipeBackAppCompatActivity {

	@ViewInject(R.id.edittext)
	private EditText editText;
	@ViewInject(R.id.btn_delete)
	private ImageView deleteBtn;
	@ViewInject(R.id.title_text)
	private TextView titleView;
	@ViewInject(R.id.scrollView)
	private MyReboundScrollView scrollView;

	private int lastScene;

	private boolean nextScene = false;

	private String adminId;

	private String adminPhone;

	private String iMei;

	private String devType = "W3";

	private int choseRelation = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binddev_activate);
		x.view().inject(this);

		Intent intent = getIntent();
		// The default 112 is the same scene id that excuteGoNext sends to the next screen.
		lastScene = intent.getIntExtra("sceneId", 112);
		adminPhone = intent.getStringExtra("adminPhone");
		adminId = intent.getStringExtra("adminId");
		iMei = intent.getStringExtra("imei");
		devType = intent.getStringExtra("type");
		choseRelation = intent.getIntExtra("rel", 0);
		// The intent extras were read first, so a restored bundle overrides them. String keys
		// missing from the bundle fall back to an empty string rather than null.
		if (savedInstanceState != null) {
			lastScene = savedInstanceState.getInt("sceneId", 112);
			adminPhone = savedInstanceState.getString("adminPhone", "");
			adminId = savedInstanceState.getString("adminId", "");
			iMei = savedInstanceState.getString("imei", "");
			devType = savedInstanceState.getString("type", "");
			choseRelation = savedInstanceState.getInt("rel", 0);
		}

		titleView.setText(R.string.activation_code);

		ImageView gapView = (ImageView) findViewById(R.id.iv_gap);
		scrollView.setTopView(gapView);

		// The button starts disabled because the field starts empty. activationCodeWatcher enables
		// it once the length matches.
		findViewById(R.id.confirm).setEnabled(false);

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Handles the soft keyboard's Go action, where event may be null, and a hardware
				// Enter key. For a key, only ACTION_DOWN submits, so one press does not submit
				// twice. True is still returned so the up event is consumed as well.
				if (actionId == EditorInfo.IME_ACTION_GO
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					String editext = v.getText().toString();
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						excuteGoNext(editext);
					}
					return true;
				}
				return false;
			}
		});

		editText.addTextChangedListener(activationCodeWatcher);
		// The filter caps input at the code length. Together with the watcher's equality check,
		// this means confirm is active only for a complete code.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Constant.ACTIVATION_CODE_LENGTH) });
		editText.requestFocus();
		InputMethodUtil.showInputMethod(editText, this);
	}

	private void excuteGoNext(String editext) {
		// The keyboard path reaches this method without the watcher's gate, so this check is what
		// stops empty or short codes there. Longer input cannot occur because of the length
		// filter.
		if (StringUtil.isEmpty(editext) || editext.length() < Constant.ACTIVATION_CODE_LENGTH) {
			MyToast.showLongToast(activity, R.string.pleaseEnterActivationCode, null);
		} else {
			// Set before finish so finish skips push_right_out and the push_left_in transition
			// below stays in effect.
			nextScene = true;
			Intent intent = new Intent(activity, ChoseRelationActivity.class);
			intent.putExtra("acode", editext);
			intent.putExtra("sceneId", 112);
			intent.putExtra("imei", iMei);
			intent.putExtra("adminPhone", adminPhone);
			intent.putExtra("adminId", adminId);
			intent.putExtra("type", devType);
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_left_in, 0);
			// Finishing means back on the next screen does not return to code entry.
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Only an exit that did not go forward plays the slide-out; the forward path already chose
		// its transition.
		if (!nextScene) {
			this.overridePendingTransition(0, R.anim.push_right_out);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones onCreate reads back from the bundle.
		outState.putInt("sceneId", lastScene);
		outState.putString("adminPhone", adminPhone);
		outState.putString("adminId", adminId);
		outState.putString("imei", iMei);
		outState.putString("type", devType);
		outState.putInt("rel", choseRelation);
		super.onSaveInstanceState(outState);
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
		// Teardown makes the same TaskDialog success call that the hand-input screen makes before
		// opening this one.
		TaskDialog.getInstance(activity).success();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Hardware back goes through the same finish path as tapping the title, and is
				// reported as handled.
				tvbackOnClick(null);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Event(R.id.btn_delete)
	private void deleteOnClick(View v) {
		// Clearing the text fires the watcher, which hides this button and disables confirm again.
		editText.setText("");
	}

	@Event(R.id.title_text)
	private void tvbackOnClick(View view) {
		finish();
	}

	@Event(R.id.confirm)
	private void ensureOnClick(View view) {
		String editextf = editText.getText().toString();
		excuteGoNext(editextf);
	}

	final TextWatcher activationCodeWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// INVISIBLE rather than GONE, so the button keeps its layout space.
			if (s.toString().isEmpty()) {
				deleteBtn.setVisibility(View.INVISIBLE);
			} else {
				deleteBtn.setVisibility(View.VISIBLE);
			}

			// Example: if the length were 6, typing the sixth character enables confirm, and
			// deleting one disables it again.
			if (s.toString().length() == Constant.ACTIVATION_CODE_LENGTH) {
				findViewById(R.id.confirm).setEnabled(true);
			} else {
				findViewById(R.id.confirm).setEnabled(false);
			}
		}
	};
}
