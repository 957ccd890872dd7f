/*
 * Draws a month grid in eight equal rows (title with arrows, weekday names, six weeks) and turns
 * taps into month moves or day selection. The month field holds the first day of the shown month;
 * dayAt, canMove and the drawing read it, while showMonth and the arrow taps change it. Optional
 * minimum and maximum days grey out the days outside them and block their selection. They also
 * disable an arrow once the month in that direction holds no allowed day.
 */
package com.calvotor.widget.materialcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calvotor.watch.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Month calendar: a title row with previous/next arrows, a row of weekday names and six week
 * rows. Days between the minimum and maximum date can be tapped; the tapped day becomes the
 * selected one and is reported to the {@link OnDateChangedListener}.
 */
public class MaterialCalendarView extends View {

	private static final int ROWS = 8;	// title, weekday names, six weeks

	private final Calendar month = Calendar.getInstance();	// first day of the shown month
	/**
	 * Taken from the default calendar; it fixes which weekday opens column 0 in both the name row
	 * and the day grid.
	 */
	private final int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
	private final String[] weekdayNames = new DateFormatSymbols().getShortWeekdays();
	private final SimpleDateFormat titleFormat = new SimpleDateFormat("LLLL yyyy", Locale.getDefault());
	private CalendarDay selectedDate;
	private CalendarDay minimumDate;
	private CalendarDay maximumDate;
	private OnDateChangedListener listener;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int textColor;
	private final int disabledColor;

	public MaterialCalendarView(Context context) {
		this(context, null);
	}

