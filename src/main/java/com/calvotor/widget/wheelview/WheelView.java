/*
 * Runs a vertical item picker whose state is currentItem plus scrollingOffset. Drags, flings and
 * animated moves all end in doScroll, which adds to the offset and turns each whole item height
 * into a step of currentItem through setCurrentItem, so change listeners fire during the scroll.
 * Drags feed doScroll from onTouchEvent, while flings and snaps run a Scroller that computeScroll
 * reads each frame. When motion stops, justify snaps onto the nearest item. finishScrolling then
 * resets the offset and tells the scroll listeners, which startScrolling told once at the start.
 */
package com.calvotor.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.calvotor.watch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel: shows the current item in the middle with its neighbours above and below,
 * scrolls by drag and fling, and settles on one item. Items come from a {@link WheelAdapter}.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 5;
	private static final int JUSTIFY_DURATION = 200;

	/** Text size in pixels of the items around the current one. */
	public int ITEMS_TEXT_SIZE;
	/** Text size in pixels of the current item. */
	public int VALUE_TEXT_SIZE;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private String label;
	private boolean drawLeftBar = false;

	// Pixels the items are shifted down from their resting place while scrolling.
	private int scrollingOffset = 0;
	private boolean isScrolling = false;
	/**
	 * True while the Scroller runs a snap (from justify or an animated setCurrentItem) rather than
	 * a fling, so computeScroll ends scrolling when it stops instead of snapping again.
	 */
	private boolean justifying = false;
	private float lastTouchY;
	/**
	 * The Scroller reports absolute positions, so only the difference since the previous frame is
	 * passed to doScroll.
	 */
	private int lastScrollerY;
	private final Scroller scroller;
	/**
	 * Created on a touch's first event and released on ACTION_UP or ACTION_CANCEL; computeScroll
	 * waits for it to be null before snapping.
	 */
	private VelocityTracker velocityTracker;
	private final int minFlingVelocity;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final int valueColor;
	private final int itemsColor;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().scaledDensity;
		VALUE_TEXT_SIZE = (int) (24 * density);
		ITEMS_TEXT_SIZE = (int) (18 * density);
		scroller = new Scroller(context);
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		valueColor = getResources().getColor(R.color.widget_text);
		itemsColor = getResources().getColor(R.color.widget_text_secondary);
		linePaint.setColor(getResources().getColor(R.color.widget_line));
		linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	/** Keeps the current index, moved back onto the last item if the new adapter is shorter. */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int count = getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// Out-of-range indices wrap only on a cyclic wheel; e.g. count 10 and index -1 give
			// ((-1 % 10) + 10) % 10 = 9. A non-cyclic wheel ignores them.
			index = ((index % count) + count) % count;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	/** With animated, the wheel scrolls to the item and tells the scrolling listeners. */
	public void setCurrentItem(int index, boolean animated) {
		if (!animated || getItemsCount() == 0) {
			setCurrentItem(index);
			return;
		}
		scroller.forceFinished(true);
		startScrolling();
		justifying = true;
		lastScrollerY = 0;
		// A positive distance shifts the items down, which doScroll turns into lower indices, so
		// currentItem - index points the right way; e.g. from 2 to 5 with 40px items the wheel
		// scrolls -120px over 400 ms.
		scroller.startScroll(0, 0, 0, (currentItem - index) * getItemHeight(), JUSTIFY_DURATION * 2);
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/** Text drawn to the right of the current item, e.g. a unit. */
	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	/** Draws a vertical separator along the left edge. */
	public void setDrawLeftBar(boolean drawLeftBar) {
		this.drawLeftBar = drawLeftBar;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int getItemHeight() {
		int h = getHeight() / VISIBLE_ITEMS;
		// Before layout the height is 0, so this falls back to the same 1.6 x value size per item
		// that onMeasure asks for.
		return h > 0 ? h : (int) (VALUE_TEXT_SIZE * 1.6f);
	}

	/** Item text for an index, wrapped when cyclic; null outside the range otherwise. */
	private String getItemText(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return null;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return null;
			}
			index = ((index % count) + count) % count;
		}
		return adapter.getItem(index);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		textPaint.setTextSize(VALUE_TEXT_SIZE);
		float widest = 0;
		for (int i = 0; i < getItemsCount(); i++) {
			String text = adapter.getItem(i);
			if (text != null) {
				widest = Math.max(widest, textPaint.measureText(text));
			}
		}
		if (label != null) {
			textPaint.setTextSize(ITEMS_TEXT_SIZE);
			// The label's width and its gap are counted on both sides, since the value stays
			// centred and the label is drawn to its right.
			widest += 2 * (textPaint.measureText(label) + VALUE_TEXT_SIZE / 4);
		}
		int width = (int) widest + VALUE_TEXT_SIZE + getPaddingLeft() + getPaddingRight();
		int height = (int) (VALUE_TEXT_SIZE * 1.6f) * VISIBLE_ITEMS;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = getItemHeight();
		int width = getWidth();
		int centerX = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight()) / 2;
		int centerY = getHeight() / 2;
		int alpha = isEnabled() ? 255 : 110;

		// Band around the current item.
		canvas.drawLine(0, centerY - itemHeight / 2, width, centerY - itemHeight / 2, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2, width, centerY + itemHeight / 2, linePaint);
		if (drawLeftBar) {
			canvas.drawLine(0, 0, 0, getHeight(), linePaint);
		}

		// Draws three items each way, one more than the two visible neighbours, so an item sliding
		// in from the edge is drawn while scrolling.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int k = -half; k <= half; k++) {
			String text = getItemText(currentItem + k);
			if (text == null) {
				continue;
			}
			float y = centerY + k * itemHeight + scrollingOffset;
			// Whichever item's centre lies within half an item of the middle gets the value style,
			// so the highlight moves as soon as an item crosses the band.
			boolean isValue = Math.abs(y - centerY) < itemHeight / 2f;
			textPaint.setTextSize(isValue ? VALUE_TEXT_SIZE : ITEMS_TEXT_SIZE);
			textPaint.setColor(isValue ? valueColor : itemsColor);
			textPaint.setAlpha(alpha);
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			canvas.drawText(text, centerX, y - (fm.ascent + fm.descent) / 2, textPaint);
		}

		if (label != null && getItemsCount() > 0) {
			String value = getItemText(currentItem);
			textPaint.setTextSize(VALUE_TEXT_SIZE);
			float valueWidth = value == null ? 0 : textPaint.measureText(value);
			textPaint.setTextSize(ITEMS_TEXT_SIZE);
			textPaint.setColor(valueColor);
			textPaint.setAlpha(alpha);
			float labelWidth = textPaint.measureText(label);
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			canvas.drawText(label, centerX + valueWidth / 2 + VALUE_TEXT_SIZE / 4 + labelWidth / 2,
					centerY - (fm.ascent + fm.descent) / 2, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getItemsCount() == 0) {
			// With nothing to show it returns false, so the gesture goes to other views.
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// A touch stops any fling or snap in place; the wheel stays there until the finger
			// moves or lifts.
			scroller.forceFinished(true);
			justifying = false;
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			int dy = (int) (event.getY() - lastTouchY);
			// lastTouchY moves on only once a whole pixel has been used, so slow sub-pixel moves
			// add up instead of being lost to the int cast.
			if (dy != 0) {
				startScrolling();
				doScroll(dy);
				lastTouchY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Velocity is in pixels per second; nulling the tracker below lets computeScroll act
			// again.
			velocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			if (isScrolling && Math.abs(velocity) > minFlingVelocity) {
				lastScrollerY = 0;
				// The fling has effectively no bounds of its own; doScroll stops it at the ends of
				// a non-cyclic wheel.
				scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
				invalidate();
			} else if (isScrolling) {
				justify();
			}
			break;
		}
		return true;
	}

	private void startScrolling() {
		if (!isScrolling) {
			isScrolling = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	/** Moves the items by delta pixels, stepping the current item each time a whole item passes. */
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int itemHeight = getItemHeight();
		scrollingOffset += delta;
		// Integer division truncates toward zero, so after the subtraction the offset stays under
		// one item height either way; e.g. 40px items, currentItem 5 and offset 95 give 2 steps,
		// item 3 and offset 15.
		int steps = scrollingOffset / itemHeight;
		int pos = currentItem - steps;
		if (cyclic) {
			pos = ((pos % count) + count) % count;
		} else if (pos < 0) {
			// At the ends of a non-cyclic wheel only the steps that reach item 0 or the last item
			// are taken.
			steps = currentItem;
			pos = 0;
		} else if (pos >= count) {
			steps = currentItem - count + 1;
			pos = count - 1;
		}
		scrollingOffset -= steps * itemHeight;
		if (!cyclic) {
			// No dragging past the first or the last item.
			if (pos == 0 && scrollingOffset > 0) {
				// Stopping the Scroller here ends a fling at the edge, after which computeScroll
				// snaps.
				scrollingOffset = 0;
				scroller.forceFinished(true);
			} else if (pos == count - 1 && scrollingOffset < 0) {
				scrollingOffset = 0;
				scroller.forceFinished(true);
			}
		}
		setCurrentItem(pos);
		invalidate();
	}

	/** Scrolls the rest of the way onto the nearest item. */
	private void justify() {
		int itemHeight = getItemHeight();
		int delta;
		// Snaps to whichever item is nearer; past half an item the rest runs through doScroll into
		// one more step. E.g. with 40px items, offset 25 gives delta 15 and offset 10 gives -10.
		if (scrollingOffset > itemHeight / 2) {
			delta = itemHeight - scrollingOffset;
		} else if (scrollingOffset < -itemHeight / 2) {
			delta = -itemHeight - scrollingOffset;
		} else {
			delta = -scrollingOffset;
		}
		if (delta == 0) {
			finishScrolling();
			return;
		}
		justifying = true;
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, delta, JUSTIFY_DURATION);
		invalidate();
	}

	private void finishScrolling() {
		justifying = false;
		scrollingOffset = 0;
		invalidate();
		if (isScrolling) {
			isScrolling = false;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	@Override
	public void computeScroll() {
		// Called by the framework while drawing; it does nothing unless a drag, fling or snap is
		// under way.
		if (!isScrolling) {
			return;
		}
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			doScroll(y - lastScrollerY);
			lastScrollerY = y;
			if (!scroller.isFinished()) {
				postInvalidateOnAnimation();
				return;
			}
		}
		// Once the Scroller stops and the finger is up, a finished snap ends scrolling, and
		// anything else, such as a fling, is snapped first.
		if (scroller.isFinished() && velocityTracker == null) {
			if (justifying) {
				finishScrolling();
			} else {
				justify();
			}
		}
	}
}
