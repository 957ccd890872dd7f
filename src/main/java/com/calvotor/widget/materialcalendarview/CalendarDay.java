package com.calvotor.widget.materialcalendarview;

import java.util.Calendar;
import java.util.Date;

/**
 * One day of the calendar (year, 0-based month, day of month).
 */
public final class CalendarDay {

	final int year;
	final int month;
	final int day;

	CalendarDay(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	static CalendarDay from(Calendar calendar) {
		return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
	}

	static CalendarDay from(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return from(calendar);
	}

	/** Midnight (local time) at the start of this day. */
	public Date getDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day);
		return calendar.getTime();
	}

	/** Negative, zero or positive as this day is before, on or after other. */
	int compareTo(CalendarDay other) {
		return (year * 10000 + month * 100 + day) - (other.year * 10000 + other.month * 100 + other.day);
	}
}
