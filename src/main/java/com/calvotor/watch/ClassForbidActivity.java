/*
 * Shows and edits a device's class-time restriction: a master on/off switch, a per-weekday enable
 * switch, and four start/end time pairs per day set with hour and minute wheels. The cached
 * setting string on the device model is parsed into a ClassForbid baseline and a separate working
 * copy. UI handlers edit only the working copy, and judgeModified enables submit while the two
 * differ. The master switch pushes its state at once, while slot and day edits are pushed by the
 * submit button; on success the sent JSON text is written back to the device model and saved
 * through the push service. Slide animations for the settings panel and the time picker use
 * heights measured once in pre-draw listeners.
 */
package com.calvotor.watch;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotor.dialog.TaskDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.ClassForbid;
import com.calvotor.model.DeviceModel;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.MyReboundScrollView;
import com.calvotor.widget.ShSwitchView;
import com.calvotor.widget.wheelview.NumericWheelAdapter;
import com.calvotor.widget.wheelview.OnWheelScrollListener;
import com.calvotor.widget.wheelview.WheelView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 *  上课禁用
 */
public class ClassForbidActivity extends SwipeBackAppCompatActivity {
	@ViewInject(R.id.scrollView)
	private MyReboundScrollView scrollView;

	@ViewInject(R.id.title_text)
	private TextView titleView;

	@ViewInject(R.id.layout_forbid_class)
	private View fClassLayout;

	@ViewInject(R.id.layout_enable_day)
	private View fEnableDay;

	/**
	 * Eight slot boxes form four start/end pairs. Their text shows the time, and the checked state
	 * marks which slot the wheels are editing.
	 */
	@ViewInject(R.id.cb_start_time1)
	private CheckBox startTimeBox1;
	@ViewInject(R.id.cb_end_time1)
	private CheckBox endTimeBox1;
	@ViewInject(R.id.cb_start_time2)
	private CheckBox startTimeBox2;
	@ViewInject(R.id.cb_end_time2)
	private CheckBox endTimeBox2;
	@ViewInject(R.id.cb_start_time3)
	private CheckBox startTimeBox3;
	@ViewInject(R.id.cb_end_time3)
	private CheckBox endTimeBox3;
	@ViewInject(R.id.cb_start_time4)
	private CheckBox startTimeBox4;
	@ViewInject(R.id.cb_end_time4)
	private CheckBox endTimeBox4;
	/**
	 * One delete icon per start/end pair; it is hidden while both times of its pair are 00:00.
	 */
	@ViewInject(R.id.delete_time1)
	private ImageView deleteTime1;
	@ViewInject(R.id.delete_time2)
	private ImageView deleteTime2;
	@ViewInject(R.id.delete_time3)
	private ImageView deleteTime3;
	@ViewInject(R.id.delete_time4)
	private ImageView deleteTime4;

	@ViewInject(R.id.layout_set_time)
	private View setTimeLayout;
	@ViewInject(R.id.layout_set_repeat)
	private View setRepeatLayout;
	@ViewInject(R.id.layout_pick_time)
	private View pickTimeLayout;
	@ViewInject(R.id.layout_set)
	private View setLayout;
	@ViewInject(R.id.layout_bottom)
	private View bottomLayout;

	/**
	 * Seven weekday boxes act as day tabs that choose which day's schedule is shown, Monday first
	 * to match getWeekDay index 0.
	 */
	@ViewInject(R.id.cb_mon)
	private CheckBox monCheckBox;
	@ViewInject(R.id.cb_tues)
	private CheckBox tuesCheckBox;
	@ViewInject(R.id.cb_wed)
	private CheckBox wedCheckBox;
	@ViewInject(R.id.cb_thur)
	private CheckBox thurCheckBox;
	@ViewInject(R.id.cb_fri)
	private CheckBox friCheckBox;
	@ViewInject(R.id.cb_sat)
	private CheckBox satCheckBox;
	@ViewInject(R.id.cb_sun)
	private CheckBox sunCheckBox;
	
	@ViewInject(R.id.layout_show_time)
	private View showTimeLayout;

	@ViewInject(R.id.btn_submit)
	private View submitBtn;

	@ViewInject(R.id.pv_hour)
	private WheelView hourPView;
	@ViewInject(R.id.pv_minute)
	private WheelView minutePView;

	/**
	 * Hour and minute text of the time being edited. Each wheel listener joins the value it just
	 * read with the other one kept here to form the HH:MM string.
	 */
	private String hh;
	private String mm;

