package com.calvotor.widget.materialcalendarview;

/**
 * Told when the user taps a day in a {@link MaterialCalendarView}.
 */
public interface OnDateChangedListener {

	void onDateChanged(MaterialCalendarView widget, CalendarDay date);
}
