/*
 * Button that keeps the Context it was built with so it can load drawables through MyResUtil. It
 * can set a plain background resource, or build a pressed/normal state-list background from two
 * resource ids.
 */
package com.calvotor.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.calvotor.util.MyResUtil;

public class MyButton extends Button {

	private Context context;
	
	public MyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
	}
	
	/**
	 * The resource is used as is, so any pressed look must come from the resource itself.
	 */
	public void setBtnSelector(int resIdNormal) {
		setBackgroundResource(resIdNormal);
	}
	
	@SuppressLint("NewApi")
	public void setBtnSelector(int resIdNormal, int resIdPressed) {
		/* 第一步：新建选择器项目，这里使用的是背景 */
		StateListDrawable listDrawable = new StateListDrawable();
		
		/* 第二步：分别设置按下和正常两种状态下的图片 */
		/* 作用就是 设置正常情况下背景，然后设置选中情况下选择，然后添加进去 */
		listDrawable.addState(
				new int[]{android.R.attr.state_pressed}, 
				MyResUtil.getDrawableFromId(context, resIdPressed)
		);
		// The empty state set matches every state, and a state list picks the first matching
		// entry. This entry must therefore follow the pressed one, or pressed would never show.
		listDrawable.addState(
				new int[]{}, 
				MyResUtil.getDrawableFromId(context, resIdNormal)
		);

		setBackground(listDrawable);
	}

}