	/**
	 * Heights captured once by the pre-draw listeners. They stay 0 until first measured, and the
	 * show animations skip shifting the lower panels while they are 0.
	 */
	private int setLayoutHeight;
	private int pickTimeLayoutHeight;

	/**
	 * Slot boxes by position: an even index is a start time and an odd index is the end time of
	 * pair index/2, matching the second index of the schedule array.
	 */
	private CheckBox[] timeCheckBoxs = new CheckBox[8];
	private CheckBox[] repeatCheckBoxs = new CheckBox[7];
	ImageView[] deleteButtons = new ImageView[4];

	private ViewTreeObserver.OnPreDrawListener setLayoutListener;
	private ViewTreeObserver.OnPreDrawListener pickTimeLayoutListener;

	/**
	 * Working copy is edited by every handler and serialised when sent. oldClassForbid is the last
	 * value known to be on the device.
	 */
	private DeviceModel mDeviceModel;

	private ClassForbid classForbid;
	private ClassForbid oldClassForbid;
	
	private ShSwitchView fEnableDaySwitch;
	private ShSwitchView fClassSwitch;

	/**
	 * Index into timeCheckBoxs of the slot bound to the wheels, or -1 when none is. Wheel changes
	 * are stored only while it is in 0..7.
	 */
	private int timePickerSel = -1;

	private boolean hasSetMeasured = false;
	private boolean hasPickTimeMeasured = false;
	/**
	 * True from the start of the show animation until a hide starts or the settings panel closes;
	 * it stops a second show or hide from running.
	 */
	private boolean isPickTimeLayoutShow = false;

	private String[][] tmpSchedule = new String[7][8];
	/**
	 * Weekday index 0..6 of the day being edited. It picks the schedule row, the repeat character
	 * and the day label.
	 */
	private int selDay = 0;

