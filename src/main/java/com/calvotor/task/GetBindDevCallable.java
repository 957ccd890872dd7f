/*
 * Refreshes the logged-in user's list of bound devices from the push service, starting from a
 * per-user sync tag. When the tag changes, devices missing from the new list have their local data
 * and contacts tag cleared in the background. The new list is then stored in the app and written
 * to file. After that, the focus device is kept if it is still bound, or moved to the first
 * device. If no devices are bound, a forced tip dialog is shown and the local state is reset.
 */
package com.calvotor.task;

import android.util.Log;

import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.BindDeviceModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.util.FileUtil;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;
import com.calvotor.watch.R;
import com.calvotor.watch.SWApplication;

import java.util.List;

import org.json.JSONObject;

/**
 * @ClassName: GetBindDevCallable
 * @PackageName: com.calvotor.task
 * @Description: 获取绑定设备数据
 */
public class GetBindDevCallable extends BaseCallabel {
	private static final String TAG = "GetBindDevCallable";
	private String timeTag;
	private boolean forceReadFile = false;// 查询和接收数据后都强制读本地文件
	private String userId;

	public GetBindDevCallable(SWApplication app, String userId,
			boolean forceReadFile, boolean notifyUi,
			TaskInterface taskListener) {
		this.app = app;
		pushService = app.getPushService();
		this.userId = userId;
		this.forceReadFile = forceReadFile;
		this.notifyUi = notifyUi;
		this.taskListener = taskListener;
	}

