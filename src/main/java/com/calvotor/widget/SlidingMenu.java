/*
 * A three-pane sliding layout: a left menu view and a right detail view sit under a center view,
 * which is scrolled sideways to uncover one of them, while a shadow layer follows it 20 pixels
 * nearer the middle. Touch events go through onInterceptTouchEvent, which decides when a
 * horizontal drag begins, then onTouchEvent, which moves and clamps the center view and, on
 * release, picks where to settle by speed or by the halfway point. animateScrollTo starts a
 * Scroller that computeScroll steps on each frame. addViews must run before any touch, show or
 * close call, because those read all three views.
 */
package com.calvotor.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.calvotor.watch.R;

/**
 * 页面左右滑动
 */
@SuppressLint("ClickableViewAccessibility")
public class SlidingMenu extends RelativeLayout {
	/**
	 * Length in milliseconds of every settle animation started by animateScrollTo.
	 */
	public final static int SCROLL_DURATION = 500;
	/**
	 * Compared with a velocity computed over 100 ms units, so 50 means 50 pixels per 100 ms, or
	 * 500 pixels per second.
	 */
	private final static int VELOCITY = 50; // 滚动速度阈值
	private int mTouchSlop;
	private Scroller mScroller = null;
	private View mMenuView;
	private View mDetailView;
	private View mSlidingView;

	private VelocityTracker mVelocityTracker;
	private float mLastMotionX, mLastMotionY;
	/**
	 * Starts true, but onInterceptTouchEvent resets it on each ACTION_DOWN, so each gesture must
	 * cross the slop again.
	 */
	private boolean mIsBeingDragged = true;
	/**
	 * Hold the direction permissions saved by showLeftView/showRightView, which restore them when
	 * the pane they opened is closed again.
	 */
	private boolean tCanSlideLeft = true;
	private boolean tCanSlideRight = false;
	/**
	 * Set only when a pane was opened through showLeftView/showRightView, so the saved permissions
	 * are restored just once.
	 */
	private boolean hasClickLeft = false;
	private boolean hasClickRight = false;

	private Context mContext;
	private int screenWidth;
	private int screenHeight;
	private RelativeLayout bgShade;
	/**
	 * 手势控制开关,默认开启
	 * */
	public boolean canSlide = true;
	// 控制左右开关
	private boolean canSlideLeft = false;
	private boolean canSlideRight = false;

	private SlidingCallback slidingCallback;

