/*
 * ImageView whose display matrix is driven by a PhotoViewAttacher; each new drawable refits the
 * image through update(), which drops any zoom.
 */
package com.calvotor.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with pinch and double-tap zoom (PhotoViewAttacher).
 */
public class PhotoView extends ImageView {
	private PhotoViewAttacher mAttacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAttacher = new PhotoViewAttacher(this);
		// Covers a drawable set while the superclass constructor ran, when the attacher did not
		// exist yet.
		mAttacher.update();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// also reached from ImageView's constructor, before the attacher exists
		if (mAttacher != null)
			mAttacher.update();
	}

	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		// Must not run before construction ends, since mAttacher is set in the constructor.
		mAttacher.setOnViewTapListener(listener);
	}
}
