/*
 * Builds one equal-width TextView tab per adapter page when setViewPager is called, and keeps them
 * in step with the pager through a page-change listener: scrolling moves the underline bar drawn
 * in dispatchDraw, and selecting a page recolours the titles. Tab backgrounds come from an
 * optional ColorStyle that can be set before or after the tabs exist. Tabs are built only in
 * setViewPager, from the adapter as it is then.
 */
package com.calvotor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvotor.watch.R;

/**
 * Row of tabs for a ViewPager, one per page, titled by the adapter's page titles. Tapping a tab
 * shows its page; a bar under the tabs follows the pager as it scrolls.
 */
public class PagerSlidingTabStrip extends LinearLayout {

	private ViewPager pager;
	private ColorStyle tabBackground;
	/**
	 * Left page of the current scroll and the fraction of the way to the next page; together they
	 * place the bar.
	 */
	private int currentPosition = 0;
	private float currentOffset = 0f;
	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight;
	private final int selectedColor;
	private final int textColor;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
		indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
		selectedColor = getResources().getColor(R.color.widget_accent);
		textColor = getResources().getColor(R.color.widget_text);
		indicatorPaint.setColor(selectedColor);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		currentPosition = pager.getCurrentItem();
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Updated on every scroll frame, so the bar slides while the title colour changes
				// only once a page is selected.
				currentPosition = position;
				currentOffset = positionOffset;
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				updateTabColors(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		notifyDataSetChanged();
	}

	/** Background of each tab: the normal colour, and the pressed colour while touched. */
	public void setTabBackground(ColorStyle style) {
		// Kept for tabs built later and applied to those already present.
		this.tabBackground = style;
		for (int i = 0; i < getChildCount(); i++) {
			applyBackground(getChildAt(i));
		}
	}

	private void notifyDataSetChanged() {
		removeAllViews();
		// A pager without an adapter yields no tabs; every child added here is a TextView, which
		// updateTabColors relies on.
		int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			CharSequence title = pager.getAdapter().getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setSingleLine();
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			applyBackground(tab);
			// Zero width with weight 1 gives each tab an equal share of the row.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		updateTabColors(pager.getCurrentItem());
	}

	private void applyBackground(View tab) {
		// Without a style the tab keeps its default background.
		if (tabBackground == null) {
			return;
		}
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(getResources().getColor(tabBackground.getPressedId())));
		drawable.addState(new int[] {}, new ColorDrawable(getResources().getColor(tabBackground.getNormalId())));
		tab.setBackground(drawable);
	}

	private void updateTabColors(int selected) {
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == selected ? selectedColor : textColor);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}
		// Clamped to the last tab in case the pager reports a position past the tabs.
		View tab = getChildAt(Math.min(currentPosition, getChildCount() - 1));
		float left = tab.getLeft();
		float right = tab.getRight();
		if (currentOffset > 0f && currentPosition < getChildCount() - 1) {
			View next = getChildAt(currentPosition + 1);
			// Interpolates toward the next tab: tabs 100 px wide at 0, 100, 200 with position 0
			// and offset 0.25 put the bar from 25 to 125.
			left += (next.getLeft() - left) * currentOffset;
			right += (next.getRight() - right) * currentOffset;
		}
		// The 3 dp bar runs along the bottom edge and is drawn after the children, so it lies over
		// them.
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
	}
}
