/*
 * Shows the stored history of the device's SMS message group and lets the user send two kinds of
 * query command to the device, type 0 (charge) and type 1 (flow). Worker threads read pages from
 * the local database, and mHandler posts merge the results into messageList before the adapter is
 * refreshed. Pull-to-refresh loads older entries, and a local "bcGetLateLocalMsg" broadcast loads
 * newer ones. When a command push succeeds, the command is stored and appended to the list.
 * processData must run before any load, because deviceId, group, msgAdapterId and userId feed
 * every database query.
 */
package com.calvotor.watch;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvotor.adapter.PhoneChargeAdapter;
import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.dialog.TwoBtnDialog;
import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.AllMessageModel;
import com.calvotor.model.DeviceModel;
import com.calvotor.pulltorefresh.SwpipeListViewOnScrollListener;
import com.calvotor.swipebacklayout.lib.app.SwipeBackAppCompatActivity;
import com.calvotor.util.Constant;
import com.calvotor.util.MyTimeUtils;
import com.calvotor.util.MyToast;
import com.calvotor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@SuppressLint("HandlerLeak")
public class PhoneChargeActivity extends SwipeBackAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
	private static final String TAG = PhoneChargeActivity.class.getSimpleName();
	@ViewInject(R.id.title_text)
	private TextView titleView;
	@ViewInject(R.id.swipe_container)
	private SwipeRefreshLayout swipeLayout;
	@ViewInject(R.id.listView)
	private ListView mListView;
	private PhoneChargeAdapter mAdapter;
	private NativeReceiver mReceiver;
	/**
	 * Set by onRefresh and cleared in completeRefresh, so a second pull during a pending
	 * older-message load is ignored.
	 */
	private boolean isRefresh = false;
	private DeviceModel mDeviceModel;
	/**
	 * Fixed to the SMS code in processData; group and msgAdapterId are both derived from it.
	 */
	private int msgType = 0;
	private String group = "";
	private String deviceId = "";
	private String userId = "";
	private String msgAdapterId = "";
	private String userRemarkName = "";
	/**
	 * Index 0 holds the oldest loaded entry and the last index the newest, so getBeforeMessage and
	 * getLaterMessage use the two ends as paging anchors.
	 */
	private List<AllMessageModel> messageList = new ArrayList<AllMessageModel>();

	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so the exit slides right with no enter animation; the back key
		// and the title back button both end here.
		overridePendingTransition(0, R.anim.push_right_out);
	}

	public int getMsgType() {
		return msgType;
	}

	/**
	 * Each worker thread posts its messageList change to the main thread, which then sends one of
	 * these codes, so the adapter refresh runs on the main thread after the list change. 20005
	 * follows the first load and jumps to the end. 20006 and 20009 follow appends and scroll only
	 * near the bottom. 20007 and 20008 follow a pull for older messages.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == Constant.INIT_MESSAGE_LIST) {
				if (mAdapter != null) {
					Log.i(TAG, "------------------INIT_MESSAGE_LIST");
					mAdapter.setData(messageList);
					mAdapter.notifyDataSetChanged();
					completeRefresh(false);
					setListViewShowBottom(false);
				}
				setTrashBtnEnable();
			} else if (msg.what == Constant.GET_LATER_MESSAGE_LIST) {
				if (mAdapter != null && mListView != null) {
					mAdapter.notifyDataSetChanged();
					// With 30 rows and the last visible row at 27, dif is 3 and the list scrolls
					// to the bottom; if the user scrolled up to row 10, dif is 20 and the view
					// stays put.
					int position = mListView.getLastVisiblePosition();
					int dif = mListView.getCount() - position;
					if (dif < 5) {
						setListViewShowBottom(true);
					}
				}
				setTrashBtnEnable();
			} else if (msg.what == Constant.GET_BEFORE_MESSAGE_LIST) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				completeRefresh(false);
				setTrashBtnEnable();
			} else if (msg.what == Constant.GETMORE_MESSAGE_NOMORE) {
				MyToast.showShortToast(activity, R.string.hasNoMoreMessage, null);
				completeRefresh(false);
				setTrashBtnEnable();
			} else if (msg.what == Constant.SEND_MSG_UPDATE_LIST) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					int position = mListView.getLastVisiblePosition();
					int dif = mListView.getCount() - position;
					if (dif < 5) {
						setListViewShowBottom(true);
					}
				}
				setTrashBtnEnable();
			}
		}
	};

	private TwoBtnDialog clearMsgDialog;
	/**
	 * Holds the command built by sendQueryCmd until its push callback saves and appends it.
	 */
	private AllMessageModel sendCmdModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_charge);
		x.view().inject(this);
		titleView.setText(R.string.phone_charge_scene);
		processData();
		// Leaving here skips registering the receiver, so mReceiver stays null and onDestroy skips
		// unregistering.
		if (StringUtil.isEmpty(group) || StringUtil.isEmpty(userId)) {
			MyToast.showLongToast(activity, R.string.get_targetId_fail_cannot_check_charge, null);
			finish();
			return;
		}
		initView();
		IntentFilter filter = new IntentFilter();
		filter.addAction("bcGetLateLocalMsg");
		mReceiver = new NativeReceiver();
		app.lbm.registerReceiver(mReceiver, filter);
		// Resets this conversation's unread count to 0 off the main thread, then broadcasts so the
		// conversation list redraws.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 清空未读数
				SWApplication.getMyDbUtils().updateConversationWithGroup(app.getDeviceModel().deviceId, msgAdapterId, msgType, 0);
				app.sendBroadcastMsg("bcRefreshConversation");
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when onCreate returned early because group or userId was empty.
		if (mReceiver != null) {
			try {
				app.lbm.unregisterReceiver(mReceiver);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Consumes the back key and routes it through tvbackOnClick, so the same exit
			// animation plays.
			tvbackOnClick(null);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/*
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		if (!isRefresh) {
			isRefresh = true;
			getBeforeMessage();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Smooth scrolling is used for appends; the initial load jumps straight to the last row.
	 */
	public void setListViewShowBottom(boolean smooth) {
		if (smooth)
			mListView.smoothScrollToPosition(mListView.getCount() - 1);
		else
			mListView.setSelection(mListView.getCount() - 1);
	}

	public void updateConversation(AllMessageModel message) {
		SWApplication.getMyDbUtils().updateConverWithAllMessage(message, false);
		app.sendBroadcastMsg("bcRefreshConversation", "notifyUi", false);
	}

	@Event(R.id.btn_charge)
	private void btnChargeOnClick(View view) {
		// Refuses if the newest type-0 command in the list is not yet older than the gap checked
		// in isTimeout.
		if (!isTimeToSendCmd(0)) {
			MyToast.showLongToast(activity, R.string.send_charge_cmd_more, null);
			return;
		}
		sendQueryCmd(0);
	}

	@Event(R.id.btn_delete)
	private void btnDeleteOnClick(View view) {
		// Built once on first tap and reused; only its text is reset on each show.
		if (clearMsgDialog == null) {
			clearMsgDialog = new TwoBtnDialog(activity, R.layout.widget_dialog_twobtn_reverse, R.style.mdialog, new MyDialogCallback() {
				@Override
				public void confirm() {
					TaskDialog.getInstance(activity).startProgress(R.string.clear_chargemessage_wait);
					// Deletes the device's rows for this group, then writes an empty text entry
					// stamped with the current time as the conversation's latest message, so the
					// conversation list shows a cleared preview.
					final boolean cleared = SWApplication.getMyDbUtils().clearMessageWithGroup(deviceId, group);
					AllMessageModel replaceModel = new AllMessageModel();
					final long now = MyTimeUtils.getTimestamp();
					replaceModel.setTime(now);
					replaceModel.setContent("");
					replaceModel.setContentType("text");
					replaceModel.setGroup(group);
					replaceModel.setOwnerId(deviceId);
					SWApplication.getMyDbUtils().updateConverWithAllMessage(replaceModel, false);
					app.sendBroadcastMsg("bcRefreshConversation", "notifyUi", false);
					// Results appear after 1500 ms, and the in-memory list is emptied only if the
					// database clear reported success.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (cleared) {
								TaskDialog.getInstance(activity).successGapTips(R.string.clear_chargemessage_suc);
								messageList.clear();
								mAdapter.notifyDataSetChanged();
								setTrashBtnEnable();
							} else {
								TaskDialog.getInstance(activity).successGapTips(R.string.clear_chargemessage_fail);
							}
						}
					}, 1500);
				}
			});
		}
		clearMsgDialog.setContent(R.string.areYouSureToDeletePhoneChargeMsg);
		clearMsgDialog.show();
	}

	@Event(R.id.btn_flow)
	private void btnFlowOnClick(View view) {
		if (!isTimeToSendCmd(1)) {
			MyToast.showLongToast(activity, R.string.send_flow_cmd_more, null);
			return;
		}
		sendQueryCmd(1);
	}

	/**
	 * 下拉刷新完成动作
	 */
	private void completeRefresh(boolean isSmooth) {
		// Clearing isRefresh here re-enables onRefresh for the next pull.
		swipeLayout.setRefreshing(false);
		this.isRefresh = false;
		if (isSmooth)
			mListView.smoothScrollToPositionFromTop(0, 0, 500);
	}

	/**
	 * 获取更早的消息
	 */
	private void getBeforeMessage() {
		new Thread() {
			@Override
			public void run() {
				if (messageList != null && messageList.size() > 0) {
					// The oldest loaded id is the anchor for fetching entries before it.
					int id = messageList.get(0).getId();
					final List<AllMessageModel> result = SWApplication.getMyDbUtils().getAllMessageWithRecId(deviceId, msgAdapterId, userId, id, true,
							20, true);
					trimMsgContent(result);
					int resultLen = result.size();
					if (resultLen > 0) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Inserting at index 0 keeps the list ordered oldest first.
								messageList.addAll(0, result);
								mHandler.sendEmptyMessage(Constant.GET_BEFORE_MESSAGE_LIST);
							}
						});
					} else {
						// An empty page shows the no-more toast and stops the spinner without
						// changing the list.
						mHandler.sendEmptyMessage(Constant.GETMORE_MESSAGE_NOMORE);
					}
				} else {
					// Nothing is loaded yet, so this falls back to the initial load, which starts
					// its own thread.
					getInitMessage();
				}
			}
		}.start();
	}

	/**
	 * 获取最新消息
	 */
	private void getInitMessage() {
		new Thread() {
			@Override
			public void run() {
				// -1 is passed as the anchor id since there is no loaded entry to page from.
				final List<AllMessageModel> result = SWApplication.getMyDbUtils().getAllMessageWithRecId(deviceId, msgAdapterId, userId, -1, true, 20,
						true);
				trimMsgContent(result);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// An overlapping load adds only entries newer than the last one shown.
						for (AllMessageModel model : result) {
							// With the last shown id 40 and result ids 38 and 41, only 41 is
							// appended.
							if (messageList.isEmpty() || model.getId() > messageList.get(messageList.size() - 1).getId()) {
								messageList.add(model);
							}
						}
						mHandler.sendEmptyMessage(Constant.INIT_MESSAGE_LIST);
					}
				});
			}
		}.start();
	}

	/**
	 * 获取最新消息
	 */
	private void getLaterMessage() {
		new Thread() {
			@Override
			public void run() {
				if (messageList != null && messageList.size() > 0) {
					// The newest loaded id is the anchor, with -1 passed where the older-page load
					// passes 20.
					int id = messageList.get(messageList.size() - 1).getId();
					final List<AllMessageModel> result = SWApplication.getMyDbUtils().getAllMessageWithRecId(deviceId, msgAdapterId, userId, id, false, -1, true);
					trimMsgContent(result);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							messageList.addAll(result);
							mHandler.sendEmptyMessage(Constant.GET_LATER_MESSAGE_LIST);
						}
					});
				} else {
					getInitMessage();
				}
			}
		}.start();
	}

	private class NativeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registers only this action, so other actions never arrive here.
			if (intent.getAction().equals("bcGetLateLocalMsg")) {
				// 获取更消息
				getLaterMessage();
			}
		}
	}

	private void initList() {
		getInitMessage();
	}

	private void initView() {
		findViewById(R.id.btn_trash).setVisibility(View.VISIBLE);
		setTrashBtnEnable();
		swipeLayout.setOnRefreshListener(this);
		// 设置刷新按钮颜色
		swipeLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
		SwpipeListViewOnScrollListener onScrollListener = new SwpipeListViewOnScrollListener(swipeLayout);
		mListView.setOnScrollListener(onScrollListener);
		mAdapter = new PhoneChargeAdapter(this);
		mListView.setItemsCanFocus(false);
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		mListView.setAdapter(mAdapter);
		// Runs after the adapter is set, because the INIT_MESSAGE_LIST branch skips refreshing
		// when mAdapter is null.
		initList();
	}

	/**
	 * Walks from the newest entry backwards to find the latest message of this type. Entries
	 * without a phoneChargeType attribute read as -1 and never match. If none is found, sending is
	 * allowed.
	 */
	private boolean isTimeToSendCmd(int type) {
		AllMessageModel lastMessage = null;
		for (int i = messageList.size() - 1; i >= 0; i--) {
			AllMessageModel messageModel = messageList.get(i);
			int tempType = (int) messageModel.getValueInAttr("phoneChargeType", -1);
			if (tempType == type) {
				lastMessage = messageModel;
				break;
			}
		}
		if (lastMessage == null) {
			return true;
		}
		return isTimeout(lastMessage.getTime());
	}

	private boolean isTimeout(long time) {
		long nowTime = MyTimeUtils.getTimestamp();
		long gap = nowTime - time;
		Log.i(TAG, "---------nowTime = " + nowTime + "----time = " + time + "----gap = " + gap);
		// The gap is in MyTimeUtils.getTimestamp units: with now 1000 and last 800 the gap is 200,
		// not over 300, so the send is refused.
		return gap > 300L;
	}

	private void processData() {
		userId = app.getUserModel().userId;
		userRemarkName = app.getUserModel().nickname;
		mDeviceModel = app.getDeviceModel();
		deviceId = mDeviceModel.deviceId;
		msgType = Constant.MessageType.SMS.getCode();
		// group comes from the SMS code, and msgAdapterId from group; every database query in this
		// class uses them.
		group = StringUtil.msgTypeToGroup(msgType);
		msgAdapterId = StringUtil.convertGroupString(group);
		Log.i(TAG, "--------------userId = " + userId + "----msgAdapterId = " + msgAdapterId);
	}

	private void sendQueryCmd(final int type) {
		String sendContent = "";
		if (type == 0) { /* 话费 */
			TaskDialog.getInstance(activity).startProgress(R.string.send_charge_cmd_wait);
			sendContent = getString(R.string.send_charge_content);
		} else {/* 流量 */
			TaskDialog.getInstance(activity).startProgress(R.string.send_flow_cmd_wait);
			sendContent = getString(R.string.send_flow_content);
		}
		sendCmdModel = new AllMessageModel(deviceId, userId, userId, MyTimeUtils.getTimestamp(), userRemarkName, group, msgType);
		sendCmdModel.setContentType("text");
		// This attribute is what isTimeToSendCmd reads later to throttle repeat sends of the same
		// type.
		sendCmdModel.updateAttrWithKey("phoneChargeType", type);
		sendCmdModel.updateAttrWithKey("action", 1);
		sendCmdModel.setContent(sendContent);
		JSONObject params = new JSONObject();
		JSONArray cmcc = new JSONArray();
		JSONArray unicomm = new JSONArray();
		JSONArray telcomm = new JSONArray();
		// Each carrier key gets a two-element array; the first value is the same for both types
		// and the second depends on type.
		if (type == 0) { /* 话费 */
			cmcc.put("10086");
			cmcc.put("101");
			unicomm.put("10010");
			unicomm.put("102");
			telcomm.put("10001");
			telcomm.put("102");
		} else {/* 流量 */
			cmcc.put("10086");
			cmcc.put("CXLL");
			unicomm.put("10010");
			unicomm.put("CXLL");
			telcomm.put("10001");
			telcomm.put("CXLL");
		}
		try {
			params.put("cmcc", cmcc);
			params.put("unicomm", unicomm);
			params.put("telcomm", telcomm);
		} catch (Exception e) {
		}
		PushApi.sendCmdToDev(pushService.getPushManager(), deviceId, "sms", params, new PushInterface() {
			@Override
			public void pushFail(String imei, String action, int cmdId, String errorMsg) {
				Log.i(TAG, "----------ACTION_SMS----errorMsg = " + errorMsg);
				if (type == 0) { /* 话费 */
					TaskDialog.getInstance(activity).successGapTips(errorMsg);
				} else {/* 流量 */
					TaskDialog.getInstance(activity).successGapTips(errorMsg);
				}
			}

			@Override
			public void pushSuc(String imei, String action, int cmdId, String info, String result) {
				Log.i(TAG, "----------ACTION_SMS----result = " + result);
				if (type == 0) { /* 话费 */
					TaskDialog.getInstance(activity).successGapTips(R.string.send_charge_cmd_suc);
				} else {/* 流量 */
					TaskDialog.getInstance(activity).successGapTips(R.string.send_flow_cmd_suc);
				}
				// After saving, the command is appended only if saveEntity left a non-zero id on
				// the model.
				SWApplication.getMyDbUtils().saveEntity(sendCmdModel);
				updateConversation(sendCmdModel);
				if (sendCmdModel.getId() != 0) {
					messageList.add(sendCmdModel);
					mHandler.sendEmptyMessage(Constant.SEND_MSG_UPDATE_LIST);
				}
			}
		});
	}

	/**
	 * The trash button is enabled only when the list has at least one entry.
	 */
	private void setTrashBtnEnable() {
		if (messageList != null && messageList.size() > 0) {
			findViewById(R.id.btn_trash).setEnabled(true);
		} else {
			findViewById(R.id.btn_trash).setEnabled(false);
		}
	}

	/**
	 * Trims each loaded entry's content in place before it reaches messageList.
	 */
	private void trimMsgContent(List<AllMessageModel> messages) {
		if (messages == null) {
			return;
		}
		for (int i = 0; i < messages.size(); i++) {
			AllMessageModel model = messages.get(i);
			model.setContent(model.getContent().trim());
		}
	}

	@Event(R.id.tvback)
	private void tvbackOnClick(View v) {
		finish();
	}
}