	public SlidingMenu(Context context) {
		super(context);
		init(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private int getDetailViewWidth() {
		if (mDetailView == null)
			return 0;
		return mDetailView.getWidth();
	}

	private int getMenuViewWidth() {
		if (mMenuView == null)
			return 0;
		return mMenuView.getWidth();
	}

	// 初始化
	private void init(Context context) {
		mContext = context;
		// 获取屏幕宽度
		WindowManager wm = ((Activity) context).getWindow().getWindowManager();
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		bgShade = new RelativeLayout(context);

		mScroller = new Scroller(getContext());
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop(); // 获取最小的手指滑动距离，在滑动的时候如果超过了这个范围，就说明要滑动了

		// The shadow layer covers the full screen size and is centered, so it can slide past
		// either edge.
		LayoutParams bgShadeParams = new LayoutParams(screenWidth, screenHeight);
		bgShadeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		bgShade.setLayoutParams(bgShadeParams);

	}

	/**
	 * deltaX is relative to the current scroll: at scrollX -300, a deltaX of 300 ends at 0.
	 */
	void animateScrollTo(int deltaX) {// 开启动画
		int startX = mSlidingView.getScrollX();
		mScroller.startScroll(startX, mSlidingView.getScrollY(), deltaX, mSlidingView.getScrollY(), SCROLL_DURATION);
		invalidate();
	}

	public void addViews(View mLeftView, View mCenterView, View mRightView) {
		setLeftView(mLeftView);
		setRightView(mRightView);
		setCenterView(mCenterView);
	}

	/**
	 * hideMenu is called even when the pane is not open, but the scroll only animates from the
	 * exact open position -menuWidth.
	 */
	public void closeLeftView() {
		if (slidingCallback != null) {
			slidingCallback.hideMenu();
		}
		int menuWidth = mMenuView.getWidth();
		int curScrollx = mSlidingView.getScrollX();

		if (curScrollx == -menuWidth) {
			animateScrollTo(menuWidth);
			if (hasClickLeft) {
				hasClickLeft = false;
				setCanSliding(tCanSlideLeft, tCanSlideRight);
			}
		}
	}

	/**
	 * Only animates back when scrollX equals the detail width exactly, and it makes no callback.
	 */
	public void closeRightView() {
		int detailWidth = mDetailView.getWidth();
		int curScrollx = mSlidingView.getScrollX();

		if (curScrollx == detailWidth) {
			animateScrollTo(-detailWidth);
			if (hasClickRight) {
				hasClickRight = false;
				setCanSliding(tCanSlideLeft, tCanSlideRight);
			}
		}
	}

	@Override
	public void computeScroll() {
		// Called by the framework while drawing; the invalidate keeps frames coming until the
		// Scroller is done.
		if (!mScroller.isFinished()) {
			if (mScroller.computeScrollOffset()) {
				int oldX = mSlidingView.getScrollX();
				int oldY = mSlidingView.getScrollY();
				int x = mScroller.getCurrX();
				int y = mScroller.getCurrY();
				if (oldX != x || oldY != y) {
					if (mSlidingView != null) {
						mSlidingView.scrollTo(x, y);
						// The shadow trails the center view by 20 pixels toward the middle on
						// whichever side is exposed.
						if (x < 0) {
							bgShade.scrollTo(x + 20, y);
						} else {
							bgShade.scrollTo(x - 20, y);
						}
					}
				}
				invalidate();
			}
		}
	}

	// 是否在开关中
	public Boolean isOpenCloseing() {
		// Only 0, -menuWidth and +detailWidth are treated as settled.
		int openLeftWidth = -(mMenuView.getWidth());
		int scrollX = mSlidingView.getScrollX();
		if (scrollX != openLeftWidth && scrollX != 0 && scrollX != getDetailViewWidth()) {
			return true;
		}
		return false;
	}

	// 左边栏是否打开
	public Boolean isOpenLeftView() {
		int openLeftWidth = -(mMenuView.getWidth());
		int scrollX = mSlidingView.getScrollX();
		if (scrollX == openLeftWidth) {
			return true;
		}
		return false;
	}

	// 右边栏是否打开
	public Boolean isOpenRightView() {
		int openRightWidth = mDetailView.getWidth();
		int scrollX = mSlidingView.getScrollX();
		if (scrollX == openRightWidth) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {// 监听触碰事件
		int action = ev.getAction();
		float x = ev.getX();
		float y = ev.getY();

		if (!canSlide) {
			return false;
		} else {
			// While the view is between settled positions, touches within 120 pixels of the top
			// are taken and go no further.
			if (isOpenCloseing()) {// 如果是打开状态下。禁止动画状态

				if (y <= 120) {

					return true;
				}

			}
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			mLastMotionX = x;
			mLastMotionY = y;
			mIsBeingDragged = false;
			// If both directions are allowed, the second block runs last, so the right pane is the
			// one shown.
			if (canSlideLeft) {
				mMenuView.setVisibility(View.VISIBLE);
				mDetailView.setVisibility(View.INVISIBLE);
			}
			if (canSlideRight) {
				mMenuView.setVisibility(View.INVISIBLE);
				mDetailView.setVisibility(View.VISIBLE);
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final float dx = x - mLastMotionX; // 在当前情况下moveX相对于上一次move的事件
			final float xDiff = Math.abs(dx);
			final float yDiff = Math.abs(y - mLastMotionY);
			// A drag starts only when horizontal travel exceeds the system slop and is larger than
			// the vertical travel.
			if (xDiff > mTouchSlop && xDiff > yDiff) {
				if (canSlideLeft) {
					if (mSlidingView.getScrollX() < 0) {
						// 这里先判断getScrollX()是为了让手指向反方向滑动的时候不用等到出了menu界面才有反映
						mIsBeingDragged = true;
						mLastMotionX = x;
					} else if (dx > 0) {
						// 这种情况是出了menu界面并且手指向右滑动
						mIsBeingDragged = true;
						mLastMotionX = x;
					}
				} else if (canSlideRight) {
					if (mSlidingView.getScrollX() > 0) {
						mIsBeingDragged = true;
						mLastMotionX = x;
					} else if (dx < 0) {
						mIsBeingDragged = true;
						mLastMotionX = x;
					}
				}
			}
			break;
		}
		}
		// Returning true moves the rest of the gesture into onTouchEvent.
		return mIsBeingDragged;
	}

	@Override
	@SuppressLint("Recycle")
	public boolean onTouchEvent(MotionEvent ev) {// 监听触碰事件
		if (!canSlide) {
			return true;
		}

		// The tracker is kept across gestures and fed every event that reaches here.
		if (mVelocityTracker == null) { // 记录拖动速度
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		final int action = ev.getAction();
		float x = ev.getX();
		float y = ev.getY();
		if (isOpenCloseing()) {// 如果是打开状态下。禁止动画状态

			if (y <= 120) {

				return true;
			}

		}
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			mLastMotionY = y;
			// When the left pane is fully open, a press on the menu itself returns false, so this
			// view does not take the gesture.
			if (mSlidingView.getScrollX() == -getMenuViewWidth()) {
				if (mLastMotionX < getMenuViewWidth()) {
					return false;
				}
			}
			if (mSlidingView.getScrollX() == getDetailViewWidth()) {
				// Same for the right pane: a press inside the exposed detail strip at the right
				// edge is left alone.
				if (mLastMotionX > getWidth() - getDetailViewWidth()) {
					return false;
				}
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Covers gestures that reached onTouchEvent without the intercept having started a
			// drag.
			if (!mIsBeingDragged && Math.abs(x - mLastMotionX) > mTouchSlop
					&& Math.abs(x - mLastMotionX) > Math.abs(y - mLastMotionY)) {
				mIsBeingDragged = true;
				mLastMotionX = x;
			}
			if (mIsBeingDragged) {
				// Moving the finger right gives a negative delta: last 100, now 130 gives -30, so
				// scrollX goes from 0 to -30 and uncovers the left menu.
				final float deltaX = mLastMotionX - x; // 在当前情况下moveX相对于上一次move的X的事件
				mLastMotionX = x;
				float oldScrollX = mSlidingView.getScrollX();
				float scrollX = oldScrollX + deltaX;
				// Stops a drag in an allowed direction from crossing zero into the other side.
				if (canSlideLeft && (scrollX > 0)) {
					scrollX = 0;
				}
				if (canSlideRight && (scrollX < 0)) {
					scrollX = 0;
				}
				// Keeps a leftward-opening slide within [-menuWidth, 0] so the center view never
				// moves past the menu width.
				if (deltaX < 0
						&& oldScrollX < 0) { // a left fling
					final float rightBound = -getMenuViewWidth(); // 最大左滑距离
					if (scrollX > 0) {
						scrollX = 0; // 不能滑到menu左边
					} else if (scrollX < rightBound) {
						scrollX = rightBound; // 不能滑过屏幕(其实就是最大左滑距离)
					}
				} else if (deltaX > 0
						&& oldScrollX > 0) { // a right fling
					final float leftBound = getDetailViewWidth(); // 最大右滑距离
					if (scrollX < 0) {
						scrollX = 0; // 不能滑到detail有边
					} else if (scrollX > leftBound) {
						scrollX = leftBound; // 不能滑过屏幕(其实就是最大右滑距离)
					}
				}
				if (mSlidingView != null) {
					mSlidingView.scrollTo((int) (scrollX), mSlidingView.getScrollY());
					if (scrollX < 0) {
						bgShade.scrollTo((int) scrollX + 20, mSlidingView.getScrollY());
					} else {
						bgShade.scrollTo((int) scrollX - 20, mSlidingView.getScrollY());
					}
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			if (mIsBeingDragged) {
				final VelocityTracker velocityTracker = mVelocityTracker; // 计算当前速度
				// Units of 100 ms make the velocity pixels per 100 ms, the scale of VELOCITY.
				velocityTracker.computeCurrentVelocity(100);
				float initVelocity = velocityTracker.getXVelocity();
				int scrollX = mSlidingView.getScrollX();
				int deltaX = 0;// 将要移动到某个位置的距离
				// Slow release with a 300-pixel menu: at scrollX -200, -200 < -150, so deltaX =
				// -100 and the pane opens fully. At -100 it gives deltaX 100 and the pane closes.
				if (scrollX <= 0 && canSlideLeft) {
					if (initVelocity > VELOCITY) { // 当我的手指的速率大于某个数的时候就让其自动向右滑动(无论是否超过全部可划动的一半儿)
						deltaX = -getMenuViewWidth() - scrollX;
					} else if (initVelocity < -VELOCITY) { // 当我的手指的速率大于某个数的时候就让其自动向左滑动(无论是否超过全部可划动的一半儿)
						deltaX = -scrollX;
						if (hasClickLeft) {
							hasClickLeft = false;
							setCanSliding(tCanSlideLeft, tCanSlideRight);
						}
					} else {
						// Integer division rounds toward zero, so an odd menu width leaves the
						// midpoint half a pixel toward zero.
						if (scrollX >= (-getMenuViewWidth() / 2)) {
							deltaX = -scrollX;
							if (hasClickLeft) {
								hasClickLeft = false;
								setCanSliding(tCanSlideLeft, tCanSlideRight);
							}
						} else {
							deltaX = -getMenuViewWidth() - scrollX;

						}
					}
				}
				// At scrollX 0 with both directions enabled, this block runs after the left one
				// and overrides its deltaX.
				if (scrollX >= 0 && canSlideRight) {
					if (initVelocity < -VELOCITY) {
						deltaX = getDetailViewWidth() - scrollX;
					} else if (initVelocity > VELOCITY) {
						deltaX = -scrollX;
						if (hasClickRight) {
							hasClickRight = false;
							setCanSliding(tCanSlideLeft, tCanSlideRight);
						}
					} else {
						// With a 200-pixel detail view, scrollX 120 > 100 gives deltaX 80 and
						// opens it, while scrollX 100 snaps back to 0.
						if (scrollX > (getDetailViewWidth() / 2)) {
							deltaX = getDetailViewWidth() - scrollX;
						} else {
							if (scrollX <= (getDetailViewWidth() / 2)) {
								deltaX = -scrollX;
								if (hasClickRight) {
									hasClickRight = false;
									setCanSliding(tCanSlideLeft, tCanSlideRight);
								}
							}
						}
					}
				}
				animateScrollTo(deltaX);
			}
		}
		}
		// Every event that gets here is consumed, including when sliding is turned off.
		return true;
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		postInvalidate();
	}

	// 总开关
	public void setCanSlide(boolean canSlide) { // 设置是否可以滑动
		this.canSlide = canSlide;
	}

	// 开关
	public void setCanSliding(boolean canLeft, boolean canRight) {
		canSlideLeft = canLeft;
		canSlideRight = canRight;
	}

	public void setCenterView(View view) { // 中间View
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LayoutParams lpbg = new LayoutParams(screenWidth, screenHeight);
		lpbg.addRule(RelativeLayout.CENTER_IN_PARENT);
		View bg = new View(mContext);
		// The shadow view goes into bgShade, which is added before the center view, so the center
		// view draws above it.
		bg.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_shadow));

		bgShade.addView(bg, lpbg);
		// The layout params passed here replace the ones set on bgShade in init.
		addView(bgShade, lpbg);

		addView(view, params);
		mSlidingView = view;
		mSlidingView.bringToFront();
	}

	public void setLeftView(View view) { // 设置左边的布局
		// WRAP_CONTENT means the menu's measured width sets how far the center view slides to open
		// it.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(view, params);
		mMenuView = view;
	}

	public void setRightView(View view) {// 右边导航
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(view, params);
		mDetailView = view;
	}

	// 监听
	public void setSlidingCallback(SlidingCallback callback) {
		this.slidingCallback = callback;
	}

	/**
	 * Works as a toggle: it opens from 0, closes from -menuWidth, and in any other position only
	 * logs.
	 */
	public void showLeftView() {
		int menuWidth = mMenuView.getWidth();
		int curScrollx = mSlidingView.getScrollX();
		if (curScrollx == 0) {
			if (slidingCallback != null) {
				slidingCallback.showMenu();
			}
			mMenuView.setVisibility(View.VISIBLE);
			mDetailView.setVisibility(View.INVISIBLE);
			animateScrollTo(-menuWidth);
			// Saves the current permissions and then allows only leftward sliding until this pane
			// is closed.
			tCanSlideLeft = canSlideLeft;
			tCanSlideRight = canSlideRight;
			hasClickLeft = true;
			setCanSliding(true, false);
		} else if (curScrollx == -menuWidth) {
			if (slidingCallback != null) {
				slidingCallback.hideMenu();
			}
			animateScrollTo(menuWidth);
			if (hasClickLeft) {
				hasClickLeft = false;
				setCanSliding(tCanSlideLeft, tCanSlideRight);
			}
		}
		Log.d("showLeftView", String.valueOf(curScrollx) + "--" + String.valueOf(menuWidth) + "--" + String.valueOf(hasClickLeft));
	}

	/**
	 * Mirror of showLeftView, but it calls no callback methods.
	 */
	public void showRightView() {
		int detailWidth = mDetailView.getWidth();
		int curScrollx = mSlidingView.getScrollX();
		if (curScrollx == 0) {
			mMenuView.setVisibility(View.INVISIBLE);
			mDetailView.setVisibility(View.VISIBLE);
			animateScrollTo(detailWidth);
			tCanSlideLeft = canSlideLeft;
			tCanSlideRight = canSlideRight;
			hasClickRight = true;
			setCanSliding(false, true);
		} else if (curScrollx == detailWidth) {
			animateScrollTo(-detailWidth);
			if (hasClickRight) {
				hasClickRight = false;
				setCanSliding(tCanSlideLeft, tCanSlideRight);
			}
		}

	}

	/**
	 * showMenu is called only when the left pane is opened by code, and hideMenu when it is closed
	 * by showLeftView or closeLeftView, never after a drag.
	 */
	public interface SlidingCallback {// slidingmenu向外层传递回调数值
		public void hideMenu();

		public void showMenu();
	}
}
