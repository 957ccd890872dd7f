/*
 * Lists the stored messages of one type for the current device. The type and title come from the
 * intent, overridden by saved state when present. reloadDataToList reads the messages on a
 * background thread and posts them to the adapter on the main thread. A reload is triggered by
 * pull-to-refresh, by the local broadcast bcRefreshConversation, and by results 4, 5 or 6. On
 * open, a background thread sets the conversation's unread count to 0 and sends that same
 * broadcast.
 */
package com.calvotor.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvotor.adapter.SystemFriendAdapter;
import com.calvotor.model.AllMessageModel;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息列表 页面
 */
public class SystemFriendListActivity extends SwipeBackAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener {

	private Toolbar mToolbar;
	private TextView titleView;
	private SystemFriendAdapter mSystemFriendAdapter;
	private ListView mListView;
	/**
	 * Guards pull-to-refresh from starting a second load until the posted result resets it.
	 */
	private boolean isRefresh = false;
	/**
	 * Each reload replaces this reference on the worker thread and then gives the new list to the
	 * adapter.
	 */
	private List<AllMessageModel> allMessageModels = new ArrayList<>();
	private NativeReceiver mReceiver;
	private SwipeRefreshLayout swipeLayout;
	private int msgType = 0;

	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_msg_list);
		mToolbar = findViewById(R.id.titleLayout1);
		setSupportActionBar(mToolbar);
		Intent intent = getIntent();
		// Falls back to the FRIEND type code when the extra is absent.
		msgType = intent.getIntExtra("AllMessageType", Constant.MessageType.FRIEND.getCode());
		String name = intent.getStringExtra("AllMessageName");
		if (savedInstanceState != null) {
			msgType = savedInstanceState.getInt("AllMessageType", Constant.MessageType.FRIEND.getCode());
			name = savedInstanceState.getString("AllMessageName", "");
		}
		Log.i(TAG, "================msgType = " + msgType);
		titleView = findViewById(R.id.title_text);
		mListView = findViewById(R.id.listView);
		swipeLayout = findViewById(R.id.swipe_container);
		findViewById(R.id.title_left_btn).setOnClickListener(this);
		titleView.setText(name);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
				android.R.color.holo_orange_light, android.R.color.holo_green_light);
		// The adapter starts with the empty list; later data arrives through setData.
		mSystemFriendAdapter = new SystemFriendAdapter(activity, pushService, app, allMessageModels);
		mListView.setAdapter(mSystemFriendAdapter);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("bcRefreshConversation");
		mReceiver = new NativeReceiver();
		// Registered on the app's local broadcast manager; onDestroy unregisters it.
		app.lbm.registerReceiver(mReceiver, intentFilter);
		reloadDataToList();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// 将会话的未读数置为0
				SWApplication.getMyDbUtils().updateConversationWithGroup(app.getDeviceModel().deviceId, null, msgType, 0);
				// This activity's own receiver also gets this broadcast, so the list reloads once
				// more after the unread reset.
				app.sendBroadcastMsg("bcRefreshConversation");// 改变首页的未读总数
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Errors while unregistering are swallowed. Clearing the field keeps a second call from
		// unregistering again.
		try {
			if (mReceiver != null) {
				app.lbm.unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * 回传 --->返回刷新
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "-------------onActivityResult");
		// Only results 4, 5 and 6 that carry a data Intent reload the list.
		if (data == null) {
			return;
		}
		if (resultCode == 4 || resultCode == 5 || resultCode == 6) {
			// 刷新列表数据
			reloadDataToList();
		}
	}

	@Override
	public void onRefresh() {
		if (!isRefresh) {
			isRefresh = true;
			reloadDataToList();
		}
	}

	public void reloadDataToList() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Log.i(TAG, "-------------deviceId = " + app.getDeviceModel().deviceId + "---type = " + msgType);
					// Queries by device id and msgType off the main thread. Any exception is only
					// printed and nothing is posted.
					allMessageModels = SWApplication.getMyDbUtils().getMessageWithType(app.getDeviceModel().deviceId, msgType);
					final int size = allMessageModels.size();
					Log.i(TAG, "-------------allMessageModels.size = " + size);
					mHandler.post(new Runnable() {// 获得数据后刷新列表
							
							@Override
							public void run() {
								// View updates are skipped once the activity is finishing.
								if(!activity.isFinishing()){
									mSystemFriendAdapter.setData(allMessageModels);
									mSystemFriendAdapter.notifyDataSetChanged();
									swipeLayout.setRefreshing(false);
									// After each reload the list scrolls back to the top over 500
									// ms.
									mListView.smoothScrollToPositionFromTop(0, 0, 500);// 回到顶部
									isRefresh = false;
								}
							}
						});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public int getMsgType() {
		return msgType;
	}
	
	@Override
	public void finish() {
		super.finish();
		// Every finish path, including the title back button, uses the slide-right exit animation.
		overridePendingTransition(0, R.anim.push_right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {// 返回
		case R.id.title_left_btn:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 接收通知
	 */
	private class NativeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores a null intent; only the bcRefreshConversation action triggers a reload.
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			switch (action) {
			case "bcRefreshConversation":
				reloadDataToList();
				break;
			}
		}
	}
}
