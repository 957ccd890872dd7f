package com.calvotor.swipebacklayout.lib.app;

import android.app.Activity;
import android.view.View;

import com.calvotor.swipebacklayout.lib.SwipeBackLayout;

/**
 * Gives an activity a SwipeBackLayout: created in onCreate, put around the content in
 * onPostCreate (once the content view exists).
 */
public class SwipeBackActivityHelper {
	private final Activity mActivity;
	private SwipeBackLayout mSwipeBackLayout;

	public SwipeBackActivityHelper(Activity activity) {
		mActivity = activity;
	}

	public void onActivityCreate() {
		mSwipeBackLayout = new SwipeBackLayout(mActivity);
	}

	public void onPostCreate() {
		mSwipeBackLayout.attachToActivity(mActivity);
	}

	public <T extends View> T findViewById(int id) {
		if (mSwipeBackLayout != null)
			return mSwipeBackLayout.findViewById(id);
		return null;
	}

	public SwipeBackLayout getSwipeBackLayout() {
		return mSwipeBackLayout;
	}
}