	public MaterialCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textColor = getResources().getColor(R.color.widget_text);
		disabledColor = getResources().getColor(R.color.widget_text_secondary);
		circlePaint.setColor(getResources().getColor(R.color.widget_accent));
		textPaint.setTextAlign(Paint.Align.CENTER);
		showMonth(month);
	}

	public void setOnDateChangedListener(OnDateChangedListener listener) {
		this.listener = listener;
	}

	/** Selects the day and shows its month; the listener is not told. */
	public void setSelectedDate(Date date) {
		selectedDate = CalendarDay.from(date);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		showMonth(calendar);
	}

	public void setMinimumDate(Calendar calendar) {
		minimumDate = CalendarDay.from(calendar);
		invalidate();
	}

	public void setMaximumDate(Calendar calendar) {
		maximumDate = CalendarDay.from(calendar);
		invalidate();
	}

	private void showMonth(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		int monthOfYear = calendar.get(Calendar.MONTH);
		month.clear();
		month.set(year, monthOfYear, 1);
		invalidate();
	}

	private boolean isEnabledDay(CalendarDay day) {
		return (minimumDate == null || day.compareTo(minimumDate) >= 0)
				&& (maximumDate == null || day.compareTo(maximumDate) <= 0);
	}

	/** Day shown in week row 0..5, column 0..6, or null where the cell is outside the month. */
	private CalendarDay dayAt(int row, int column) {
		// lead counts the cells before day 1 in the first week row; e.g. weeks starting on Sunday
		// (1) and a month starting on Wednesday (4) give (4 - 1 + 7) % 7 = 3, so row 0, column 3
		// holds day 1.
		int lead = (month.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
		int day = row * 7 + column - lead + 1;
		if (day < 1 || day > month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			return null;
		}
		return new CalendarDay(month.get(Calendar.YEAR), month.get(Calendar.MONTH), day);
	}

	private boolean canMove(int months) {
		Calendar target = (Calendar) month.clone();
		target.add(Calendar.MONTH, months);
		if (months < 0 && minimumDate != null) {
			// Going back, the last day of the earlier month is checked, since that month has an
			// allowed day only if its end is on or after the minimum.
			target.set(Calendar.DAY_OF_MONTH, target.getActualMaximum(Calendar.DAY_OF_MONTH));
			return CalendarDay.from(target).compareTo(minimumDate) >= 0;
		}
		if (months > 0 && maximumDate != null) {
			// Going forward, the target is already day 1 of the later month, so it has an allowed
			// day only if that start is on or before the maximum.
			return CalendarDay.from(target).compareTo(maximumDate) <= 0;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = resolveSize((int) (7 * 44 * density), widthMeasureSpec);
		// Cells are at most 44dp and shrink to fit seven across the resolved width; the height
		// asks for eight such rows.
		int rowHeight = Math.min(width / 7, (int) (44 * density));
		setMeasuredDimension(width, resolveSize(rowHeight * ROWS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cellWidth = getWidth() / 7f;
		float rowHeight = getHeight() / (float) ROWS;
		textPaint.setTextSize(rowHeight * 0.36f);
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Shifting the baseline by half of ascent plus descent centres each text on its row's
		// middle.
		float textShift = -(fm.ascent + fm.descent) / 2;

		// Title row with the arrows.
		textPaint.setFakeBoldText(true);
		textPaint.setColor(textColor);
		canvas.drawText(titleFormat.format(month.getTime()), getWidth() / 2f, rowHeight / 2 + textShift, textPaint);
		textPaint.setColor(canMove(-1) ? textColor : disabledColor);
		canvas.drawText("<", cellWidth / 2, rowHeight / 2 + textShift, textPaint);
		textPaint.setColor(canMove(1) ? textColor : disabledColor);
		canvas.drawText(">", getWidth() - cellWidth / 2, rowHeight / 2 + textShift, textPaint);
		textPaint.setFakeBoldText(false);

		// Weekday names.
		textPaint.setColor(disabledColor);
		for (int column = 0; column < 7; column++) {
			// Maps a column to a Calendar weekday constant, which also indexes getShortWeekdays;
			// e.g. with Monday (2) first, column 0 gives 2 and column 6 gives (1 + 6) % 7 + 1 = 1,
			// Sunday.
			int weekday = (firstDayOfWeek - 1 + column) % 7 + 1;
			canvas.drawText(weekdayNames[weekday], cellWidth * (column + 0.5f), rowHeight * 1.5f + textShift, textPaint);
		}

		// Days.
		for (int row = 0; row < 6; row++) {
			for (int column = 0; column < 7; column++) {
				CalendarDay day = dayAt(row, column);
				if (day == null) {
					continue;
				}
				float cx = cellWidth * (column + 0.5f);
				float cy = rowHeight * (row + 2.5f);
				boolean selected = selectedDate != null && day.compareTo(selectedDate) == 0;
				if (selected) {
					canvas.drawCircle(cx, cy, Math.min(cellWidth, rowHeight) * 0.42f, circlePaint);
				}
				// Selected days are white on the accent circle; other days outside the
				// minimum..maximum range use the secondary colour.
				textPaint.setColor(selected ? Color.WHITE : isEnabledDay(day) ? textColor : disabledColor);
				canvas.drawText(String.valueOf(day.day), cx, cy + textShift, textPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		// Only the lift acts, but every event returns true so the view keeps receiving the gesture
		// through to ACTION_UP.
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int column = (int) (event.getX() / (getWidth() / 7f));
			int row = (int) (event.getY() / (getHeight() / (float) ROWS));
			if (column < 0 || column > 6) {
				return true;
			}
			if (row == 0) {
				// In the title row, column 0 is the previous arrow and column 6 the next one; the
				// other columns hold the title and do nothing.
				int move = column == 0 ? -1 : column == 6 ? 1 : 0;
				if (move != 0 && canMove(move)) {
					month.add(Calendar.MONTH, move);
					invalidate();
				}
			} else if (row >= 2 && row < ROWS) {
				// Row 1, the weekday names, is skipped, and rows 2..7 map to week rows 0..5. Empty
				// cells and days outside the range are ignored, and this is the only path that
				// tells the listener.
				CalendarDay day = dayAt(row - 2, column);
				if (day != null && isEnabledDay(day)) {
					selectedDate = day;
					invalidate();
					if (listener != null) {
						listener.onDateChanged(this, day);
					}
				}
			}
		}
		return true;
	}
}
