/*
 * LinearLayout that behaves exactly like its parent but logs at info level on every child draw,
 * layout pass, size change, touch and layout request. This makes it possible to trace when and how
 * often the hierarchy is laid out and drawn. Touch interception is passed through unchanged.
 */
package com.calvotor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {
	private static final String TAG = MyLinearLayout.class.getSimpleName();
	
	public MyLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public MyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Called for each child on every frame, so this line logs very often while anything
		// animates.
		Log.i(TAG, "====================drawChild");
		return super.drawChild(canvas, child, drawingTime);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Pure pass-through; it changes no interception behaviour.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// top and bottom show vertical shifts of this layout inside its parent.
		Log.i(TAG, "====================onLayout" + "---top = " + t + "---bottom = " + b + "----changed = " + changed);
		super.onLayout(changed, l, t, r, b);
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Comparing h with oldh shows how much height the layout gained or lost.
		Log.i(TAG, "====================onSizeChanged" + "---h = " + h + "---oldh = " + oldh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i(TAG, "====================onTouchEvent");
		return super.onTouchEvent(event);
	}

	@Override
	public void requestLayout() {
		// Logged before delegating, so every request appears, including ones made while a layout
		// is already pending.
		Log.i(TAG, "====================requestLayout");
		super.requestLayout();
	}

}
