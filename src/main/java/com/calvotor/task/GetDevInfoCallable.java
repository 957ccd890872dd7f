/*
 * Fetches a device's "info" record over the push channel. On a zero reply code it builds a
 * DeviceModel from the record, attaches the user's relation from the stored contact entry and
 * writes the base info to the database. For any reply it then refreshes the application's current
 * device, recomputes isManager and the remark name from that device, and calls the listener's
 * taskSuc. Broadcasts are sent only when notifyUi is true, and call() returns true without waiting
 * for the reply.
 */
package com.calvotor.task;

import android.util.Log;

import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.ContactsModel;
import com.calvotor.model.DeviceModel;
import com.calvotor.util.StringUtil;
import com.calvotor.watch.R;
import com.calvotor.watch.SWApplication;

/**
 * desc : 获取指定设备信息
 */
public class GetDevInfoCallable extends BaseCallabel {
    private static final String TAG = "GetDevInfoCallable";

    private String deviceId;

    public GetDevInfoCallable(SWApplication myApp, String deviceId, boolean notifyUi, TaskInterface taskListener) {
        this.app = myApp;
        this.pushService = app.getPushService();
        this.deviceId = deviceId;
        this.notifyUi = notifyUi;
        this.taskListener = taskListener;
    }

    @Override
    public Boolean call() throws Exception {
        PushApi.getDeviceInfoWithKey(pushService.getPushManager(), deviceId, "info", new PushInterface() {
            @Override
            public void pushFail(String cmd, String serial, int errorType, String errorMsg) {
                Log.i(TAG, "------------------------getDevInfo pushFail--errorMsg = " + errorMsg);
                if (null != taskListener) {
                    taskListener.taskFail(cmd, errorType, errorMsg);
                }
                if (notifyUi) {
                    app.sendBroadcastMsg("bcGetDevInfoFail");
                }
            }

            @Override
            public void pushSuc(String cmd, String serial, int ret, String info, String result) {
                Log.i(TAG, "------------------------getDevInfo pushSuc com = " + cmd + "---result = " + result + "---code = " + ret);
                // devId stays empty when the reply code is nonzero, so the comparison further down
                // forces a fresh contact lookup for the current device.
                String devId = "";
                ContactsModel contactsModel = null;
                if (ret == 0) {
                    DeviceModel deviceModel = new DeviceModel(info);
                    devId = deviceModel.deviceId;
                    contactsModel = SWApplication.getMyDbUtils().getDeviceOneContacts(deviceModel.deviceId, app.getUserModel().userId);
                    if (null != contactsModel) {
                        deviceModel.relation = contactsModel.getRelation();
                        String[] relations = app.getResources().getStringArray(R.array.relation_name);// 获取字符串数组的值
                        // relation is used directly as an index into the relation_name array. An
                        // index outside the array throws, and the empty catch leaves relationName
                        // as it was: with a five-entry array, relation 7 changes nothing.
                        try {
                            deviceModel.relationName = relations[deviceModel.relation];
                        } catch (Exception e) {
                        }
                    }
                    SWApplication.getMyDbUtils().updateDeviceBaseInfo(deviceModel);
                }
                // The refreshed device can differ from the one just fetched, and every step below
                // works on the refreshed one.
                DeviceModel deviceModel = app.refreshDeviceModel();
                Log.i(TAG, "------------------------deviceModel.deviceId = " + deviceModel.deviceId);
                // isManager is reset first, so it ends true only when the current device's adminId
                // equals the user's id. An empty current deviceId leaves it false and leaves
                // extraData unchanged.
                app.isManager = false;
                if (!StringUtil.isEmpty(deviceModel.deviceId)) {
                    if (deviceModel.adminId.equals(app.getUserModel().userId)) {
                        app.isManager = true;
                    }
                    Log.i(TAG, "------------------------isManager = " + app.isManager + "----contactsModel = " + contactsModel);
                    // The earlier lookup is reused only when it was made for this same device and
                    // found an entry; otherwise the database is queried again.
                    if (!devId.equals(deviceModel.deviceId) || null == contactsModel) {
                        contactsModel = SWApplication.getMyDbUtils().getDeviceOneContacts(deviceModel.deviceId, app.getUserModel().userId);
                        Log.i(TAG, "-------contactsModel = " + contactsModel);
                    }
                    if (null != contactsModel) {
                        Log.i(TAG, "-------getsRemarkName = " + contactsModel.getsRemarkName());
                        app.setDevRemarkName(contactsModel.getsRemarkName());
                    }
                    extraData = true;
                }
                // taskSuc is called even when the reply code is nonzero, and it passes that code
                // on.
                if (null != taskListener) {
                    taskListener.taskSuc(cmd, ret, extraData);
                }
                if (notifyUi) {
                    app.sendBroadcastMsg("bcGetDevInfoSuc");
                }
            }
        });
        return true;
    }
}
