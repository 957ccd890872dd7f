/*
 * Draws and drives a horizontal step picker in which min <= progress <= max is kept after every
 * setter. Each change of min, max, progress or transformer goes through updateValueText, which
 * rebuilds the text over the thumb and redraws. onDraw places the thumb by progress's fraction of
 * min..max along an inset track. onTouchEvent maps a touch x back through the same track bounds to
 * the nearest whole step.
 */
package com.calvotor.widget.discreteseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calvotor.watch.R;

/**
 * Seek bar over whole steps from min to max. The thumb shows the current step's value as given by
 * the {@link NumericTransformer} (the step itself without one). Drag or tap to change it.
 */
public class DiscreteSeekBar extends View {

	/** Turns a step into the value shown above the thumb. */
	public interface NumericTransformer {
		int transform(int value);
	}

	private int min = 0;
	private int max = 100;
	private int progress = 0;
	private NumericTransformer transformer;
	/**
	 * Cached text drawn above the thumb, rebuilt from progress and the transformer by
	 * updateValueText.
	 */
	private String valueText = "0";

	private final float density;
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DiscreteSeekBar(Context context) {
		this(context, null);
	}

	public DiscreteSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		trackPaint.setColor(getResources().getColor(R.color.widget_line));
		trackPaint.setStrokeWidth(3 * density);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(getResources().getColor(R.color.widget_accent));
		progressPaint.setStrokeWidth(3 * density);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setColor(getResources().getColor(R.color.widget_text));
		textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Raising min above max drags max up with it, then progress is clamped again; e.g. min 0, max
	 * 100, progress 40 and setMin(150) give max 150 and progress 150.
	 */
	public void setMin(int min) {
		this.min = min;
		if (max < min) {
			max = min;
		}
		setProgress(progress);
	}

	/**
	 * Mirror of setMin: lowering max below min drags min down, and progress is re-clamped, so max
	 * 100, progress 80 and setMax(20) leave progress 20.
	 */
	public void setMax(int max) {
		this.max = max;
		if (min > max) {
			min = max;
		}
		setProgress(progress);
	}

	public int getProgress() {
		return progress;
	}

	/** Clamped to min..max. */
	public void setProgress(int value) {
		progress = Math.max(min, Math.min(max, value));
		updateValueText();
	}

	public void setNumericTransformer(NumericTransformer transformer) {
		this.transformer = transformer;
		updateValueText();
	}

	private void updateValueText() {
		valueText = String.valueOf(transformer != null ? transformer.transform(progress) : progress);
		invalidate();
	}

	private float thumbRadius() {
		return 8 * density;
	}

	private float trackLeft() {
		// Inset by the thumb radius plus half the width of four digits, so the value text centred
		// over the thumb stays inside the view at either end.
		return getPaddingLeft() + thumbRadius() + textPaint.measureText("0000") / 2;
	}

	private float trackRight() {
		return getWidth() - getPaddingRight() - thumbRadius() - textPaint.measureText("0000") / 2;
	}

	private float thumbX() {
		// With max == min the fraction is 0, which avoids dividing by zero and parks the thumb at
		// the left end.
		float fraction = max == min ? 0 : (progress - min) / (float) (max - min);
		return trackLeft() + fraction * (trackRight() - trackLeft());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (48 * density) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize((int) (200 * density), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int alpha = isEnabled() ? 255 : 110;
		// The track sits 70% down the padded area, leaving the space above it for the value text.
		float trackY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) * 0.7f;
		float x = thumbX();
		trackPaint.setAlpha(alpha);
		progressPaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
		canvas.drawLine(trackLeft(), trackY, trackRight(), trackY, trackPaint);
		canvas.drawLine(trackLeft(), trackY, x, trackY, progressPaint);
		canvas.drawCircle(x, trackY, thumbRadius(), progressPaint);
		canvas.drawText(valueText, x, trackY - thumbRadius() - 6 * density, textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the drag; ACTION_DOWN then falls
				// through, so a plain tap also sets the value.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// fall through
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float width = trackRight() - trackLeft();
			float fraction = width <= 0 ? 0 : (event.getX() - trackLeft()) / width;
			// The fraction is clamped to 0..1 and rounded to the nearest step; e.g. min 0, max 10
			// and fraction 0.46 give 0 + round(4.6) = 5.
			int value = min + Math.round(Math.max(0, Math.min(1, fraction)) * (max - min));
			if (value != progress) {
				setProgress(value);
			}
			break;
		}
		return true;
	}
}
