/*
 * Pulls new chat messages from the push service, starting from a per-user sync tag kept in SPUtil,
 * and stores them in the local database. Read receipts update stored messages, and the other
 * messages are sorted by time and saved. Each one that is saved becomes a conversation entry, and
 * the list is then sorted. The new tag is stored last, followed by broadcasts to the chat and
 * conversation screens and a success or failure call to the optional listener.
 */
package com.calvotor.task;

import android.app.Activity;
import android.util.Log;

import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.AllMessageModel;
import com.calvotor.model.ConversationModel;
import com.calvotor.util.AppManager;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.watch.SWApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: GetAllMessageCallable
 * @PackageName: com.calvotor.task
 * @Description: 获取allmessage数据
 */
public class GetAllMessageCallable extends BaseCallabel {
	private static final String TAG = "GetAllMessageCallable";
	public GetAllMessageCallable(SWApplication app, boolean notifyUi,
			TaskInterface taskListener) {
		this.app = app;
		pushService = app.getPushService();
		this.notifyUi = notifyUi;
		this.taskListener = taskListener;
	}
	
	@Override
	public synchronized Boolean call() throws Exception {
		// The stored tag tells the server what has already been synced.
		String tag = SPUtil.getAllMessageTag(app, app.getUserModel().userId);
		Log.i(TAG, "------------------------getAllMessage tag = " + tag);
		// The fetch time is recorded before the request and again in each callback, so it is
		// updated even if no callback arrives.
		SPUtil.saveLastGetMsgTime(app, app.getUserModel().userId,
				System.currentTimeMillis());// 记录获取allmessage的时间
		PushApi.getAllMessage(pushService.getPushManager(), tag,
				new PushInterface() {

					@Override
					public void pushFail(String com, String extra,
							final int errorCode, String errorMsg) {
						Log.i(TAG, "------------------------getAllMessage pushFail--errorMsg = "
								+ errorMsg);
						SPUtil.saveLastGetMsgTime(app, app.getUserModel().userId,
								System.currentTimeMillis());// 记录获取allmessage的时间
						if (null != taskListener) {
							taskListener.taskFail(com, errorCode, errorMsg);
						}
						// The conversation screen is refreshed even on failure.
						app.sendBroadcastMsg(
								"bcRefreshConversation", "notifyUi",
								extraData);
						
					}

					@Override
					public void pushSuc(String com, String extra,
							int errorCode, String errorMsg, String jsonResult) {
						SPUtil.saveLastGetMsgTime(app, app.getUserModel().userId,
								System.currentTimeMillis());// 记录获取allmessage的时间
						Log.i(TAG, "------------------------getAllMessage pushSuc com = "
								+ com + "---result = " + jsonResult);
						// Forces the conversation refresh below for every result that reaches it.
						// Only the two early returns skip it.
						notifyUi = true;
						String failMsg = null;
						if (errorCode == 0) {
							boolean sendBcToChat = false;
							try {
								JSONObject resultObject = new JSONObject(
										jsonResult);
								String tag = resultObject.optString("t");
								// An empty tag, or one equal to the stored tag, means nothing new.
								// The listener succeeds, and the tag and conversation broadcast
								// are left untouched.
								if (StringUtil.isEmpty(tag)) {
									if (null != taskListener) {
										taskListener.taskSuc(com, errorCode,
												extraData);
									}
									return;
								}
								String lastSynTag = SPUtil
										.getAllMessageTag(
												app,
												app.getUserModel().userId);
								if (lastSynTag.equals(tag)) {
									if (null != taskListener) {
										taskListener.taskSuc(com, errorCode,
												extraData);
									}
									return;
								}
								JSONArray dataArray = resultObject
										.optJSONArray("data");// 一次取回的所有聊天记录，后面需要依次存入sqlite
								// If "data" is missing, optJSONArray returns null and length()
								// throws. The catch turns that into failMsg, and the tag is not
								// saved.
								final int k = dataArray.length();
								if (k != 0) {
									Log.i(TAG, "-------------k = " + k);
									List<AllMessageModel> msgList = new ArrayList<AllMessageModel>();
									for (int i = 0; i < k; i++) {
										JSONObject msgObject = dataArray.optJSONObject(i);
										// A "read" entry carrying attr.sendmsgId only writes its
										// time into readTime of the stored message with that id.
										// Entries without that id are skipped, and no read entry
										// is saved as a message.
										if(msgObject.has("type") && msgObject.getString("type").equals("read")) {
											if(msgObject.has("attr") && msgObject.getJSONObject("attr").has("sendmsgId")) {
												long readTime = msgObject.getLong("time");
												String readMsgLocalId = msgObject.getJSONObject("attr").getString("sendmsgId");
												SWApplication.getMyDbUtils().updateAllMessageLocalIdWithKey(readMsgLocalId, "readTime", readTime);
												sendBcToChat = true;										
											}
											continue;
										}
										AllMessageModel allMessageModel = new AllMessageModel(
												msgObject);
										allMessageModel.setReceiveId(app
												.getUserModel().userId);
										msgList.add(allMessageModel);
										
									}
									// Sorted by ascending time so messages are saved oldest first.
									// For example, times 300, 100, 200 are saved in the order 100,
									// 200, 300.
									Collections.sort(msgList, new Comparator<AllMessageModel>() {
										
										@Override
										public int compare(AllMessageModel lhs,
												AllMessageModel rhs) {
											return Long.valueOf(lhs.getTime()).compareTo(Long.valueOf(rhs.getTime()));
										}
									});
									Activity currentActivity = AppManager.getAppManager().currentActivity();
									List<ConversationModel> syngallmessageConversationList = new ArrayList<ConversationModel>();
									for (int i = 0; i < msgList.size(); i++) {
										AllMessageModel allMessageModel = msgList.get(i);
										boolean saveResult = SWApplication
												.getMyDbUtils()
												.saveAllMessageModle(allMessageModel);
										// Only messages whose save reports success become
										// conversation entries and can trigger the chat broadcast.
										if(saveResult) {
											ConversationModel cmodel = new ConversationModel(allMessageModel);
											syngallmessageConversationList.add(cmodel);
											if(StringUtil.isMessageFitCurrentScene(currentActivity, allMessageModel)) {
												Log.i(TAG, "----------------sendBcToChat = true");
												sendBcToChat = true;
											}
										}
									}
									// Conversations are passed to the database in ascending time
									// order, so the newest one is applied last.
									Collections.sort(syngallmessageConversationList, new Comparator<ConversationModel>() {
										
										@Override
										public int compare(ConversationModel lhs,
												ConversationModel rhs) {
											return Long.valueOf(lhs.getTime()).compareTo(Long.valueOf(rhs.getTime()));
										}
									});
									SWApplication.getMyDbUtils().updateConversationList(syngallmessageConversationList);
								}
								// The tag is saved only after the messages are stored, so a failure
								// above leaves the old tag and the next fetch retries them.
								SPUtil.saveAllMessageTag(app, app.getUserModel().userId, tag);
							} catch (Exception e) {
								e.printStackTrace();
								failMsg = e.toString();
							}
							// Sent when a read receipt was applied or a saved message fits the
							// current activity's scene, even if a later step threw.
							if(sendBcToChat) {
								app.sendBroadcastMsg("bcGetLateLocalMsg");
							}
						}
						if (notifyUi) {
							app.sendBroadcastMsg(
									"bcRefreshConversation",
									"notifyUi", extraData);
						}
						// failMsg is set only by the catch, so a server error code with no
						// exception still calls taskSuc.
						if (null != taskListener) {
							if (failMsg != null) {
								taskListener.taskFail(com, errorCode, failMsg);
							} else {
								taskListener.taskSuc(com, errorCode, extraData);
							}
						}
					}

				});
		return true;
	}

}
