/*
 * RelativeLayout holding a tips TextView. initView rescales the view's size, margins and text size
 * in code, but only on screens of density exactly 1.0 or 4.0; other densities keep the XML values.
 * initView must run after the children are inflated, because it looks up the text view by id.
 */
package com.calvotor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvotor.util.MyResUtil;
import com.calvotor.watch.R;

public class NodataTipsLayout extends RelativeLayout {
	
	private static final String TAG = NodataTipsLayout.class.getSimpleName();
	private Context context;
	private TextView tipsTextView;

	public NodataTipsLayout(Context context) {
		this(context, null);
	}

	public NodataTipsLayout(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public NodataTipsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}
	
	public void initView() {
		tipsTextView = (TextView) findViewById(R.id.tv_nodata_tips);
		
		float density = MyResUtil.getScreenDensity(context);
		Log.i(TAG, "--------------density = " + density);
		// getDimensionPixelOffset truncates to whole pixels before the value is widened to float.
		float widthF = context.getResources().getDimensionPixelOffset(R.dimen.nodata_tips_tv_width);
		float heightF = context.getResources().getDimensionPixelOffset(R.dimen.nodata_tips_tv_height);
		float marginLeftF = context.getResources().getDimensionPixelOffset(R.dimen.nodata_tips_tv_left);
		float marginTopF = context.getResources().getDimensionPixelOffset(R.dimen.nodata_tips_tv_top);
		float textSizF = context.getResources().getDimensionPixelOffset(R.dimen.nodata_tips_tv_font_size);
		float multiple = 0;
		boolean isSupport = false;
		// Exact float comparison: density 1.0 divides by 1.5 (60 px becomes 40), density 4.0
		// divides by 0.75 (60 px becomes 80).
		if(density == 1.0f) {
			multiple = 1.5f;
			isSupport = true;
		} else if(density == 4.0f) {
			multiple = 3.0f/4.0f;
			isSupport = true;
		}else {
			isSupport = false;
		}
		if (isSupport) {
			LayoutParams LayoutParams = new LayoutParams((int) (widthF / multiple), (int) (heightF / multiple));
			LayoutParams.setMargins((int) (marginLeftF / multiple), (int) (marginTopF / multiple), 0, 0);
			tipsTextView.setLayoutParams(LayoutParams);
			// Uses the px unit because the size is already in pixels; sp would scale it a second
			// time.
			tipsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizF / multiple);
		}
	}

}
