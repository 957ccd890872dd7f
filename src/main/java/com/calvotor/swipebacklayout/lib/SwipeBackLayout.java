package com.calvotor.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Holds an activity's content and lets the user drag it off to the right from the left edge.
 * Released past a third of the width (or flung right) it slides out and the activity finishes;
 * otherwise it slides back.
 */
public class SwipeBackLayout extends FrameLayout {
	private static final float FINISH_FRACTION = 1f / 3f;

	private Activity mActivity;
	private View mContentView;
	private final ViewDragHelper mDragHelper;
	private boolean mEnable = true;
	private int mContentLeft;

	public SwipeBackLayout(Context context) {
		this(context, null);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragHelper = ViewDragHelper.create(this, new DragCallback());
		mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
	}

	/**
	 * Moves the activity's decor child into this layout. The window background goes to the content,
	 * and the window itself becomes transparent, so a translucent window shows what lies below.
	 */
	public void attachToActivity(Activity activity) {
		mActivity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		if (decor.getChildCount() == 0)
			return;
		View decorChild = decor.getChildAt(0);
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		Drawable background = a.getDrawable(0);
		a.recycle();
		if (background != null) {
			decorChild.setBackground(background);
			activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		decor.removeView(decorChild);
		addView(decorChild);
		mContentView = decorChild;
		// first child again, so the system bar backgrounds still draw over it
		decor.addView(this, 0);
	}

	public void setEnableGesture(boolean enable) {
		mEnable = enable;
	}

	/** Colours the status bar of the activity this layout belongs to. */
	public void setStatusBarColorId(int colorId) {
		if (getContext() instanceof Activity) {
			((Activity) getContext()).getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), colorId));
		}
	}

	/** Slides the content out to the right and finishes the activity. */
	public void scrollToFinishActivity() {
		if (mContentView == null || getWidth() == 0) {
			finishActivity();
			return;
		}
		mDragHelper.smoothSlideViewTo(mContentView, getWidth(), 0);
		invalidate();
	}

	private void finishActivity() {
		if (mActivity != null && !mActivity.isFinishing()) {
			mActivity.finish();
			mActivity.overridePendingTransition(0, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!mEnable || mContentView == null)
			return false;
		try {
			return mDragHelper.shouldInterceptTouchEvent(event);
		} catch (ArrayIndexOutOfBoundsException e) {
			// multi-touch pointer ids the helper lost track of
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mEnable || mContentView == null)
			return false;
		mDragHelper.processTouchEvent(event);
		return mDragHelper.getCapturedView() != null || mDragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mContentView != null && mContentLeft != 0)
			mContentView.offsetLeftAndRight(mContentLeft - mContentView.getLeft());
	}

	@Override
	public void computeScroll() {
		if (mDragHelper.continueSettling(true))
			postInvalidateOnAnimation();
	}

	private class DragCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			return child == mContentView && mDragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
		}

		@Override
		public void onViewCaptured(View capturedChild, int activePointerId) {
			if (mActivity != null)
				Utils.convertActivityToTranslucent(mActivity);
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return getWidth();
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			return Math.max(0, Math.min(left, getWidth()));
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			return 0;
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			mContentLeft = left;
			if (left >= getWidth() && getWidth() > 0)
				finishActivity();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			int width = getWidth();
			boolean out = xvel > 0 || (xvel == 0 && releasedChild.getLeft() > width * FINISH_FRACTION);
			mDragHelper.settleCapturedViewAt(out ? width : 0, 0);
			invalidate();
		}
	}
}
