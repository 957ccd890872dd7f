/*
 * Shows the photos of one capture conversation, read from the local database on worker threads and
 * applied on the main thread. Opening the screen resets the conversation's unread count, then
 * loads the newest 20 photos. A pull loads up to 20 older photos in front of the list, and a
 * "bcGetLateLocalMsg" broadcast appends those newer than the last one shown. messageList is kept
 * in id order, oldest first, and its first and last ids are the anchors for the next load. A
 * result of 122 from the photo viewer removes the deleted entry.
 */
package com.calvotor.watch;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvotor.adapter.CheckCaptureAdapter;
import com.calvotor.model.AllMessageModel;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.MyToast;
import com.calvotor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 查看抓拍
 * Lists the photos the watch sent to this user (the CAPTURE conversation), read from the local
 * database 20 at a time: a pull loads older ones, and "bcGetLateLocalMsg" appends new ones.
 */
@SuppressLint("HandlerLeak")
public class CheckCaptureActivity extends SwipeBackAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
	@ViewInject(R.id.title_text)
	private TextView titleView;
	@ViewInject(R.id.swipe_container)
	private SwipeRefreshLayout swipeLayout;
	@ViewInject(R.id.listView)
	private ListView mListView;
	private CheckCaptureAdapter mAdapter;
	private NativeReceiver mReceiver;
	private boolean isRefresh = false;
	/**
	 * The type is fixed to CAPTURE. It supplies the default group and the type used to reset the
	 * unread count.
	 */
	private final int msgType = Constant.MessageType.CAPTURE.getCode();
	private String deviceId = "";
	private String userId = "";
	private String msgAdapterId = "";
	private List<AllMessageModel> messageList = new ArrayList<AllMessageModel>();
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_capture);
		x.view().inject(this);
		titleView.setText(R.string.adapter_capture_title);
		String group = getIntent().getStringExtra("group");
		// Without a group extra, the CAPTURE category name from msgTypeToGroup is used, so
		// msgAdapterId is never empty.
		if (StringUtil.isEmpty(group)) {
			group = StringUtil.msgTypeToGroup(msgType);
		}
		msgAdapterId = StringUtil.convertGroupString(group);
		deviceId = app.getDeviceModel().deviceId;
		userId = app.getUserModel().userId;

		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
		mAdapter = new CheckCaptureAdapter(this);
		mAdapter.setData(messageList);
		mListView.setAdapter(mAdapter);

		IntentFilter filter = new IntentFilter();
		filter.addAction("bcGetLateLocalMsg");
		mReceiver = new NativeReceiver();
		// The receiver is registered before the first load, so a broadcast that arrives during it
		// triggers another load whose duplicates are dropped.
		app.lbm.registerReceiver(mReceiver, filter);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 清空未读数
				SWApplication.getMyDbUtils().updateConversationWithGroup(deviceId, msgAdapterId, msgType, 0);
				app.sendBroadcastMsg("bcRefreshConversation");
			}
		}).start();
		loadMessages(-1, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mReceiver is null only if onCreate stopped before registering it.
		if (mReceiver != null) {
			app.lbm.unregisterReceiver(mReceiver);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Event(R.id.tvback)
	private void tvbackOnClick(View v) {
		finish();
	}

	/**
	 * ShowListImageActivity answers 122 with the position of a photo the user deleted there.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the viewer's delete result is handled. A missing position (-1) is ignored.
		if (resultCode == 122 && data != null) {
			int position = data.getIntExtra("position", -1);
			if (position != -1) {
				mAdapter.deleteMessage(position, data.getStringExtra("imagePath"));
			}
		}
	}

	/*
	 * 下拉刷新: older photos
	 */
	@Override
	public void onRefresh() {
		// The flag blocks a second pull while a load runs. The posted callback clears it.
		if (!isRefresh) {
			isRefresh = true;
			if (messageList.isEmpty()) {
				loadMessages(-1, true);
			} else {
				// Index 0 holds the oldest photo shown, so this pages further back.
				loadMessages(messageList.get(0).getId(), true);
			}
		}
	}

	public PushService getPushService() {
		return pushService;
	}

	/**
	 * Makes the given message the conversation's latest one, as PhoneChargeActivity does.
	 */
	public void updateConversation(AllMessageModel message) {
		SWApplication.getMyDbUtils().updateConverWithAllMessage(message, false);
		app.sendBroadcastMsg("bcRefreshConversation", "notifyUi", false);
	}

	/**
	 * Reads from the database off the main thread. id -1 loads the newest 20; otherwise older
	 * loads up to 20 before id and a newer load everything after it.
	 */
	private void loadMessages(final int id, final boolean older) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<AllMessageModel> result = SWApplication.getMyDbUtils().getAllMessageWithRecId(deviceId, msgAdapterId, userId, id,
						older, older ? 20 : -1, true);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only an older page with a real anchor is put in front. An empty page
						// means the history is exhausted.
						if (id != -1 && older) {
							if (result.isEmpty()) {
								MyToast.showShortToast(activity, R.string.hasNoMoreMessage, null);
							}
							messageList.addAll(0, result);
						} else {
							for (AllMessageModel m : result) {
								// A photo is appended only if its id is above the current last id.
								// For example, a list ending at 40 given 38, 41 and 42 gains 41
								// and 42, so overlapping loads add no duplicates.
								if (messageList.isEmpty() || m.getId() > messageList.get(messageList.size() - 1).getId()) {
									messageList.add(m);
								}
							}
						}
						mAdapter.notifyDataSetChanged();
						swipeLayout.setRefreshing(false);
						isRefresh = false;
						// The first load and newer loads scroll to the bottom. Older pages leave
						// the scroll position alone.
						if (!(id != -1 && older)) {
							mListView.setSelection(messageList.size() - 1);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Registered in onCreate, unregistered in onDestroy: new photos saved by the message sync.
	 */
	private class NativeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("bcGetLateLocalMsg".equals(intent.getAction())) {
				// With nothing shown, there is no anchor, so the newest page is loaded instead.
				if (messageList.isEmpty()) {
					loadMessages(-1, true);
				} else {
					loadMessages(messageList.get(messageList.size() - 1).getId(), false);
				}
			}
		}
	}
}
