/*
 * ViewPager whose paging can be switched off by either of two flags. It also records the
 * horizontal distance from the last intercepted touch to the latest handled touch, for callers to
 * read.
 */
package com.calvotor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {
	private static final String TAG = MyViewPager.class.getSimpleName();
	private boolean isScrollable = true;
	private boolean forbidScroll = false;
	
	private int lastX = 0;
	private int offsetX = 0;
	
	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 滑动使能
	public void setScrollable(boolean scrollable) {
		isScrollable = scrollable;
	}

	public boolean isScrollable() {
		return isScrollable;
	}
	
	public boolean isForbidScroll() {
		return forbidScroll;
	}

	public void setForbidScroll(boolean forbidScroll) {
		this.forbidScroll = forbidScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Recorded on every intercepted event, even while paging is off, so offsetX stays
		// measurable.
		lastX = (int) event.getX();
		// Paging runs only when both flags allow it.
		if (isScrollable && !forbidScroll) {
			return super.onInterceptTouchEvent(event);
		} else {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// E.g. lastX 100 and getX 40 give -60, a leftward move.
		offsetX = (int) event.getX() - lastX;
		if (isScrollable && !forbidScroll) {
			return super.onTouchEvent(event);
		} else {
			// Returning false leaves the event unconsumed, so it goes back to the parent.
			return false;
		}
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

}
