/*
 * Adds swipe-back to a PreferenceActivity through a SwipeBackActivityHelper, which is created in
 * onCreate and finished in onPostCreate. Unlike the other two variants, finishing only scrolls the
 * layout out, without first converting the activity through Utils.
 */
package com.calvotor.swipebacklayout.lib.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

import com.calvotor.swipebacklayout.lib.SwipeBackLayout;
import com.calvotor.watch.R;

public class SwipeBackPreferenceActivity extends PreferenceActivity implements
		SwipeBackActivityBase {
	private SwipeBackActivityHelper mHelper;

	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		// Before onCreate mHelper is null, so an early lookup returns the plain result.
		if (v == null && mHelper != null)
			return mHelper.findViewById(id);
		return v;
	}

	@Override
	public SwipeBackLayout getSwipeBackLayout() {
		// Valid only after onCreate has built the helper.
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
