/*
 * ScrollView with a rubber-band pull. When the finger pulls down farther than the current scroll
 * offset, it drags its first child by a third of the finger travel and a separate top view by a
 * sixth, then animates both back over 200 ms on release. Both onInterceptTouchEvent and
 * onTouchEvent feed each event into commOnTouchEvent. That method locks the pull direction in
 * State and remembers the child's resting bounds in normal. If the top view moved more than 50 px,
 * onTurn fires on release. setTopView must be called before touches arrive, because ACTION_DOWN
 * reads the top view.
 */
package com.calvotor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

@SuppressLint("ClickableViewAccessibility")
public class MyReboundScrollView extends ScrollView {
	
	private final String TAG = MyReboundScrollView.class.getSimpleName();
	// 上拉, 下拉, 初始
	private enum State {
		UP, DOWN, NOMAL
	}
	
	private State state;
	private View inner;
	private float initTouchY, touchY, deltaY;
	private int initTop, initBottom;
	private int current_Top, current_Bottom;
	/**
	 * Resting bounds of the first child while a drag is active; empty means no drag, which
	 * isNeedAnimation relies on.
	 */
	private Rect normal = new Rect();
	/**
	 * While true, onTouchEvent consumes events so the ScrollView itself does not scroll during the
	 * pull.
	 */
	private boolean shutTouch = false;
	private boolean isMoveing = false;

	private boolean enabled = true;
	
	private onTurnListener turnListener;
	private View topView;
	
	public MyReboundScrollView(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
		state = State.NOMAL;
	}

	public void animation() {
		// The layout is reset right after, so the animation starts at the dragged distance and
		// eases to 0. E.g. initTop 0 and current_Top 60 start the top view 60 px down.
		TranslateAnimation translateAnimation = new TranslateAnimation(0.0F, 0.0F, Math.abs(initTop - current_Top), 0.0F);
		translateAnimation.setDuration(200L);
		topView.startAnimation(translateAnimation);
		topView.layout(topView.getLeft(), initTop, topView.getRight(), initBottom);
		TranslateAnimation localTranslate = new TranslateAnimation(0.0F, 0.0F, inner.getTop(), this.normal.top);
		localTranslate.setDuration(200L);
		inner.startAnimation(localTranslate);
		inner.layout(normal.left, normal.top, normal.right, normal.bottom);
		// Clearing normal ends the drag, so the next release does not animate again.
		normal.setEmpty();
		// The top view moves deltaY/6, so 50 px here needs just over 300 px of finger travel.
		if (current_Top > initTop + 50 && turnListener != null) {
			turnListener.onTurn();
		}
	}
	
	public void commOnTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (isNeedAnimation()) {
				animation();
			}
			// Direction is unlocked only back at the top; otherwise the previous state persists
			// into the next gesture.
			if (getScrollY() == 0) {
				state = State.NOMAL;
			}
			isMoveing = false;
			touchY = 0;
			shutTouch = false;
			break;
		case MotionEvent.ACTION_DOWN:
			this.initTouchY = event.getY();
			current_Top = initTop = topView.getTop();
			current_Bottom = initBottom = topView.getBottom();
			break;
		case MotionEvent.ACTION_MOVE:
			touchY = event.getY();
			deltaY = touchY - initTouchY;
			// The first move after NOMAL fixes the direction for the rest of the gesture.
			if (deltaY < 0f && state == State.NOMAL) {
				state = State.UP;
			} else if (deltaY > 0f && state == State.NOMAL) {
				state = State.DOWN;
			}
			if (state == State.UP) {
				deltaY = deltaY < 0f ? deltaY : 0f;
				isMoveing = false;
				shutTouch = false;
			} else if (state == State.DOWN) {
				// The drag starts once the finger travel passes the scroll offset; at scroll 0 any
				// downward move counts.
				if (getScrollY() <= deltaY) {
					shutTouch = true;
					isMoveing = true;
				}
				// Clamps upward travel to 0 so the child is never dragged above its resting place.
				deltaY = deltaY < 0f ? 0f : deltaY;
			}
			if (isMoveing) {
				// Captured once per drag, so every move offsets from the same resting bounds
				// rather than accumulating.
				if (this.normal.isEmpty()) {
					this.normal.set(inner.getLeft(), inner.getTop(),
							inner.getRight(), inner.getBottom());
				}
				// E.g. deltaY 90 moves the child 30 px and the top view 15 px.
				float offset = deltaY / 3.0F;
				inner.layout(normal.left, (int) (normal.top + offset), normal.right,
						(int) (normal.bottom + offset));
				offset = deltaY / 6.0F;
				current_Top = (int) (initTop + offset);
				current_Bottom = (int) (initBottom + offset);
				topView.layout(topView.getLeft(), current_Top,
						topView.getRight(), current_Bottom);
			}
			break;
		}
	}

	public boolean isNeedAnimation() {
		return !normal.isEmpty();
	}

	protected void onFinishInflate() {
		// Only the first child is dragged; with no children, inner stays null and touch handling
		// skips the pull logic.
		if (getChildCount() > 0)
			this.inner = getChildAt(0);
	}
	
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (inner != null) {
			commOnTouchEvent(event);
		}
		return super.onInterceptTouchEvent(event);
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		if (inner != null) {
			commOnTouchEvent(event);
		}

		// Consuming here keeps ScrollView from also handling the pull.
		if (shutTouch) {
			return true;
		}
		return super.onTouchEvent(event);

	}
	
	public void setTopView(View topView) {
		this.topView = topView;
	}
	
	public void setTurnListener(onTurnListener turnListener) {
		this.turnListener = turnListener;
	}
	
	public interface onTurnListener {

		public void onTurn();
	}
}
