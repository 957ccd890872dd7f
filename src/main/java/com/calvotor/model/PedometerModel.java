/*
 * Holds one day's step count together with its date and weekday labels, both derived from the same
 * time string by MyTimeUtils.
 */
package com.calvotor.model;

import android.content.Context;

import com.calvotor.util.MyTimeUtils;

public class PedometerModel {
    public String week = "";
    public String date = "";
    public int count = 0;

    public int getWalkS() {
        return count;
    }

    /**
     * Sets both labels from one string, so week always matches date.
     */
    public void setDate(String timeOutString,Context context) {
        this.date = MyTimeUtils.convertToMMDD(timeOutString, null);
        this.setWeek(timeOutString,context);
    }

    private void setWeek(String timeOutString,Context context) {
        this.week = MyTimeUtils.getWeekStr(timeOutString,context);
    }
}
