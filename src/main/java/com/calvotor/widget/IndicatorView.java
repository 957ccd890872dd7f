/*
 * Draws one dot per adapter page of a ViewPager, colouring the selected page's dot; setViewPager
 * reads the pager's current item and listens for page selections to redraw. Until a pager with an
 * adapter is attached, nothing is drawn.
 */
package com.calvotor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.calvotor.watch.R;

/**
 * Row of dots, one per page of a ViewPager, with the current page's dot highlighted.
 */
public class IndicatorView extends View {

	private ViewPager viewPager;
	private int current = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final int selectedColor;
	private final int normalColor;

	public IndicatorView(Context context) {
		this(context, null);
	}

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A 4 dp dot radius, from which the height and spacing below derive.
		radius = 4 * getResources().getDisplayMetrics().density;
		selectedColor = getResources().getColor(R.color.widget_accent);
		normalColor = getResources().getColor(R.color.widget_line);
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		current = viewPager.getCurrentItem();
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				current = position;
				invalidate();
			}
		});
		invalidate();
	}

	private int getCount() {
		return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Preferred height is two dot diameters plus padding, e.g. 32 px at density 2 with no
		// padding.
		int height = (int) (radius * 4) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count <= 0) {
			return;
		}
		float gap = radius * 3;
		// Dots are three radii apart and the row is centred: width 200, radius 4 and three dots
		// give gap 12, startX 88, centres 88, 100, 112.
		float startX = (getWidth() - (count - 1) * gap) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == current ? selectedColor : normalColor);
			canvas.drawCircle(startX + i * gap, cy, radius, paint);
		}
	}
}