	@Override
	public Boolean call() throws Exception {
		// This local shadows the timeTag field, which keeps its initial value.
		String timeTag = SPUtil.getBindDevTag(app, app.getUserModel().userId);
		PushApi.getContacts(pushService.getPushManager(), null, timeTag,
				new PushInterface() {

					@Override
					public void pushFail(String com, String extra,
							int errorCode, String errorMsg) {
						Log.i(TAG,
								"------------------------userGetContacts pushFail--errorMsg = "
										+ errorMsg);
						// A response that arrives after a different user has logged in is dropped,
						// with no listener call or broadcast.
						if (!SPUtil.getUserId(app).equals(userId))
							return;
						if (null != taskListener) {
							taskListener.taskFail(com, errorCode, errorMsg);
						}
						if (notifyUi) {
							app.sendBroadcastMsg("bcGetBindDevListFail");
						}

					}

					@Override
					public void pushSuc(String com, String extra,
							int errorCode, String errorMsg, String jsonResult) {
						Log.i(TAG,
								"------------------------userGetContacts pushSuc com = "
										+ com + "---result = " + jsonResult);
						if (!SPUtil.getUserId(app).equals(userId))
							return;
						if (errorCode == 0) {
							try {
								JSONObject resultObject = new JSONObject(
										jsonResult);
								String tag = resultObject
										.optString("t");
								// An empty tag is treated as having no bound devices, and the
								// method returns without calling the listener.
								if (StringUtil.isEmpty(tag)) {
									Log.d("SWApp", "refreshForceTipsDialog - GetBindDev");
									showNoBindDialog();
									return;
								}
								String lastSynTag = SPUtil.getBindDevTag(app,
										app.getUserModel().userId);

								// When the tag changes, the old list is compared with the new one
								// by deviceId. For example, old [A, B] and new [B, C] clears A's
								// database data and its key "contactsTag_"+userId+A.
								if (!lastSynTag.equals(tag)) {
									SPUtil.saveBindDevTag(app, app
											.getUserModel().userId, tag);
									final List<BindDeviceModel> oldBindDevList = app
											.getBindDevModels();// 老的设备列表
									// The device list is parsed from the errorMsg argument, not
									// from jsonResult.
									final List<BindDeviceModel> newBindDevList = ModelUtil
											.getBindDevModels(errorMsg);// 更新后的设备列表
									int k = oldBindDevList.size(), m = newBindDevList
											.size();
									for (int i = 0; i < k; i++) {
										String deviceId = oldBindDevList.get(i).deviceId;
										// Old entries with an empty deviceId are skipped and never
										// cleared.
										if (StringUtil.isEmpty(deviceId))
											continue;
										boolean hasDevInNew = false;
										for (int j = 0; j < m; j++) {
											if (deviceId.equals(newBindDevList
													.get(j).deviceId)) {
												hasDevInNew = true;
												break;
											}
										}
										// 清除数据库中该设备的数据
										if (!hasDevInNew) {
											// Cleanup runs on its own thread, so the database may
											// still hold the removed device's data when the
											// broadcasts below are sent.
											new Thread(new Runnable() {
												@Override
												public void run() {
													SWApplication
															.getMyDbUtils()
															.clearDeviceData(
																	deviceId);
													SPUtil.removeKey(
															app,
															"contactsTag_"
																	+ userId
																	+ deviceId);
												}
											}).start();
										}
									}
									app.setBindDevModels(ModelUtil
											.getBindDevModels(errorMsg));
									FileUtil.writeBindDevFile(pushService,
											userId, errorMsg, true);
								} else {
									// With an unchanged tag, the app's list is reloaded from file
									// only when forceReadFile is set.
									if (forceReadFile) {
										// 强制读文件
										app.refreshBindDevModels();
									}
								}
								final List<BindDeviceModel> bindDevList = app
										.getBindDevModels();
								if (bindDevList.size() != 0) {
									// 判断有绑定的设备，更新焦点设备
									String lastDeviceId = SPUtil.getFocusDev(app, userId);// 获取之前的焦点标识
									boolean hasFoundDevice = false;
									for (BindDeviceModel bmodel : bindDevList) {
										if (lastDeviceId.equals(bmodel.deviceId)) {
											hasFoundDevice = true;
											break;
										}
									}
									// For example, if the saved focus is "X" and the list is [A,
									// B], focus moves to A, and the app broadcasts the change.
									if (!hasFoundDevice) {
										// 之前的焦点设备不在列表中时，才将第一个设备作为焦点设备
										String deviceId = bindDevList.get(0).deviceId;
										SPUtil.saveFocusDev(app, userId, deviceId);
										app.sendBroadcastMsg("bcFocusDevChanged", "deviceId", deviceId);
										// With forceReadFile set, the push service is not told
										// about the new focus device.
										if(!forceReadFile) {
											pushService.setFocusDev(deviceId);
										}	
									}
									app.dismissForceTipsDialog();
								} else {
									// 没有绑定设备，弹窗要求绑定
									Log.i(TAG, "-----------11---没有绑定设备，弹提示框");
									showNoBindDialog();
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (null != taskListener) {
									taskListener.taskFail(com, errorCode, errorMsg);
								}
								if (notifyUi) {
									app.sendBroadcastMsg("bcGetBindDevListFail");
								}
								return;
							}
						} else {
							// A non-zero server code is not reported as failure. Any cached list
							// is kept, and only an empty list brings up the bind prompt.
							if (forceReadFile) {
								// 强制读文件
								app.refreshBindDevModels();
							}
							if (app.getBindDevModels().size() <= 0) {
								Log.i(TAG, "--------------没有绑定设备，弹提示框");
								showNoBindDialog();
							}
						}
						
						// Reached on every path that does not return early, including the
						// no-device dialog path.
						if (null != taskListener) {
							taskListener.taskSuc(com, errorCode, extraData);
						}
						if (notifyUi) {
							app.sendBroadcastMsg("bcGetBindDevListSuc",
									"notifyUi", extraData);
						}
					}
				});
		return true;
	}

	/**
	 * Shows the bind prompt, writes an empty device file, clears the focus device and clears every
	 * scene. Errors from the file write are printed and then ignored, so the last two steps still
	 * run.
	 */
	private void showNoBindDialog() {
		app.showForceTipsDialog(app.getResources().getString(R.string.pleaseBindDev), 1);
		try {
			FileUtil.writeBindDevFile(pushService, userId, "", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SPUtil.saveFocusDev(app, userId, "");
		app.clearAllScene();
	}
}
