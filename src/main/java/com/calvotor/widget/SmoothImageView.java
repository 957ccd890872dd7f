package com.calvotor.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that zooms its image from a thumbnail's place on screen to fill the view
 * ({@link #transformIn()}) and back ({@link #transformOut()}), fading a black background in and
 * out with it. The listener hears mode 1 when the zoom-in ends and mode 2 when the zoom-out ends.
 */
public class SmoothImageView extends ImageView {

	public interface TransformListener {
		void onTransformComplete(int mode);
	}

	private static final int STATE_TRANSFORM_IN = 1;
	private static final int STATE_TRANSFORM_OUT = 2;
	private static final int DURATION = 300;

	private int originalWidth;
	private int originalHeight;
	private int originalLocationX;
	private int originalLocationY;
	private int bgAlphaMax = 255;
	private int state = 0;
	private float fraction = 0f;	// 0 = at the thumbnail, 1 = filling the view
	private TransformListener transformListener;
	private final int[] location = new int[2];
	private ValueAnimator transformAnimator;

	public SmoothImageView(Context context) {
		this(context, null);
	}

	public SmoothImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Size and on-screen position of the thumbnail the image zooms from and back to. */
	public void setOriginalInfo(int width, int height, int locationX, int locationY) {
		originalWidth = width;
		originalHeight = height;
		originalLocationX = locationX;
		originalLocationY = locationY;
	}

	/** Alpha (0-255) of the black background when the image fills the view. */
	public void setBgAlphaMax(int alpha) {
		bgAlphaMax = alpha;
	}

	public void setOnTransformListener(TransformListener listener) {
		transformListener = listener;
	}

	public void transformIn() {
		startTransform(STATE_TRANSFORM_IN, 0f, 1f);
	}

	public void transformOut() {
		startTransform(STATE_TRANSFORM_OUT, 1f, 0f);
	}

	private void startTransform(final int mode, float from, float to) {
		if (transformAnimator != null && transformAnimator.isRunning()) {
			transformAnimator.cancel();
			from = fraction;
		}
		state = mode;
		ValueAnimator animator = ValueAnimator.ofFloat(from, to);
		transformAnimator = animator;
		animator.setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				fraction = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled && transformListener != null) {
					transformListener.onTransformComplete(mode);
				}
			}
		});
		fraction = from;
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (state == 0 || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			super.onDraw(canvas);
			return;
		}
		canvas.drawColor(Color.argb((int) (bgAlphaMax * fraction), 0, 0, 0));

		float dw = drawable.getIntrinsicWidth();
		float dh = drawable.getIntrinsicHeight();
		// The thumbnail's rect in this view's coordinates, where the image is centre-cropped.
		getLocationOnScreen(location);
		float startLeft = originalLocationX - location[0];
		float startTop = originalLocationY - location[1];
		float startScale = Math.max(originalWidth / dw, originalHeight / dh);
		// The whole view, where the image fits centred.
		float endScale = Math.min(getWidth() / dw, getHeight() / dh);

		float left = startLeft * (1 - fraction);
		float top = startTop * (1 - fraction);
		float width = originalWidth + (getWidth() - originalWidth) * fraction;
		float height = originalHeight + (getHeight() - originalHeight) * fraction;
		float scale = startScale + (endScale - startScale) * fraction;

		canvas.save();
		canvas.clipRect(left, top, left + width, top + height);
		canvas.translate(left + (width - dw * scale) / 2, top + (height - dh * scale) / 2);
		canvas.scale(scale, scale);
		drawable.setBounds(0, 0, (int) dw, (int) dh);
		drawable.draw(canvas);
		canvas.restore();
	}
}
