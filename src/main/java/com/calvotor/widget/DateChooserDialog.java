/*
 * Dialog with three wheels for year, month and day that lets the user pick a date and reports it
 * through DateDialogCallback. The constructor wires the buttons and calls init, which parses the
 * starting date string, falls back to today when any part is 0, and builds the wheels. Year items
 * map 0 to 1900 up to 150 for 2050, month and day items are zero-based, and the year and month
 * listeners rebuild the day wheel for the current month length. Confirm converts items back to
 * calendar values; cancel and the Back key go to the callback.
 */
package com.calvotor.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.StringUtil;
import com.calvotor.watch.R;
import com.calvotor.widget.wheelview.NumericWheelAdapter;
import com.calvotor.widget.wheelview.OnWheelChangedListener;
import com.calvotor.widget.wheelview.OnWheelScrollListener;
import com.calvotor.widget.wheelview.WheelView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DateChooserDialog extends Dialog implements
		android.view.View.OnClickListener {
	private static final String TAG = DateChooserDialog.class.getSimpleName();

	public static final int[] days = new int[] { 0, 3, 0, 1, 0, 1, 0, 0, 1, 0,
			1, 0 };
	private WheelView wv_year, wv_month, wv_day;
	/**
	 * Starting year, month and day parsed from the date string; 0 means not parsed and triggers
	 * the fallback to today in setDatePickerView.
	 */
	private int sp_year = 0, sp_month = 0, sp_day = 0;
	private int mYear = 2015, mMonth = 1, mDay = 1;
	private String date = "";
	private Context context;
	DateDialogCallback callback;

	/**
	 * The content view must be set before init, because init and the button wiring look up the
	 * wheels and buttons by id in it; the window is centered and given the dialog animation.
	 */
	public DateChooserDialog(Context context, int contentViewID, int themeID,
			String date, DateDialogCallback callback) {
		super(context, themeID);
		setContentView(contentViewID);
		findViewById(R.id.dialog_btn_sure).setOnClickListener(this);
		findViewById(R.id.dialog_btn_cancel).setOnClickListener(this);
		this.context = context;
		this.date = date;
		this.callback = callback;
		Window window = this.getWindow();
		window.setGravity(Gravity.CENTER);	
		window.setWindowAnimations(R.style.dialog_anim);
		init();
		Log.e(TAG, "----------------------init finish");
	}

	private String getDayOfWeek(int year, int month, int day,
			Context context) {
		Calendar sNowCalendar = Calendar.getInstance();
		sNowCalendar.set(Calendar.YEAR, year);
		// Calendar months are zero-based, so month 3 is stored as 2; the resulting weekday is
		// mapped to its localized name string.
		sNowCalendar.set(Calendar.MONTH, month - 1);
		sNowCalendar.set(Calendar.DAY_OF_MONTH, day);
		String weekDay = "";
		int day_of_week = sNowCalendar.get(Calendar.DAY_OF_WEEK);
		switch (day_of_week) {
		case Calendar.MONDAY:
			weekDay = context.getString(R.string.monday);
			break;
		case Calendar.TUESDAY:
			weekDay = context.getString(R.string.tuesday);
			break;
		case Calendar.WEDNESDAY:
			weekDay = context.getString(R.string.wednesday);
			break;
		case Calendar.THURSDAY:
			weekDay = context.getString(R.string.thursday);
			break;
		case Calendar.FRIDAY:
			weekDay = context.getString(R.string.friday);
			break;
		case Calendar.SATURDAY:
			weekDay = context.getString(R.string.saturday);
			break;
		case Calendar.SUNDAY:
			weekDay = context.getString(R.string.sunday);
			break;
		}
		return weekDay;
	}

	private void init() {
		// A null or empty date becomes 20100101 before parsing.
		if (StringUtil.isEmpty(date)) {
			date = "20100101";
		}
		if (date != null) {
			int[] birthdayArray = MyTimeUtils
					.getBirthdayArray(date, true);
			// If the array is null or shorter than three, the exception is swallowed and the unset
			// parts stay 0, which setDatePickerView turns into today's date.
			try {
				sp_year = birthdayArray[0];
				sp_month = birthdayArray[1];
				sp_day = birthdayArray[2];
			} catch (Exception e) {
			}
		}
		setDatePickerView();
	}

	/**
	 * 是否闰年
	 * 
	 * @param year
	 *            年
	 */
	public static boolean isLeapYear(int year) {
		// Gregorian rule: 2016 and 2000 are leap years (2000 is divisible by 400), while 1900 is
		// not (divisible by 100 but not by 400).
		return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
	}

	public static int monthDays(int year, int month) {
		if (month == 2) {
			if (isLeapYear(year)) {
				return 2;
			} else {
				return 3;
			}
		} else {
			return days[month - 1];
		}
	}

	private void setDatePickerView() {
		// Any zero part replaces all three with today's date; Calendar.MONTH is zero-based, hence
		// the +1.
		if (sp_year == 0 || sp_month == 0 || sp_day == 0) {
			Calendar c = Calendar.getInstance();
			sp_year = c.get(Calendar.YEAR);
			sp_month = c.get(Calendar.MONTH) + 1;
			sp_day = c.get(Calendar.DAY_OF_MONTH);
		}
		initDateTimePicker(sp_year, sp_month, sp_day);
	}

	public void initDateTimePicker(int year, int month, int day) {
		// 添加大小月月份并将其转换为list,方便之后的判断
		String[] months_big = { "1", "3", "5", "7", "8", "10", "12" };
		String[] months_little = { "4", "6", "9", "11" };

		final List<String> list_big = Arrays.asList(months_big);
		final List<String> list_little = Arrays.asList(months_little);
		// 年

		wv_year = (WheelView) findViewById(R.id.year);
		// The year wheel covers 1900 to 2050 inclusive, 151 items, so the item index is year minus
		// 1900; for example 2015 is item 115.
		wv_year.setAdapter(new NumericWheelAdapter(1900, 2050));
		wv_year.setLabel("Ann\u00e9e");// 添加文字
		wv_year.setCurrentItem(year - 1900);// 初始化时显示的数据

		wv_year.setDrawLeftBar(true);

		wv_year.setCyclic(true);

		// 月
		wv_month = (WheelView) findViewById(R.id.month);
		wv_month.setAdapter(new NumericWheelAdapter(1, 12));
		wv_month.setCyclic(true);
		wv_month.setLabel("Mois");
		// Month items are 0 to 11, so month 6 is item 5.
		wv_month.setCurrentItem(month - 1);
		wv_day = (WheelView) findViewById(R.id.day);
		wv_day.setLabel("Jour");
		wv_day.setCyclic(true);

		int height = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		// Text size is about 4% of screen height, with integer division first: a 1920px display
		// gives 1920/100 = 19, times 4 = 76 for the selected value and 38 for the other items.
		int textsize = height / 100 * 4;
		wv_day.VALUE_TEXT_SIZE = textsize;
		wv_day.ITEMS_TEXT_SIZE = textsize / 2;
		wv_month.VALUE_TEXT_SIZE = textsize;
		wv_month.ITEMS_TEXT_SIZE = textsize / 2;
		wv_year.VALUE_TEXT_SIZE = textsize;
		wv_year.ITEMS_TEXT_SIZE = textsize / 2;

		// 判断大小月及是否闰年,用来确定"日"的数据
		if (list_big.contains(String.valueOf(month))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 31));
		} else if (list_little.contains(String.valueOf(month))) {
			wv_day.setAdapter(new NumericWheelAdapter(1, 30));
		} else {
			// 闰年
			if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0)
				wv_day.setAdapter(new NumericWheelAdapter(1, 29));
			else
				wv_day.setAdapter(new NumericWheelAdapter(1, 28));
		}
		// Day items are zero-based, so day 10 is item 9.
		wv_day.setCurrentItem(day - 1);

		OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int year_num = newValue + 1900;
				int year_item = wv_year.getCurrentItem();
				int month_item = wv_month.getCurrentItem();
				// Items 0 and 150 are the ends of the year range, 1900 and 2050; month wrapping is
				// turned off there, and day wrapping too when the month is also at the matching
				// end (January 1900 or December 2050).
				if (year_item == 0 || year_item == 150) {
					wv_month.setCyclic(false);
				} else {
					wv_month.setCyclic(true);
				}
				if ((year_item == 0 && month_item == 0)
						|| (year_item == 150 && month_item == wv_month
								.getAdapter().getItemsCount() - 1)) {
					wv_day.setCyclic(false);
				} else {
					wv_day.setCyclic(true);
				}
				// Rebuilds the day range for the current month, with the new year used for the
				// February check: moving from 2016 to 2017 with February selected shrinks the day
				// wheel from 29 to 28 days.
				if (list_big.contains(String.valueOf(wv_month.getCurrentItem() + 1))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(wv_month
						.getCurrentItem() + 1))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					if ((year_num % 4 == 0 && year_num % 100 != 0)
							|| year_num % 400 == 0) {
						wv_day.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						wv_day.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}

			}
		};
		OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Converts the month item 0 to 11 into a calendar month 1 to 12 for the list
				// lookups.
				int month_num = newValue + 1;
				// 判断大小月及是否闰年,用来确定"日"的数据
				int year_item = wv_year.getCurrentItem();
				int month_item = wv_month.getCurrentItem();
				if ((year_item == 0 && month_item == 0)
						|| (year_item == 150 && month_item == wv_month
								.getAdapter().getItemsCount() - 1)) {
					wv_day.setCyclic(false);
				} else {
					wv_day.setCyclic(true);
				}
				if (list_big.contains(String.valueOf(month_num))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (list_little.contains(String.valueOf(month_num))) {
					wv_day.setAdapter(new NumericWheelAdapter(1, 30));
				} else {
					// The February leap check uses the current year item plus 1900.
					if (((wv_year.getCurrentItem() + 1900) % 4 == 0 && (wv_year
							.getCurrentItem() + 1900) % 100 != 0)
							|| (wv_year.getCurrentItem() + 1900) % 400 == 0) {
						wv_day.setAdapter(new NumericWheelAdapter(1, 29));
					} else {
						wv_day.setAdapter(new NumericWheelAdapter(1, 28));
					}
				}

			}
		};
		OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		};
		OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {

			}

			public void onScrollingFinished(WheelView wheel) {
				// Redraws the day wheel once month scrolling stops, since its adapter may have
				// been replaced during the scroll.
				wv_day.invalidate();

			}
		};
		// Listeners are attached only after the initial items are set, so the setup above does not
		// run through them.
		wv_year.addChangingListener(wheelListener_year);
		wv_month.addChangingListener(wheelListener_month);
		wv_month.addScrollingListener(wheelScrollListener);
		wv_day.addChangingListener(wheelListener_day);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_btn_sure:
			if (callback != null) {
				// Item indexes convert back to calendar values: year item 115, month item 5 and
				// day item 9 give 2015, 6 and 10.
				int year = wv_year.getCurrentItem() + 1900;
				int month = wv_month.getCurrentItem() + 1;
				int day = wv_day.getCurrentItem() + 1;
				callback.confirm(year, month, day);
			}
			// The dialog is dismissed even when no callback is set.
			dismiss();
			break;
		case R.id.dialog_btn_cancel:
			if (callback != null) {
				callback.cancel();
			}
			dismiss();
			break;
		}
	}

	/*
	 * 返回键交给回调处理
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consuming Back skips the dialog's default cancel, so it stays open unless the callback
		// dismisses it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (callback != null) {
				callback.back();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void setBirthday(String date) {
		int[] dateArryy = MyTimeUtils.getBirthdayArray(
				date, true);
		// A null or wrong-length result falls back to 1 January 2015 before the wheels are
		// positioned.
		if (dateArryy == null || dateArryy.length != 3) {
			dateArryy = new int[] { 2015, 1, 1 };
		}
		wv_year.setCurrentItem(dateArryy[0] - 1900, false);
		wv_month.setCurrentItem(dateArryy[1] - 1, false);
		wv_day.setCurrentItem(dateArryy[2] - 1, false);
	}

	public void setBtnText(String confirm, String cancel) {
		// A null or empty string keeps the label already in the layout.
		if (confirm != null && !confirm.equals("")) {
			((Button) findViewById(R.id.dialog_btn_sure)).setText(confirm);
		}
		if (cancel != null && !cancel.equals("")) {
			((Button) findViewById(R.id.dialog_btn_cancel)).setText(cancel);
		}
	}

	public void setTitle(String title) {
		((TextView) findViewById(R.id.titleText)).setText(title);
	}

	@Override
	public void setTitle(int title_res) {
		((TextView) findViewById(R.id.titleText)).setText(title_res);
	}

	public void setBtnText(int confirm, int cancel) {
		// A resource id of 0 keeps the label already in the layout.
		if (confirm != 0) {
			((Button) findViewById(R.id.dialog_btn_sure)).setText(confirm);
		}
		if (cancel != 0) {
			((Button) findViewById(R.id.dialog_btn_cancel)).setText(cancel);
		}
	}

	/**
	 * confirm receives calendar values with month 1 to 12; cancel comes from the cancel button and
	 * back from the Back key, and the dialog dismisses itself only for confirm and cancel.
	 */
	public interface DateDialogCallback {
		public void confirm(int year, int month, int day);

		public void back();

		public void cancel();
	}

}
