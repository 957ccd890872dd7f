package com.calvotor.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calvotor.watch.R;

/**
 * On/off switch: a rounded track with a round thumb that sits right when on. A tap toggles it
 * and tells the {@link OnSwitchStateChangeListener}; a disabled switch is drawn faded and ignores
 * taps.
 */
public class ShSwitchView extends View {

	public interface OnSwitchStateChangeListener {
		void onSwitchStateChange(boolean isOn);
	}

	private static final int ANIMATION_DURATION = 200;

	private boolean on = false;
	private float position = 0f;	// thumb position, 0 = off (left) to 1 = on (right)
	private ValueAnimator animator;
	private OnSwitchStateChangeListener listener;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final int onColor;
	private final int offColor;

	public ShSwitchView(Context context) {
		this(context, null);
	}

	public ShSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onColor = getResources().getColor(R.color.widget_accent);
		offColor = getResources().getColor(R.color.widget_line);
		setClickable(true);
	}

	public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
		this.listener = listener;
	}

	/** Sets the state without animation and without telling the listener. */
	public void setOn(boolean on) {
		setOn(on, false, false);
	}

	/**
	 * @param animated slide the thumb instead of jumping
	 * @param notify   tell the listener when the state changes
	 */
	public void setOn(boolean on, boolean animated, boolean notify) {
		boolean changed = this.on != on;
		this.on = on;
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		float target = on ? 1f : 0f;
		if (animated && position != target) {
			animator = ValueAnimator.ofFloat(position, target);
			animator.setDuration(ANIMATION_DURATION);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					position = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			animator.start();
		} else {
			position = target;
			invalidate();
		}
		if (changed && notify && listener != null) {
			listener.onSwitchStateChange(on);
		}
	}

	@Override
	public boolean performClick() {
		super.performClick();
		if (isEnabled()) {
			setOn(!on, true, true);
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (51 * density), widthMeasureSpec),
				resolveSize((int) (31 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float radius = height / 2;
		int alpha = isEnabled() ? 255 : 110;

		// Track, blending from the off colour to the on colour as the thumb moves.
		paint.setColor(blend(offColor, onColor, position));
		paint.setAlpha(alpha);
		rect.set(left, top, left + width, top + height);
		canvas.drawRoundRect(rect, radius, radius, paint);

		// Thumb.
		float inset = Math.max(1f, height * 0.07f);
		float cx = left + radius + position * (width - 2 * radius);
		paint.setColor(Color.WHITE);
		paint.setAlpha(alpha);
		canvas.drawCircle(cx, top + radius, radius - inset, paint);
	}

	private static int blend(int from, int to, float fraction) {
		return Color.rgb(
				(int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
				(int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
				(int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
	}
}
