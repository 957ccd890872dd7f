/*
 * Only the interception step decides whether a gesture becomes a pull; once mPulling is set, this
 * layout's onTouchEvent moves the child by translation instead of letting it scroll. Subclasses
 * supply the child and the at-top test.
 */
package com.calvotor.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Wraps a refreshable view. When that view is at its top, pulling down moves it with the finger
 * (at half the distance); released past PULL_DISTANCE_DP it springs back and the
 * OnRefreshListener is called.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {
	private static final int PULL_DISTANCE_DP = 64;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final T mRefreshableView;
	private final int mTouchSlop;
	private final float mPullDistance;
	private OnRefreshListener mOnRefreshListener;
	private float mDownY;
	private boolean mPulling;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The threshold in pixels: at density 2 it is 128 px of translation, so 256 px of finger
		// travel.
		mPullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
		// Runs inside the base constructor, before the subclass constructor body, so
		// createRefreshableView must not rely on subclass fields.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its first row at the top. */
	protected abstract boolean isReadyForPull();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Needs a downward move beyond the touch slop while the child is at its top; upward or
			// short moves stay with the child.
			if (!mPulling && event.getY() - mDownY > mTouchSlop && isReadyForPull())
				mPulling = true;
			break;
		}
		// Returning true takes the rest of the gesture from the child, which then gets a cancel
		// event.
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mPulling)
			return super.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Half the finger distance, never above the resting place: 300 px down gives 150 px.
			mRefreshableView.setTranslationY(Math.max(0, (event.getY() - mDownY) / 2));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel never refreshes; only a release past the threshold does.
			boolean refresh = event.getActionMasked() == MotionEvent.ACTION_UP
					&& mRefreshableView.getTranslationY() >= mPullDistance;
			// Springs back in both cases, before the listener is called.
			mRefreshableView.animate().translationY(0).start();
			mPulling = false;
			if (refresh && mOnRefreshListener != null)
				mOnRefreshListener.onRefresh();
			break;
		}
		return true;
	}
}
