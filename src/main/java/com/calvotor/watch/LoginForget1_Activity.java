/*
 * Runs the first step of password recovery: it checks a phone number and forwards it to
 * LoginForget2_Activity as the "username" extra. The number is read from and pre-filled into
 * forgetPhoneInput, taken from the "username" extra or, after recreation, from the saved instance
 * state. phoneEt is a separate field that drives the clear icon, the keyboard's go action and the
 * value written to the saved state. Every check failure shows a tip and stays on this screen.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calvotor.dialog.TaskDialog;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.InputMethodUtil;
import com.calvotor.util.NetworkUtil;
import com.calvotor.util.StringUtil;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LoginForget1_Activity extends SwipeBackAppCompatActivity {
	
	/**
	 * Field read by excuteGoToNext and pre-filled in onCreate.
	 */
	@ViewInject(R.id.forphoneinput)
	private EditText forgetPhoneInput;
	@ViewInject(R.id.btn_next)
	private Button nextBtn;
	/**
	 * Its text controls the delete icon, its go/Enter action triggers the next step, and it is
	 * what onSaveInstanceState stores under "username".
	 */
	@ViewInject(R.id.et_phone)
	private EditText phoneEt;
	@ViewInject(R.id.btn_delete)
	private ImageView deleteBtn;
	@ViewInject(R.id.title_text)
	private TextView titleView;

	private Toolbar mToolbar;

	/**
	 * Holds the last number forwarded to the next step.
	 */
	private String phoneNumber = "";

	@Event(R.id.tvback)
	private void tvbackOnClick(View v) {
		finish();
	}

	@Event(R.id.btn_delete)
	private void btnDdeleteOnClick(View v) {
		phoneEt.setText("");
	}

	@Event(R.id.btn_next)
	private void btnNextOnClick(View v) {
		excuteGoToNext();
	}

	/**
	 * Checks in order: empty text, StringUtil.isMobileNO, then the network; the first failure
	 * shows its tip and returns. A pre-filled value arrives in the "00" form built by
	 * LoginActivity, for example "0033612345678", and goes through the same check.
	 */
	private void excuteGoToNext() {
		String phone = forgetPhoneInput.getText().toString();
		Log.i(TAG, "-----------------phone: " + phone);
		if (phone == null || phone.length() == 0) {
			TaskDialog.getInstance(activity).startGapTips(R.string.please_enter_correct_phone);
			return;
		}
		if (!StringUtil.isMobileNO(phone)) {
			TaskDialog.getInstance(activity).startGapTips(R.string.please_enter_correct_phone);
			return;
		}
		InputMethodUtil.hideInputMethod(this);
		if (!NetworkUtil.isNetworkConnect(this)) {
			TaskDialog.getInstance(activity).startGapTips(R.string.no_network_please_check);
		} else {
			// The number is only stored and forwarded once all checks have passed.
			phoneNumber = phone;
			final Intent intent = new Intent(activity, LoginForget2_Activity.class);
			intent.putExtra("username", phoneNumber);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, 0);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// No enter animation, and this screen slides out to the right.
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginforget1);
		x.view().inject(this);
		mToolbar = (Toolbar) findViewById(R.id.titleLayout1);
		// 添加Toolbar
		setSupportActionBar(mToolbar);
		phoneEt.addTextChangedListener(phoneWatcher);

		// The intent extra is read first and a saved state replaces it when present, so after
		// recreation the saved "username" is used even if the intent carries another one.
		Bundle bundle = getIntent().getExtras();
		String username = "";
		if (bundle != null) {
			username = bundle.getString("username");
		}
		if (savedInstanceState != null) {
			username = savedInstanceState.getString("username");
		}

		// With no number to show, the phone field takes focus and the keyboard opens at once.
		if (!StringUtil.isEmpty(username)) {
			forgetPhoneInput.setText(username);
		} else {
			forgetPhoneInput.requestFocus();
			forgetPhoneInput.requestFocusFromTouch();
			InputMethodUtil.showInputMethod(forgetPhoneInput, this);
		}
		titleView.setText(R.string.forget_psw);
		phoneEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Same rule as the login screen: GO or Enter goes to the next step, only on
				// ACTION_DOWN for key events, and the event is consumed either way.
				if ((actionId == EditorInfo.IME_ACTION_GO)
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						excuteGoToNext();
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written before super so the value is in the bundle that onCreate later reads back.
		outState.putString("username", phoneEt.getText().toString());
		Log.i("", "-------------------------onSaveInstanceState = " + phoneEt.getText().toString());
		super.onSaveInstanceState(outState);
	}

	final TextWatcher phoneWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Hides the delete icon while phoneEt is empty so there is nothing to clear.
			if (phoneEt.getText().toString().isEmpty()) {
				deleteBtn.setVisibility(View.INVISIBLE);
			} else {
				deleteBtn.setVisibility(View.VISIBLE);
			}
		}
	};
}
