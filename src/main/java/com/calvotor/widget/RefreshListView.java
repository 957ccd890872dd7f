package com.calvotor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotor.watch.R;

/**
 * ListView with pull-down refresh: pulled down from its top past a threshold and released, it
 * shows a "loading" header and calls {@link IOnRefreshListener#OnRefresh()} (the chat loads its
 * earlier history there); {@link #onRefreshComplete()} hides the header again. Released at the
 * bottom of the list it calls {@link IOnLoadMoreListener#OnLoadMore()}.
 * The header is a list header view, so item positions given to item listeners count it as 0.
 */
public class RefreshListView extends ListView {

	private static final String TAG = RefreshListView.class.getSimpleName();

	public interface IOnRefreshListener {
		void OnRefresh();
	}

	public interface IOnLoadMoreListener {
		void OnLoadMore();
	}

	private static final int STATE_IDLE = 0;
	private static final int STATE_PULL = 1;		// pulled, not far enough to refresh
	private static final int STATE_RELEASE = 2;	// pulled far enough: refreshes when released
	private static final int STATE_REFRESHING = 3;

	private final TextView headerView;
	private final int triggerHeight;
	private int state = STATE_IDLE;
	private float downY = -1;
	private String listName = "";
	private IOnRefreshListener refreshListener;
	private IOnLoadMoreListener loadMoreListener;

	public RefreshListView(Context context) {
		this(context, null);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		triggerHeight = (int) (50 * getResources().getDisplayMetrics().density);
		headerView = new TextView(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		headerView.setTextColor(getResources().getColor(R.color.widget_text_secondary));
		headerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addHeaderView(headerView, null, false);
		setHeaderDividersEnabled(false);
	}

	/** Name of the list, used in log messages. */
	public void setListName(String listName) {
		this.listName = listName;
	}

	public void setOnRefreshListener(IOnRefreshListener listener) {
		this.refreshListener = listener;
	}

	public void setOnLoadMoreListener(IOnLoadMoreListener listener) {
		this.loadMoreListener = listener;
	}

	/** Ends a refresh (or an unfinished pull) and hides the header. */
	public void onRefreshComplete() {
		state = STATE_IDLE;
		setHeaderHeight(0);
	}

	private void setHeaderHeight(int height) {
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) headerView.getLayoutParams();
		if (lp.height != height) {
			lp.height = height;
			headerView.setLayoutParams(lp);
		}
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	private boolean isAtBottom() {
		int count = getCount();
		return count > getHeaderViewsCount() && getLastVisiblePosition() == count - 1
				&& getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getListPaddingBottom();
	}

	/** Passes a cancel to the list so that the gesture taken for the pull clicks no item. */
	private void cancelListTouch(MotionEvent event) {
		MotionEvent cancel = MotionEvent.obtain(event);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = isAtTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (refreshListener == null || state == STATE_REFRESHING) {
				break;
			}
			if (downY < 0 && isAtTop()) {
				downY = event.getY();	// reached the top during this drag
			}
			if (downY < 0) {
				break;
			}
			int pull = (int) ((event.getY() - downY) / 2);
			if (pull > 0) {
				if (state == STATE_IDLE) {
					cancelListTouch(event);
				}
				state = pull >= triggerHeight ? STATE_RELEASE : STATE_PULL;
				headerView.setText(state == STATE_RELEASE ? R.string.widget_refresh_release : R.string.widget_refresh_pull);
				setHeaderHeight(pull);
				setSelection(0);
				return true;
			}
			if (state != STATE_IDLE) {
				state = STATE_IDLE;
				setHeaderHeight(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (state == STATE_RELEASE) {
				state = STATE_REFRESHING;
				headerView.setText(R.string.widget_refresh_loading);
				setHeaderHeight(triggerHeight);
				Log.i(TAG, "---------refresh " + listName);
				refreshListener.OnRefresh();
				return true;
			}
			if (state == STATE_PULL) {
				onRefreshComplete();
				return true;
			}
			if (state == STATE_IDLE && loadMoreListener != null && isAtBottom()) {
				Log.i(TAG, "---------load more " + listName);
				loadMoreListener.OnLoadMore();
			}
			break;
		}
		return super.onTouchEvent(event);
	}
}
