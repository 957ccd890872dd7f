/*
 * Edits a per-weekday fence schedule passed in through the "geo_sche" extra: each of seven days
 * has four start/end time slots (eight "HH:MM" strings per row) and an on/off flag held as one
 * character of the model's repeat string. Picking a day checkbox sets selDay and reloads the slot
 * texts; tapping a slot sets timePickerSel, slides the hour/minute wheels in and loads that slot's
 * time; finishing a wheel scroll writes the new time into the model at [selDay][timePickerSel].
 * Delete buttons reset a slot pair to "00:00", and submit validates the model and returns it with
 * result code 131. onCreate must load the model before building the views, because every init step
 * reads it.
 */
package com.calvotor.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotor.dialog.TaskDialog;
import com.calvotor.model.FenceScheduleModel;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.StringUtil;
import com.calvotor.widget.ShSwitchView;
import com.calvotor.widget.wheelview.NumericWheelAdapter;
import com.calvotor.widget.wheelview.OnWheelScrollListener;
import com.calvotor.widget.wheelview.WheelView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class FenceScheduleActivity extends SwipeBackAppCompatActivity {

	/**
	 * Duration in milliseconds of every slide animation of the picker and of the layout below it.
	 */
	private static final int ANIM_TIME1 = 300;
	private static final int ANIM_TIME2 = 400;
	@ViewInject(R.id.title_text)
	private TextView titleView;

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

	@ViewInject(R.id.layout_bottom)
	private View bottomLayout;

	@ViewInject(R.id.layout_enable_day)
	private View fEnableDay;

	@ViewInject(R.id.layout_set_repeat)
	private View setRepeatLayout;

	/**
	 * Looked up by hand inside the included fEnableDay layout in onCreate rather than injected,
	 * because it lives under a shared child id.
	 */
	private ShSwitchView fEnableDaySwitch;

	@ViewInject(R.id.pv_hour)
	private WheelView hourPView;

	@ViewInject(R.id.pv_minute)
	private WheelView minutePView;

	@ViewInject(R.id.delete_time1)
	private ImageView deleteTime1;

	@ViewInject(R.id.delete_time2)
	private ImageView deleteTime2;
	
	@ViewInject(R.id.delete_time3)
	private ImageView deleteTime3;
	
	@ViewInject(R.id.delete_time4)
	private ImageView deleteTime4;

	@ViewInject(R.id.layout_pick_time)
	private View pickTimeLayout;

	/**
	 * Slot k uses index 2k for its start and 2k+1 for its end; each index equals the column in a
	 * schedule row and is stored as the view tag.
	 */
	private CheckBox[] timeCheckBoxs = new CheckBox[8];
	/**
	 * Index 0 is Monday through 6 Sunday, matching both the schedule row and the character
	 * position in the repeat string.
	 */
	private CheckBox[] repeatCheckBoxs = new CheckBox[7];
	/**
	 * Button k clears slot pair 2k/2k+1; its elements stay null until initDelButtons runs.
	 */
	ImageView[] deleteButtons = new ImageView[4];

	/**
	 * Index of the slot the wheels currently edit, or -1 when none, in which case wheel scrolls
	 * write nothing.
	 */
	private int timePickerSel = -1;

	/**
	 * Two-digit hour and minute last loaded or scrolled, joined as "hh:mm" when a wheel stops.
	 */
	private String hh;
	private String mm;

	private FenceScheduleModel fenceScheduleModel;

	private int setLayoutHeight;

	private boolean hasSetMeasured = false;
	private boolean hasPickTimeMeasured = false;

	/**
	 * Stays 0 until PickTimeLayoutListener measures the picker, and is the distance the repeat
	 * layout slides with it.
	 */
	private int pickTimeLayoutHeight;
	private ViewTreeObserver.OnPreDrawListener pickTimeLayoutListener;
	private boolean isPickTimeLayoutShow = false;

	private String[][] tmpSchedule = new String[7][8];

	private int selDay = 0;

	/**
	 * Replaces one flag character, e.g. repeat "1000000" with position 2 and '1' becomes
	 * "1010000"; a position past the string's end throws.
	 */
	private void changeRepeat(int position, char roundType) {
		StringBuilder builder = new StringBuilder(fenceScheduleModel.getRepeat());
		builder.setCharAt(position, roundType);
		fenceScheduleModel.setRepeat(builder.toString());
	}

	private String getWeekDay(int index) {
		int resId = -1;
		switch (index) {
			case 0:
				resId = R.string.monday;
				break;
			case 1:
				resId = R.string.tuesday;
				break;
			case 2:
				resId = R.string.wednesday;
				break;
			case 3:
				resId = R.string.thursday;
				break;
			case 4:
				resId = R.string.friday;
				break;
			case 5:
				resId = R.string.saturday;
				break;
			case 6:
				resId = R.string.sunday;
				break;
		}
		// Any index outside 0..6 leaves resId at -1 and yields an empty label.
		return resId > 0 ? getApplicationContext().getString(resId) : "";
	}

	private void hideTimePicker() {
		// The flag makes a repeated hide a no-op while the picker is already hidden.
		if (isPickTimeLayoutShow) {
			isPickTimeLayoutShow = false;
			// Moves the picker up by its own height and marks it GONE only when the animation
			// ends, so it stays visible while sliding.
			TranslateAnimation translate1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
			translate1.setDuration(ANIM_TIME1);
			translate1.setInterpolator(new DecelerateInterpolator());
			translate1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					pickTimeLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			TranslateAnimation translate2 = new TranslateAnimation(0, 0, 0, -pickTimeLayoutHeight);
			translate2.setDuration(ANIM_TIME1);
			translate2.setInterpolator(new DecelerateInterpolator());
			translate2.setFillEnabled(true);
			TranslateAnimation translate3 = new TranslateAnimation(0, 0, 0, -pickTimeLayoutHeight);
			translate3.setDuration(ANIM_TIME1);
			translate3.setInterpolator(new DecelerateInterpolator());
			translate3.setFillEnabled(true);

			pickTimeLayout.startAnimation(translate1);
			// The repeat layout moves up by the measured picker height in step with the picker so
			// the two appear joined.
			setRepeatLayout.startAnimation(translate2);
		}
	}

	/**
	 * Must run after initScheduleView, because updateDeleteButtons reads timeCheckBoxs, which
	 * initTimePicker fills.
	 */
	private void initDelButtons() {
		deleteButtons[0] = deleteTime1;
		deleteButtons[1] = deleteTime2;
        deleteButtons[2]=deleteTime3;
        deleteButtons[3]=deleteTime4;
		
		// Sets each button's visibility from the current day before the buttons can be clicked.
		updateDeleteButtons();
		for (int i = 0; i < deleteButtons.length; i++) {
			deleteButtons[i].setTag(i);
			deleteButtons[i].setOnClickListener(new DeleteButtonClickListener());
		}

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
			repeatCheckBoxs[i].setTag(i);
			repeatCheckBoxs[i].setOnClickListener(new RepeatCBClickListener());
		}
	}

	/**
	 * 主要给ShceduleCB空间赋值操作
	 */
	private void initScheduleView() {
		// Always opens on Monday, row 0 of the schedule.
		tmpSchedule = fenceScheduleModel.getSchedule();
		selDay = 0;
		startTimeBox1.setText(tmpSchedule[0][0]);
		endTimeBox1.setText(tmpSchedule[0][1]);
		startTimeBox2.setText(tmpSchedule[0][2]);
		endTimeBox2.setText(tmpSchedule[0][3]);
		startTimeBox3.setText(tmpSchedule[0][4]);
		endTimeBox3.setText(tmpSchedule[0][5]);
		startTimeBox4.setText(tmpSchedule[0][6]);
		endTimeBox4.setText(tmpSchedule[0][7]);

		// Also fills timeCheckBoxs and attaches the slot listeners, which the later calls depend
		// on.
		initTimePicker(tmpSchedule[0][0]);

		initRepeatCB();
		// Checks Monday to match selDay 0 set above.
		repeatCheckBoxs[0].setChecked(true);

		fEnableDaySwitch.setOn(fenceScheduleModel.getRepeat().charAt(0) == '1');
	}

	/**
	 * Both wheels are cyclic and start at 0, so an item position equals its numeric value, e.g.
	 * position 7 on the hour wheel means hour 7.
	 */
	private void initTimePicker(String time) {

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

		hourPView.setCyclic(true);
		hourPView.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		minutePView.setCyclic(true);
		minutePView.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		OnWheelScrollListener hourListener = new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			// Only the end of a scroll commits, so a fling writes the final value once instead of
			// every intermediate hour.
			@Override
			public void onScrollingFinished(WheelView wheel) {
				int position = wheel.getCurrentItem();
				hh = StringUtil.getDoubleIntString(position);
				String time = hh + ":" + mm;
				// 根据选择的时间写入对应的时间数据和显示对应的文本框上
				if (timePickerSel >= 0 && timePickerSel < timeCheckBoxs.length) {
					fenceScheduleModel.setSchedule(time, selDay, timePickerSel);
					timeCheckBoxs[timePickerSel].setText(time);
				}
				// A slot that now differs from "00:00" gets its delete button shown again.
				updateDeleteButtons();
			}

		};
		OnWheelScrollListener minuteListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				int position = wheel.getCurrentItem();
				mm = StringUtil.getDoubleIntString(position);
				String time = hh + ":" + mm;
				// 根据选择的时间写入对应的时间数据和显示对应的文本框上
				int x = timePickerSel;
				if (timePickerSel >= 0 && timePickerSel < timeCheckBoxs.length) {
					fenceScheduleModel.setSchedule(time, selDay, x);
					timeCheckBoxs[timePickerSel].setText(time);
				}
				updateDeleteButtons();
			}

		};
		hourPView.addScrollingListener(hourListener);

		minutePView.addScrollingListener(minuteListener);
		updateDeleteButtons();
	}

	/**
	 * Clearing the selection here stops later wheel scrolls from writing into the previously
	 * edited slot.
	 */
	private void resetTimeCB() {
		timePickerSel = -1;
		for (int i = 0; i < timeCheckBoxs.length; i++) {
			timeCheckBoxs[i].setChecked(false);
		}
	}

	/**
	 * Expects "HH:MM"; for "07:45" hh becomes "07", mm "45" and the wheels move to items 7 and 45.
	 * A shorter string throws StringIndexOutOfBoundsException and non-digits throw
	 * NumberFormatException, both absorbed by TimeCBClickListener's catch.
	 */
	private void setTime(String time) {
		hh = time.substring(0, 2);
		mm = time.substring(3, 5);
		int H = Integer.parseInt(hh);
		int M = Integer.parseInt(mm);
		hourPView.setCurrentItem(H);
		minutePView.setCurrentItem(M);
		// Writes the same time back into the model for the selected slot.
		if (timePickerSel >= 0) {
			fenceScheduleModel.setSchedule(time, selDay, timePickerSel);
		}
	}

	private void setTimePickerHide() {
		resetTimeCB();
		hideTimePicker();
	}

	private void showTimePicker() {
		if (!isPickTimeLayoutShow) {
			isPickTimeLayoutShow = true;
			pickTimeLayout.setVisibility(View.VISIBLE);
			// The wheels are re-enabled here because switching day disables them.
			hourPView.setEnabled(true);
			minutePView.setEnabled(true);
			TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
			translate.setInterpolator(new DecelerateInterpolator());
			translate.setDuration(ANIM_TIME1);
			pickTimeLayout.startAnimation(translate);

			// Before the picker has been measured its height is 0, so the repeat layout is not
			// animated.
			if (pickTimeLayoutHeight != 0) {
				TranslateAnimation translate3 = new TranslateAnimation(0, 0, -pickTimeLayoutHeight, 0);
				translate3.setDuration(ANIM_TIME1);
				translate3.setFillEnabled(true);
				translate3.setInterpolator(new DecelerateInterpolator());
				setRepeatLayout.startAnimation(translate3);
			}
		}
	}

	@Event(R.id.layout_submit)
	private void submitOnClick(View v) {
		// The named cases each show their own message; any other result, the valid one included,
		// falls to default and closes the screen.
		switch (fenceScheduleModel.isCorrect()) {
			case TIME_MUST_BIG:
				TaskDialog.getInstance(activity).startGapTips(R.string.endtimeMustBigThanStarttime);
				break;
			case EMPTY_SCHEDULE:
				TaskDialog.getInstance(activity).startGapTips(R.string.scheduleEmpty);
				break;
			case NO_DAY_SELECTED:
				TaskDialog.getInstance(activity).startGapTips(R.string.scheduleNoDaySelected);
				break;
			case UNKNOWN:
				TaskDialog.getInstance(activity).startGapTips(R.string.scheduleNotCorrect);
				break;
			default:
				TaskDialog.getInstance(activity).startGapTips("Tout va bien");
				// The result must be set before finish so the caller receives the edited model.
				updateOnClick();
				this.finish();
				break;
		}
	}

	@Event(R.id.tv_back)
	private void tvbackOnClick(View v) {
		this.finish();
	}

	/**
	 * Rewrites all eight slot texts from row selDay, then at each odd (end) index i hides button
	 * i/2 when both i-1 and i are "00:00" and shows it otherwise; e.g. i=3 checks columns 2 and 3
	 * for button 1. The null checks matter because initTimePicker calls this before initDelButtons
	 * fills the array.
	 */
	private void updateDeleteButtons() {
		String[][] schedule = fenceScheduleModel.getSchedule();
		for (int i = 0; i < timeCheckBoxs.length; i++) {
			timeCheckBoxs[i].setText(schedule[selDay][i]);

			boolean ret = false;
			if (i % 2 != 0) {
				ret = (deleteButtons != null && deleteButtons[i / 2] != null);
			}
			if (ret && schedule[selDay][i].equals("00:00") && schedule[selDay][i - 1].equals("00:00")) {
				deleteButtons[i / 2].setVisibility(View.INVISIBLE);
			} else if (ret) {
				deleteButtons[i / 2].setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateOnClick() {
		Intent intent = new Intent();
		// Returns the model under the same "geo_sche" key it arrived with, with result code 131.
		intent.putExtra("geo_sche", fenceScheduleModel);
		setResult(131, intent);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reads a JSON string keyed by the model's class name: an empty string gives a default
		// model, otherwise it is parsed; on JSONException the current model stays in place.
		if (resultCode == 131) {
			String geo = data.getStringExtra(FenceScheduleModel.class.getName());
			try {
				if (geo.equals("")) {
					fenceScheduleModel = new FenceScheduleModel();
				} else {
					fenceScheduleModel = new FenceScheduleModel(new JSONObject(geo));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fence_schedule);
        x.view().inject(this);
		titleView.setText(R.string.fenceschedule);
		((TextView)fEnableDay.findViewById(R.id.textview)).setText(R.string.monday);
		fEnableDaySwitch = (ShSwitchView)fEnableDay.findViewById(R.id.switchview);
		fEnableDaySwitch.setOnSwitchStateChangeListener(new ShSwitchView.OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChange(boolean isOn) {
				changeRepeat(selDay, isOn ? '1' : '0');
			}
		});

		// 设置默认值
		selDay = 0;
		// Must be set before initScheduleView and initDelButtons, which both read the model.
		fenceScheduleModel = getIntent().getParcelableExtra("geo_sche");

		// Keeps the listener reference so PickTimeLayoutListener can remove itself once it has a
		// height.
		pickTimeLayout.getViewTreeObserver().addOnPreDrawListener(pickTimeLayoutListener=new PickTimeLayoutListener());

		initScheduleView();
		initDelButtons();

	}

	/**
	 * Tag k sets columns 2k and 2k+1 of the current day to "00:00" in the model and blanks both
	 * texts.
	 */
	private class DeleteButtonClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			int position = (Integer)(v.getTag());
			fenceScheduleModel.setSchedule("00:00",selDay,position*2);
			fenceScheduleModel.setSchedule("00:00",selDay,position*2+1);
			timeCheckBoxs[position*2].setText("");
			timeCheckBoxs[position*2+1].setText("");
			deleteButtons[position].setVisibility(View.INVISIBLE);

		}
	}



	/**
	 * Runs before every draw until the picker reports a positive measured height, then stores it,
	 * detaches itself and slides the repeat layout into place once. Returning true lets each draw
	 * proceed.
	 */
	private class PickTimeLayoutListener implements ViewTreeObserver.OnPreDrawListener {

		@Override
		public boolean onPreDraw() {
			if (hasPickTimeMeasured == false) {
				pickTimeLayoutHeight = pickTimeLayout.getMeasuredHeight();
				if (pickTimeLayoutHeight > 0) {
					try{
						pickTimeLayout.getViewTreeObserver().removeOnPreDrawListener(pickTimeLayoutListener);
					}catch (Exception e){
						e.printStackTrace();
					}
					hasPickTimeMeasured = true;
					TranslateAnimation translate3 = new TranslateAnimation(0, 0, -pickTimeLayoutHeight, 0);
					translate3.setDuration(ANIM_TIME1);
					translate3.setFillEnabled(true);
					translate3.setInterpolator(new DecelerateInterpolator());
					setRepeatLayout.startAnimation(translate3);
				}
			}
			return true;
		}
	}

	/**
	 * Switching to another day reloads the label, switch and slot texts, disables the wheels and
	 * hides the picker; clicking the current day changes nothing but the check marks.
	 */
	private class RepeatCBClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			int position = (Integer)(v.getTag());
			if (selDay != position) {
				selDay = position;
				((TextView)fEnableDay.findViewById(R.id.textview)).setText(getWeekDay(selDay));
				fEnableDaySwitch.setOn(fenceScheduleModel.getRepeat().charAt(selDay) == '1');
				for (int i = 0; i < timeCheckBoxs.length; i++) {
					timeCheckBoxs[i].setText(fenceScheduleModel.getSchedule()[position][i]);
				}
				hourPView.setEnabled(false);
				minutePView.setEnabled(false);

				updateDeleteButtons();
				setTimePickerHide();
			}
			// A click toggles the clicked box itself, so all boxes are re-set to leave exactly the
			// selected day checked, even when the current day was clicked again.
			for (int i = 0; i < repeatCheckBoxs.length; i++) {
				if (i == selDay) {
					repeatCheckBoxs[i].setChecked(true);
				} else {
					repeatCheckBoxs[i].setChecked(false);
				}
			}
		}


	}

	/**
	 * Tapping a new slot selects it, shows the picker, loads its time and leaves only that box
	 * checked; tapping the selected slot again hides the picker and clears the selection. Any
	 * exception, such as a malformed time in setTime, ends the click silently.
	 */
	private class TimeCBClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			try {
				int position = (Integer)(v.getTag());
				if (position < 0 || position >= timeCheckBoxs.length) {
					return;
				}
				if (timePickerSel != position) {
					timePickerSel = position;
					showTimePicker();
					setTime(fenceScheduleModel.getSchedule()[selDay][position]);
					for (int i = 0; i < timeCheckBoxs.length; i++) {
						if (i == position) {
							timeCheckBoxs[i].setChecked(true);
						} else {
							timeCheckBoxs[i].setChecked(false);
						}
					}
				} else {
					setTimePickerHide();
				}
			} catch (Exception e) {
			}
		}
	}


}
