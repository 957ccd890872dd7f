/*
 * Same swipe-back wiring as the AppCompat variant, built on BaseFragmentActivity. onCreate builds
 * the SwipeBackActivityHelper and colours the status bar, and onPostCreate lets the helper finish
 * its setup. The swipe-back interface methods forward to the helper's SwipeBackLayout.
 */
package com.calvotor.swipebacklayout.lib.app;

import android.os.Bundle;
import android.view.View;

import com.calvotor.swipebacklayout.lib.SwipeBackLayout;
import com.calvotor.swipebacklayout.lib.Utils;
import com.calvotor.watch.BaseFragmentActivity;
import com.calvotor.watch.R;

public class SwipeBackFragmentActivity extends BaseFragmentActivity implements
		SwipeBackActivityBase {
	private SwipeBackActivityHelper mHelper;

	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		// Views not found in the normal hierarchy are looked up through the helper, but only once
		// onCreate has created it.
		if (v == null && mHelper != null)
			return mHelper.findViewById(id);
		return v;
	}

	@Override
	public SwipeBackLayout getSwipeBackLayout() {
		// Valid only after onCreate; mHelper is null before that.
		return mHelper.getSwipeBackLayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = new SwipeBackActivityHelper(this);
		mHelper.onActivityCreate();
		getSwipeBackLayout().setStatusBarColorId(R.color.title_bg);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mHelper.onPostCreate();
	}

	/**
	 * 当前View 结束，销毁
	 */
	@Override
	public void scrollToFinishActivity() {
		Utils.convertActivityToTranslucent(this);
		getSwipeBackLayout().scrollToFinishActivity();
	}

	/**
	 * 滑动返回是否可用
	 */
	@Override
	public void setSwipeBackEnable(boolean enable) {
		getSwipeBackLayout().setEnableGesture(enable);
	}

}
