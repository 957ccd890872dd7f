package com.calvotor.pulltorefresh;

import android.widget.AbsListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Lets the SwipeRefreshLayout start a refresh only while its list shows the top of its first row,
 * so scrolling back up inside the list does not trigger one.
 */
public class SwpipeListViewOnScrollListener implements AbsListView.OnScrollListener {
	private final SwipeRefreshLayout mSwipeLayout;

	public SwpipeListViewOnScrollListener(SwipeRefreshLayout swipeLayout) {
		mSwipeLayout = swipeLayout;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		boolean atTop = view.getChildCount() == 0
				|| (firstVisibleItem == 0 && view.getChildAt(0).getTop() >= view.getPaddingTop());
		mSwipeLayout.setEnabled(atTop);
	}
}
