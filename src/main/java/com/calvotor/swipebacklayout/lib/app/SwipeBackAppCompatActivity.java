/*
 * Activity base that adds swipe-back to BaseAppCompatActivity by handing the work to a
 * SwipeBackActivityHelper built in onCreate. onCreate creates the helper and sets the layout's
 * status bar colour, and onPostCreate then passes control back to the helper. The interface
 * methods forward to the helper's SwipeBackLayout.
 */
package com.calvotor.swipebacklayout.lib.app;

import android.os.Bundle;
import android.view.View;

import com.calvotor.swipebacklayout.lib.SwipeBackLayout;
import com.calvotor.swipebacklayout.lib.Utils;
import com.calvotor.watch.BaseAppCompatActivity;
import com.calvotor.watch.R;

/**
 * @ClassName:     SwipeBackAppCompatActivity
 * @PackageName:   com.calvotor.swipebacklayout.lib.app
 * @Description:     滑动返回使用AppCompatActivity
 */
public class SwipeBackAppCompatActivity extends BaseAppCompatActivity implements
		SwipeBackActivityBase {
	private SwipeBackActivityHelper mHelper;

	@Override
	public <T extends View> T findViewById(int id) {
		T v = super.findViewById(id);
		// mHelper is still null before onCreate, so an earlier lookup returns the plain null
		// result instead of throwing.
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
		// Utils converts the activity before the layout scrolls out. The preference variant skips
		// this step.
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
