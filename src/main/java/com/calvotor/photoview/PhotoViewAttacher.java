/*
 * Combines two matrices: mBaseMatrix fits the drawable into the padded view and mSuppMatrix holds
 * the user's zoom and pan. applyMatrix multiplies them into mDrawMatrix, clamps the result and
 * sets it on the view. Touch events feed both detectors, whose callbacks post changes onto
 * mSuppMatrix and then call applyMatrix. update() rebuilds the base, clears the supplement, and
 * runs again whenever the view's size changes.
 */
package com.calvotor.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zoom for an ImageView drawn through its matrix: the image is fitted into the view, then pinch
 * zooms between 1x and MAX_SCALE, double tap toggles 1x / MID_SCALE, dragging pans a zoomed image,
 * a single tap goes to the OnViewTapListener and a long press to the view's long-click listener.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
	private static final float MID_SCALE = 2f;
	private static final float MAX_SCALE = 4f;

	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	private final ImageView mImageView;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	/**
	 * Scratch array for getScale, reused to avoid allocating on every gesture step.
	 */
	private final float[] mValues = new float[9];
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	private OnViewTapListener mViewTapListener;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.addOnLayoutChangeListener(this);
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// The wanted scale is clamped, then turned back into a factor: at 3.5x with factor
				// 1.5 the target 5.25 becomes 4, so the factor applied is 4 / 3.5, about 1.14.
				float target = Math.max(1f, Math.min(scale * factor, MAX_SCALE));
				factor = target / scale;
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mViewTapListener != null)
					mViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScale();
				// At 1x the factor is 2, giving 2x; at 3x it is 1/3, back to 1x. Exactly MID_SCALE
				// also returns to 1x.
				float factor = (scale < MID_SCALE ? MID_SCALE : 1f) / scale;
				mSuppMatrix.postScale(factor, factor, e.getX(), e.getY());
				applyMatrix();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				mImageView.performLongClick();
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// While a pinch runs, panning is skipped so the two gestures do not both move the
				// image.
				if (mScaleDetector.isInProgress())
					return false;
				// distanceX and distanceY are the previous minus the current position, so they are
				// negated to follow the finger.
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		mViewTapListener = listener;
	}

	/** Fits the current drawable into the view again and drops any zoom. */
	public void update() {
		Drawable d = mImageView.getDrawable();
		int viewW = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
		int viewH = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		// Without an intrinsic size or before layout the base stays identity; the next size change
		// calls update again.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && viewW > 0 && viewH > 0) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, viewW, viewH), Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		// Only the x scale is read; every postScale uses equal x and y factors and translations
		// leave it unchanged, so it is the zoom relative to the fitted size.
		return mValues[Matrix.MSCALE_X];
	}

	/** Keeps the image on screen (centred where smaller than the view), then draws it. */
	private void applyMatrix() {
		Drawable d = mImageView.getDrawable();
		if (d != null) {
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mSuppMatrix);
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mDrawMatrix.mapRect(rect);
			int viewW = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
			int viewH = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
			// The correction goes into mSuppMatrix so it persists into the next gesture, not just
			// this frame.
			mSuppMatrix.postTranslate(boundDelta(rect.left, rect.right, viewW), boundDelta(rect.top, rect.bottom, viewH));
		}
		// Rebuilt after the correction so the drawn matrix includes it.
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mImageView.setImageMatrix(mDrawMatrix);
	}

	/**
	 * Returns the shift that keeps one axis in bounds. Image 200 wide in a 300 view starting at
	 * 10: (300 - 200) / 2 - 10 = 40, centring it at 50. Image from 20 to 620: -20 pins the left
	 * edge. Image from -400 to 200: 100 pins the right edge.
	 */
	private static float boundDelta(float start, float end, int size) {
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// While zoomed, the image keeps the drag instead of a pager or list around it.
		if (v.getParent() != null)
			v.getParent().requestDisallowInterceptTouchEvent(getScale() > 1f || event.getPointerCount() > 1);
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Only a size change refits; a move at the same size keeps the current zoom.
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
			update();
	}
}
