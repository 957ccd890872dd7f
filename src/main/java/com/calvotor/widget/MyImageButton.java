/*
 * ImageButton that swaps its foreground image, not its background, between pressed and normal
 * drawables loaded through MyResUtil, using the Context kept at construction.
 */
package com.calvotor.widget;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.calvotor.util.MyResUtil;

public class MyImageButton extends ImageButton {

	private Context context;
	
	public MyImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyImageButton(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
	}
	
	public void setBtnSelector(int resIdNormal, int resIdPressed) {
		/* 第一步：新建选择器项目 */
		StateListDrawable listDrawable = new StateListDrawable();
		
		/* 第二步：分别设置按下和正常两种状态下的图片 */
		/* 作用就是 设置正常情况下背景，然后设置选中情况下选择，然后添加进去 */
		listDrawable.addState(
				new int[]{android.R.attr.state_pressed}, 
				MyResUtil.getDrawableFromId(context, resIdPressed)
		);
		// Added after the pressed entry because the empty state set matches everything and the
		// first match wins.
		listDrawable.addState(
				new int[]{}, 
				MyResUtil.getDrawableFromId(context, resIdNormal)
		);

		// Setting the image rather than the background leaves the button's own background
		// untouched.
		setImageDrawable(listDrawable);

	}

}