	/**
	 * Durations in milliseconds. The longer one is used when the settings panel closes while the
	 * picker is open.
	 */
	private static final int ANIM_TIME1 = 300;
	private static final int ANIM_TIME2 = 400;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_forbid);
		x.view().inject(this);

		titleView.setText(R.string.forbid_class);

		ImageView iv_gap = (ImageView) findViewById(R.id.iv_gap);
		scrollView.setTopView(iv_gap);

		mDeviceModel = app.getDeviceModel();
		//名称设置
		TextView textView_t = (TextView)fClassLayout.findViewById(R.id.textview);
		textView_t.setText(R.string.forbid_class);

		TextView textView_w = (TextView)fEnableDay.findViewById(R.id.textview);
		textView_w.setText(R.string.monday);

		selDay = 0;

		fEnableDaySwitch = (ShSwitchView) fEnableDay.findViewById(R.id.switchview);

		fClassSwitch = (ShSwitchView) fClassLayout.findViewById(R.id.switchview);

		fClassLayout.setEnabled(false);

		//开关需要监听
		fEnableDaySwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChange(boolean isOn) {
				// Maps the day switch to the repeat character of the selected day, then re-checks
				// whether submit is needed. Unlike the master switch, this change waits for
				// submit.
				changeRepeat(selDay,isOn?'1':'0');
				judgeModified();
			}
		});

		fClassSwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChange(boolean isOn) {
				// The master switch sends the new state to the device immediately.
				dealForbidClass(isOn);
			}
		});
		// Pre-draw listeners record the panels' heights once layout gives them a size, for use by
		// the slide animations.
		setLayout.getViewTreeObserver().addOnPreDrawListener(setLayoutListener = new SetLayoutListener());
		pickTimeLayout.getViewTreeObserver().addOnPreDrawListener(pickTimeLayoutListener = new PickTimeLayoutListener());

		// Order matters here. initForbidClass fills timeCheckBoxs and the wheels, and
		// initDelButtons fills deleteButtons. initManager loops over both arrays, so it must come
		// after them.
		initForbidClass();
		initDelButtons();

		initManager();

		// The cached string is shown first; the server reply may then replace it.
		getDataFromServer();
	}
	// 去获取服务器的数据
	private void getDataFromServer() {
		// Asks the device for its class setting. On success the JSON in data is unpacked, the
		// screen is rebuilt from it, and the string is cached and saved. A failure or a parse
		// error leaves the cached value on screen.
		PushApi.getDeviceInfoWithKey(pushService.getPushManager(), mDeviceModel.deviceId, "class", new PushInterface() {
			@Override
			public void pushSuc(String cmd, String serial, int code, String data, String response) {
				Log.i(TAG, "----------result = " + response);
				try {
					JSONObject json = new JSONObject(data);
					String classContent = json.optString("class");
					mDeviceModel.forbidClass = classContent;
					initForbidClass();
					pushService.saveDevInfo(mDeviceModel.deviceId, "forbidClass", classContent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void pushFail(String cmd, String serial, int errCode, String errorMsg) {

			}
		});
	}

	private void initManager() {
		// Non-manager accounts can see the settings, but every editing control is disabled,
		// including submit and the delete icons.
		if (!app.isManager) {
			fClassSwitch.setEnabled(false);
			setLayout.setEnabled(false);
			for (int i = 0; i < timeCheckBoxs.length; i++) {
				timeCheckBoxs[i].setEnabled(false);
			}
			hourPView.setEnabled(false);
			minutePView.setEnabled(false);
			fEnableDaySwitch.setEnabled(false);
			submitBtn.setEnabled(false);
			for (int i = 0; i < deleteButtons.length; i++) {
				deleteButtons[i].setEnabled(false);
			}
		}
	}

	private void initDelButtons() {
		deleteButtons[0] = deleteTime1;
		deleteButtons[1] = deleteTime2;
		deleteButtons[2] = deleteTime3;
		deleteButtons[3] = deleteTime4;
		// Here updateDeleteButtons sees all four buttons. When it ran earlier from initTimePicker,
		// the entries were still null and its null guard skipped them.
		updateDeleteButtons();
		for (int i = 0; i < deleteButtons.length; i++) {
			// The tag carries the pair index that DeleteButtonClickListener reads back.
			deleteButtons[i].setTag(i);
			deleteButtons[i].setOnClickListener(new DeleteButtonClickListener());
		}
	}

	@Event(R.id.btn_submit)
	private void btnSubmitOnClick(View view) {
		// An invalid schedule is refused with a three-second tip before anything is sent.
		if (isStartBigThanEnd()) {
			TaskDialog.getInstance(activity).startGapTips(R.string.endtimeMustBigThanStarttime, 3 * 1000, null);
			return;
		}
		// The JSON object is final so that the success callback caches exactly the text that was
		// sent.
		final JSONObject json = classForbid.toJson();
		TaskDialog.getInstance(activity).startProgress(R.string.submit_wait);
		PushApi.setDeviceForbidClass(app.getPushService().getPushManager(), mDeviceModel.deviceId, json, new PushInterface() {
			@Override
			public void pushSuc(String pushKey, String cmdType, int errCode, String data, String resInfo) {
				TaskDialog.getInstance(activity).successGapTips(R.string.submit_suc);
				String saveStr = json.toString();
				app.getDeviceModel().forbidClass = saveStr;
				pushService.saveDevInfo(mDeviceModel.deviceId, "forbidClass", saveStr);
				// Rebuilding the baseline from the sent text makes it equal to the working copy,
				// so judgeModified disables submit again.
				oldClassForbid = new ClassForbid(app.getDeviceModel().forbidClass);
				judgeModified();
				setTimePickerHide();
			}

			@Override
			public void pushFail(String error, String cmdType, int errCode, String data) {
				Log.i("", "==============打开失败---errorMsg = " + data);
				// On failure the message in data is shown and the edits stay in the working copy,
				// so the user can retry.
				TaskDialog.getInstance(activity).successGapTips(data);
			}
		});
	}

	private void judgeModified() {
		// Uses ClassForbid.equals, so the button shows whether there are unsent edits.
		if (oldClassForbid.equals(classForbid)) {
			submitBtn.setEnabled(false);
		} else {
			submitBtn.setEnabled(true);
		}
	}

	private void initForbidClass() {
		// Resets the whole screen from the cached setting string: the baseline is parsed, the
		// working copy is rebuilt, Monday is selected and the slot texts are refilled.
		String forbidClassStr = mDeviceModel.forbidClass;
		oldClassForbid = new ClassForbid(forbidClassStr);
		processForbidClass(oldClassForbid);
		tmpSchedule = classForbid.getSchedule();
		selDay = 0;
		// The settings panel is visible only while the restriction is enabled.
		if (classForbid.isEnabled()) {
			fClassSwitch.setOn(true, false, false);
			setLayout.setVisibility(View.VISIBLE);
		} else {
			fClassSwitch.setOn(false, false, false);
			setLayout.setVisibility(View.GONE);
		}
		// 存入字符串
		startTimeBox1.setText(classForbid.getSchedule()[0][0]);
		endTimeBox1.setText(classForbid.getSchedule()[0][1]);
		startTimeBox2.setText(classForbid.getSchedule()[0][2]);
		endTimeBox2.setText(classForbid.getSchedule()[0][3]);
		startTimeBox3.setText(classForbid.getSchedule()[0][4]);
		endTimeBox3.setText(classForbid.getSchedule()[0][5]);
		startTimeBox4.setText(classForbid.getSchedule()[0][6]);
		endTimeBox4.setText(classForbid.getSchedule()[0][7]);

		// Slot texts come from Monday's row. updateDeleteButtons, run at the end of
		// initTimePicker, then blanks any 00:00 slot.
		initTimePicker(classForbid.getSchedule()[0][0]);
		initRepeatCB();

		// Monday is preselected to match selDay = 0, and the label is set back to Monday.
		for (int i = 0; i < repeatCheckBoxs.length; i++) {
			repeatCheckBoxs[i].setChecked(i == 0);
		}
		((TextView)fEnableDay.findViewById(R.id.textview)).setText(getWeekDay(0));
		// The day switch shows the first character of the repeat string, which belongs to Monday.
		fEnableDaySwitch.setOn(classForbid.getRepeat().charAt(0) == '1'?true:false);
	}

	private void dealForbidClass(boolean isOpen) {
		// The working copy is updated first so that the JSON built below carries the new state.
		classForbid.setEnabled(isOpen);
		boolean tempOpen = isOpen;
		submitBtn.setEnabled(isOpen);
		if (!isOpen) {
			// Turning off is refused while the schedule is invalid: the flag is restored at once,
			// and the switch flips back when the tip closes. Turning on skips this check.
			if (isStartBigThanEnd()) {
				TaskDialog.getInstance(activity).startGapTips(R.string.endtimeMustBigThanStarttime, 3 * 1000, new TaskDialog.TaskDialogCallback() {
					@Override
					public void dismiss() {
						fClassSwitch.setOn(!tempOpen, true, false);
					}
				});
				classForbid.setEnabled(!isOpen);
				return;
			}
		}

		if(isOpen){
			TaskDialog.getInstance(activity).startProgress(R.string.open_forbid_class_wait);
			classForbid.setEnabled(true);
		}else {
			TaskDialog.getInstance(activity).startProgress(R.string.close_forbid_class_wait);
			classForbid.setEnabled(false);
		}

		final JSONObject json = classForbid.toJson();
		PushApi.setDeviceForbidClass(app.getPushService().getPushManager(), mDeviceModel.deviceId, json, new PushInterface() {
			@Override
			public void pushSuc(String pushKey, String cmdType, int errCode, String data, String resInfo) {

				// On success the sent text is cached and saved, and the settings panel slides in
				// or out to match the new state.
				String saveStr = json.toString();
				app.getDeviceModel().forbidClass = saveStr;
				pushService.saveDevInfo(mDeviceModel.deviceId, "forbidClass", saveStr);

				if (tempOpen) {
					TaskDialog.getInstance(activity).successGapTips(R.string.open_forbid_class_suc);
				} else {
					TaskDialog.getInstance(activity).successGapTips(R.string.close_forbid_class_suc);
				}

				showSetLayout(tempOpen);
			}

			@Override
			public void pushFail(String error, String cmdType, int errCode, String data) {
				Log.i("", "==============打开失败---errorMsg = " + data);
				// On failure the working flag is reverted and the switch flips back, so the screen
				// and the copy both show the previous state again.
				if (tempOpen) {
					TaskDialog.getInstance(activity).successGapTips(data);
					classForbid.setEnabled(false);
				} else {
					TaskDialog.getInstance(activity).successGapTips(data);
					classForbid.setEnabled(true);
				}
				fClassSwitch.setOn(!tempOpen, true, false);
			}
		});
	}

	/**
	 * Builds a fresh working copy from the parsed setting. The enabled flag and repeat are copied,
	 * but the schedule only when it passes isScheduleValid; otherwise the default from the
	 * no-argument constructor stays. A null argument also resets the baseline.
	 */
	private void processForbidClass(ClassForbid classForbid) {
		this.classForbid = new ClassForbid();
		if (classForbid == null) {
			oldClassForbid = new ClassForbid();
			return;
		}
		this.classForbid.setEnabled(classForbid.isEnabled());
		this.classForbid.setRepeat(classForbid.getRepeat());
		if (classForbid.isScheduleValid()) {

			this.classForbid.setSchedule(classForbid.getSchedule());
		}
	}

	private boolean isStartBigThanEnd() {
		// True when the working schedule fails ClassForbid's own validity check. It blocks submit
		// and blocks turning the restriction off.
		return !classForbid.isScheduleValid();
	}

	private void updateDeleteButtons() {
		// Refreshes the slot texts of the selected day and the delete icons, showing a 00:00 slot
		// as blank. At each odd index i it checks pair i/2. For i = 3 the pair is slots 2 and 3,
		// and its icon is hidden only when both are 00:00. The null checks let this run before
		// deleteButtons is filled.
		String[][] sche = classForbid.getSchedule();
		for (int i = 0; i < timeCheckBoxs.length; i++) {
			if (sche[selDay][i].equals("00:00")) {
				timeCheckBoxs[i].setText("");
			} else {
				timeCheckBoxs[i].setText(sche[selDay][i]);
			}
			boolean canDelete = false;
			if (i %2 != 0) {
				if (deleteButtons != null && deleteButtons[i/2] != null) {
					canDelete = true;
				}
			}
			if (canDelete && sche[selDay][i].equals("00:00") && sche[selDay][i-1].equals("00:00")) {
				deleteButtons[i/2].setVisibility(View.INVISIBLE);
			} else {
				if (canDelete) {
					deleteButtons[i/2].setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void changeRepeat(int dayOffset, char bit) {
		// Replaces one character of the repeat string. For example, repeat 1111100 with dayOffset
		// 5 and bit '1' gives 1111110. dayOffset must lie inside the string, or setCharAt throws.
		StringBuilder sb = new StringBuilder(classForbid.getRepeat());
		sb.setCharAt(dayOffset, bit);
		classForbid.setRepeat(sb.toString());
	}

	private void initRepeatCB() {
		repeatCheckBoxs[0] = monCheckBox;
		repeatCheckBoxs[1] = tuesCheckBox;
		repeatCheckBoxs[2] = wedCheckBox;
		repeatCheckBoxs[3] = thurCheckBox;
		repeatCheckBoxs[4] = friCheckBox;
		repeatCheckBoxs[5] = satCheckBox;
		repeatCheckBoxs[6] = sunCheckBox;
		for (int i = 0; i < repeatCheckBoxs.length; i++) {
			// The tag holds the weekday index that RepeatCBClickListener reads back.
			repeatCheckBoxs[i].setTag(i);
			repeatCheckBoxs[i].setOnClickListener(new RepeatCBClickListener());
		}
	}

	private void setCBWhitRepeat(String repeat) {
		// Checks each day box from the matching character. A string shorter than seven throws
		// inside the try, which leaves the remaining boxes as they were.
		char[] repChars = repeat.toCharArray();
		try {
			for (int i = 0; i < repeatCheckBoxs.length; i++) {
				if (repChars[i] == '1') {
					repeatCheckBoxs[i].setChecked(true);
				} else {
					repeatCheckBoxs[i].setChecked(false);
				}
			}
		} catch (Exception e) {}
	}

	private String getRepeatFromCB() {
		// Builds one character per day box, Monday first; Monday and Friday checked gives 1000100.
		StringBuilder sbRepeat = new StringBuilder();
		for (int i = 0; i < repeatCheckBoxs.length; i++) {
			if (repeatCheckBoxs[i].isChecked()) {
				sbRepeat.append('1');
			} else {
				sbRepeat.append('0');
			}
		}
		return sbRepeat.toString();
	}

	private void initTimePicker(String time) {
		// 初始化时间选择器
		timeCheckBoxs[0] = startTimeBox1;
		timeCheckBoxs[1] = endTimeBox1;
		timeCheckBoxs[2] = startTimeBox2;
		timeCheckBoxs[3] = endTimeBox2;
		timeCheckBoxs[4] = startTimeBox3;
		timeCheckBoxs[5] = endTimeBox3;
		timeCheckBoxs[6] = startTimeBox4;
		timeCheckBoxs[7] = endTimeBox4;
		for (int i = 0; i < timeCheckBoxs.length; i++) {
			timeCheckBoxs[i].setTag(i);
			timeCheckBoxs[i].setOnClickListener(new TimeCBClickListener());
		}
		// These are cyclic wheels whose item index equals the value, so an hour or minute number
		// maps straight to setCurrentItem.
		hourPView.setCyclic(true);
		hourPView.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		minutePView.setCyclic(true);
		minutePView.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));

		OnWheelScrollListener hourScrollListener = new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Joins the new hour with the minute kept in mm and writes the result to the bound
				// slot of the selected day. With no slot bound nothing is stored, but the delete
				// icons are still refreshed.
				hh = StringUtil.getDoubleIntString(wheel.getCurrentItem());
				String selectedTime = hh + ":" + mm;
				if (timePickerSel >= 0 && timePickerSel < timeCheckBoxs.length) {
						classForbid.setSchedule(selectedTime, selDay, timePickerSel);
					timeCheckBoxs[timePickerSel].setText(selectedTime);
				}
				if (timePickerSel != -1) {
					judgeModified();
				}
				updateDeleteButtons();
			}

		};

		OnWheelScrollListener minuteScrollListener = new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Mirrors the hour listener: the minute text is joined to the hour kept in hh and
				// stored in the bound slot.
				int mmIndex = wheel.getCurrentItem();
				mm = StringUtil.getDoubleIntString(mmIndex);
				String selectedTime = hh + ":" + mm;
				int paramPosition = timePickerSel;
				if (timePickerSel >= 0 && timePickerSel < timeCheckBoxs.length) {
					classForbid.setSchedule(selectedTime, selDay, paramPosition);
					timeCheckBoxs[timePickerSel].setText(selectedTime);
				}
				if (timePickerSel != -1) {
					judgeModified();
				}
				updateDeleteButtons();
			}
		};
		hourPView.addScrollingListener(hourScrollListener);
		minutePView.addScrollingListener(minuteScrollListener);
		updateDeleteButtons();
	}

	@Event(R.id.btn_confirm)
	private void btnConfirmOnClick(View view) {
		// Closing the picker clears the slot selection; edits already made stay in the working
		// copy.
		setTimePickerHide();
	}

	@Event(R.id.pick_time)
	private void pickTimeOnClick(View view) {
		setTimePickerHide();
	}

	@Event(R.id.tv_back)
	private void tvbackOnClick(View view) {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Plays the push_right_out animation as this screen closes, for both the back button and
		// any other finish call.
		overridePendingTransition(0, R.anim.push_right_out);
	}

	private void setTime(String time) {
		// Expects HH:MM. For 08:30, hh becomes 08 and mm becomes 30, and the wheels move to items
		// 8 and 30. The time is then written back to the bound slot. A short or non-numeric string
		// throws StringIndexOutOfBoundsException or NumberFormatException.
		hh = time.substring(0, 2);
		mm = time.substring(3, 5);
		int hhInt = Integer.parseInt(hh);
		int mmInt = Integer.parseInt(mm);
		hourPView.setCurrentItem(hhInt);
		minutePView.setCurrentItem(mmInt);
		if (timePickerSel >= 0) {
			classForbid.setSchedule(time, selDay, timePickerSel);
		}
	}

	private String getWeekDay(int day) {
		// Index 0 is Monday through 6 for Sunday; any other value yields an empty string.
		switch (day) {
		case 0:
			return getApplicationContext().getString(R.string.monday);
		case 1:
			return getApplicationContext().getString(R.string.tuesday);
		case 2:
			return getApplicationContext().getString(R.string.wednesday);
		case 3:
			return getApplicationContext().getString(R.string.thursday);
		case 4:
			return getApplicationContext().getString(R.string.friday);
		case 5:
			return getApplicationContext().getString(R.string.saturday);
		case 6:
			return getApplicationContext().getString(R.string.sunday);
		}
		return "";
	}

	private void showTimePicker() {
		if (!isPickTimeLayoutShow) {
			isPickTimeLayoutShow = true;
			pickTimeLayout.setVisibility(View.VISIBLE);
			// The picker slides down from one full own height above. The panels below start
			// shifted up by the measured picker height and follow it, a step skipped until that
			// height is known.
			TranslateAnimation topTransAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			topTransAnimation.setInterpolator(new DecelerateInterpolator());
			topTransAnimation.setDuration(ANIM_TIME1);
			pickTimeLayout.startAnimation(topTransAnimation);
			if (pickTimeLayoutHeight != 0) {
				TranslateAnimation trans = new TranslateAnimation(0, 0, -pickTimeLayoutHeight, 0);
				trans.setDuration(ANIM_TIME1);
				trans.setFillEnabled(true);
				trans.setInterpolator(new DecelerateInterpolator());
				setRepeatLayout.startAnimation(trans);
				bottomLayout.startAnimation(trans);
			}
		}
	}

	private void hideTimePicker() {
		if (isPickTimeLayoutShow) {
			isPickTimeLayoutShow = false;
			final TranslateAnimation topTransAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
			topTransAnimation.setDuration(ANIM_TIME1);
			topTransAnimation.setInterpolator(new DecelerateInterpolator());
			topTransAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// GONE is applied only when the slide-out ends, so the picker stays visible
					// while it animates.
					pickTimeLayout.setVisibility(View.GONE);
				}
			});

			// The lower panels move up by the picker height as it closes, each with its own
			// animation instance.
			TranslateAnimation trans = new TranslateAnimation(0, 0, 0, -pickTimeLayoutHeight);
			trans.setDuration(ANIM_TIME1);
			trans.setInterpolator(new DecelerateInterpolator());
			trans.setFillEnabled(true);
			TranslateAnimation bottomTrans = new TranslateAnimation(0, 0, 0, -pickTimeLayoutHeight);
			bottomTrans.setDuration(ANIM_TIME1);
			bottomTrans.setInterpolator(new DecelerateInterpolator());
			bottomTrans.setFillEnabled(true);
			pickTimeLayout.startAnimation(topTransAnimation);
			setRepeatLayout.startAnimation(trans);
			bottomLayout.startAnimation(bottomTrans);
		}
	}

	private class TimeCBClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				// The tag is the slot index set in initTimePicker. Any exception from the cast or
				// from setTime is swallowed here.
				int sel = (Integer) v.getTag();
				if (sel >= 0 && sel < timeCheckBoxs.length) {
					// Tapping a new slot binds the wheels to it, re-enabling them because a day
					// change disables them, and leaves only that box checked. Tapping the bound
					// slot again closes the picker.
					if (timePickerSel != sel) {
						// timePickerSel is set before setTime so that setTime writes to this slot.
						timePickerSel = sel;
						hourPView.setEnabled(true);
						minutePView.setEnabled(true);
						showTimePicker();
						setTime(classForbid.getSchedule()[selDay][sel]);
						for (int i = 0; i < timeCheckBoxs.length; i++) {
							if (i == sel) {
								timeCheckBoxs[i].setChecked(true);
							} else {
								timeCheckBoxs[i].setChecked(false);
							}
						}
					} else {
						setTimePickerHide();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private void setTimePickerHide() {
		resetTimeCB();
		hideTimePicker();
	}

	private void resetTimeCB() {
		// -1 makes the wheel listeners and setTime stop writing to any slot.
		timePickerSel = -1;
		for (int i = 0; i < timeCheckBoxs.length; i++) {
			timeCheckBoxs[i].setChecked(false);
		}
	}

	private class RepeatCBClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The day boxes work as single-choice tabs. A new day relabels the day switch, shows
			// its repeat bit, reloads its slot texts, disables the wheels and hides the picker.
			int sel = (Integer) v.getTag();
			if (selDay != sel) {
				selDay = sel;
				((TextView)fEnableDay.findViewById(R.id.textview)).setText(getWeekDay(sel));
				fEnableDaySwitch.setOn(classForbid.getRepeat().charAt(selDay)=='1');
				for (int i = 0; i < timeCheckBoxs.length; i++) {
					timeCheckBoxs[i].setText(classForbid.getSchedule()[sel][i]);
				}
				hourPView.setEnabled(false);
				minutePView.setEnabled(false);
				// Runs after the raw texts above, so 00:00 slots end up blank.
				updateDeleteButtons();
				hideTimePicker();
			}
			// Clicking toggles a CheckBox on its own, so every box is reset here. This keeps the
			// current day checked even when it is tapped again.
			for (int i = 0; i < repeatCheckBoxs.length; i++) {
				if (i == selDay) {
					repeatCheckBoxs[i].setChecked(true);
				} else {
					repeatCheckBoxs[i].setChecked(false);
				}
			}
		}
	}

	private class DeleteButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Pair index sel maps to slots 2*sel and 2*sel+1, so sel 2 clears slots 4 and 5. Both
			// are set to 00:00, the value that marks a pair as empty.
			int sel = (Integer) v.getTag();
			classForbid.setSchedule("00:00", selDay, 2 * sel);
			classForbid.setSchedule("00:00", selDay, 2 * sel + 1);
			timeCheckBoxs[2 * sel].setText("");
			timeCheckBoxs[2 * sel + 1].setText("");
			deleteButtons[sel].setVisibility(View.INVISIBLE);
			judgeModified();
		}
	}

	private class PickTimeLayoutListener implements ViewTreeObserver.OnPreDrawListener {
		@Override
		public boolean onPreDraw() {
			// Records the measured height on the first pre-draw that gives a non-zero value, then
			// removes itself and plays the entry shift of the lower panels once. Returning true
			// lets drawing go ahead.
			if (!hasPickTimeMeasured) {
				pickTimeLayoutHeight = pickTimeLayout.getMeasuredHeight();
				if (pickTimeLayoutHeight > 0) {
					try{
					pickTimeLayout.getViewTreeObserver().removeOnPreDrawListener(pickTimeLayoutListener);
					} catch (Exception e) {
						e.printStackTrace();
					}
					hasPickTimeMeasured = true;
					TranslateAnimation trans = new TranslateAnimation(0, 0, -pickTimeLayoutHeight, 0);
					trans.setDuration(ANIM_TIME1);
					trans.setFillEnabled(true);
					trans.setInterpolator(new DecelerateInterpolator());
					setRepeatLayout.startAnimation(trans);
					bottomLayout.startAnimation(trans);
				}
			}
			return true;
		}
	}

	private class SetLayoutListener implements ViewTreeObserver.OnPreDrawListener {

		@Override
		public boolean onPreDraw() {
			// Same pattern as PickTimeLayoutListener, but for the settings panel, and only the
			// bottom panel is shifted.
			if (!hasSetMeasured) {
				setLayoutHeight = setLayout.getMeasuredHeight();
				if (setLayoutHeight > 0) {
					try{
						setLayout.getViewTreeObserver().removeOnPreDrawListener(setLayoutListener);
					} catch (Exception e) {
						e.printStackTrace();
					}
					hasSetMeasured = true;
					TranslateAnimation trans = new TranslateAnimation(0, 0, -setLayoutHeight, 0);
					trans.setInterpolator(new DecelerateInterpolator());
					trans.setDuration(ANIM_TIME1);
					trans.setFillEnabled(true);
					bottomLayout.startAnimation(trans);
				}
			}
			return true;
		}
	}

	/**
	 * Shows or hides the settings panel once the device has confirmed the master switch.
	 */
	private void showSetLayout(boolean show) {
		if (show) {
			setLayout.setVisibility(View.VISIBLE);
			TranslateAnimation topTransAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			topTransAnimation.setInterpolator(new DecelerateInterpolator());
			topTransAnimation.setDuration(ANIM_TIME1);
			setLayout.startAnimation(topTransAnimation);
			if (setLayoutHeight != 0) {
				TranslateAnimation trans = new TranslateAnimation(0, 0, -setLayoutHeight, 0);
				trans.setInterpolator(new DecelerateInterpolator());
				trans.setDuration(ANIM_TIME1);
				trans.setFillEnabled(true);
				bottomLayout.startAnimation(trans);
			}
		} else {
			final TranslateAnimation topTransAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
			topTransAnimation.setInterpolator(new DecelerateInterpolator());
			int topTransHeight = setLayoutHeight;
			int duration = ANIM_TIME1;
			// When the picker is also open, the bottom panel travels the full current height of
			// the settings panel over the longer time. The picker is then closed together with the
			// panel when the animation ends.
			if (isPickTimeLayoutShow) {
				resetTimeCB();
				topTransHeight = setLayout.getHeight();
				duration = ANIM_TIME2;
			}
			topTransAnimation.setDuration(duration);
			topTransAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					setLayout.setVisibility(View.GONE);
					if (isPickTimeLayoutShow) {
						pickTimeLayout.setVisibility(View.GONE);
						isPickTimeLayoutShow = false;
					}
				}
			});
			TranslateAnimation trans = new TranslateAnimation(0, 0, 0, -topTransHeight);
			trans.setDuration(duration);
			trans.setInterpolator(new DecelerateInterpolator());
			trans.setFillEnabled(true);
			setLayout.startAnimation(topTransAnimation);
			bottomLayout.startAnimation(trans);
		}
	}

	/**
	 * The lifecycle overrides only pass the call on to the base class.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
