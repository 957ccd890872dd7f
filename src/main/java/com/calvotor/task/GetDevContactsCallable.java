/*
 * Requests one device's contact list over the push channel, sending the contacts tag saved locally
 * for this user and device. A zero reply code replaces that device's stored contacts and saves the
 * new tag. A nonzero code, or a zero code for the user's focused device, clears and reloads the
 * in-memory contacts and sends a contacts-changed broadcast. Results reach the listener and a
 * broadcast from the push callbacks, while call() itself returns true whatever the reply is.
 */
package com.calvotor.task;

import android.util.Log;

import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushInterface;
import com.calvotor.model.ContactsModel;
import com.calvotor.model.ModelUtil;
import com.calvotor.util.SPUtil;
import com.calvotor.watch.SWApplication;

import java.util.List;

import org.json.JSONObject;

/**
 * desc : 获取指定设备联系人信息
 */
public class GetDevContactsCallable extends BaseCallabel {
    private static final String TAG = "GetDevContactsCallable";

    private String deviceId;

    public GetDevContactsCallable(SWApplication myApp, String deviceId, boolean notifyUi, TaskInterface taskListener) {
        this.app = myApp;
        this.pushService = app.getPushService();
        this.deviceId = deviceId;
        this.notifyUi = notifyUi;
        this.taskListener = taskListener;
    }

    @Override
    public Boolean call() throws Exception {
        Log.i(TAG, "------------------------getDeviceContacts deviceId = " + deviceId);
        // The tag is stored per user and per device, so each device keeps its own tag for each
        // account.
        String contactsTag = SPUtil.getContactsTag(app, app.getUserModel().userId, deviceId);
        PushApi.getContacts(pushService.getPushManager(), deviceId, contactsTag, new PushInterface() {

            @Override
            public void pushSuc(String cmd, String serialNumber, int ret, String result, String contacts) {
                Log.i(TAG, "------------------------getDeviceContacts pushSuc cmd = " + cmd + "---result = " + contacts);
                if (ret == 0) {
                    try {
                        // The "t" key of this JSON holds the new tag. If parsing or saving throws,
                        // the rest of this block is skipped and the failure is reported instead.
                        JSONObject jsonTag = new JSONObject(contacts);
                        String tag = jsonTag.optString("t");
                        Log.i(TAG, "---------contactsTag = " + tag);
                        List<ContactsModel> contactsModels = ModelUtil.getContactsList(deviceId, result);
                        // The stored rows are cleared before the parsed list is saved, so the
                        // table holds only this reply's contacts. The tag is written last, so if
                        // either database step throws, the previously saved tag stays in place.
                        SWApplication.getMyDbUtils().clearContacts(deviceId);
                        SWApplication.getMyDbUtils().saveAll(contactsModels);
                        SPUtil.saveContactsTag(app, app.getUserModel().userId, deviceId, tag);
                        // The in-memory list is reloaded and extraData set only when this device
                        // is the focused one; for other devices extraData keeps whatever value it
                        // already had.
                        if (SPUtil.getFocusDev(app, app.getUserModel().userId).equals(deviceId)) {
                            Log.i(TAG, "----------------------clear--");
                            app.clearContacts();
                            app.sendBroadcastMsg("bcNotifyContacts");
                            app.getContactsList();
                            extraData = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (null != taskListener) {
                            taskListener.taskFail(cmd, ret, e.getMessage());
                        }
                        app.sendBroadcastMsg("bcGetDevContactsFail");
                        return;
                    }
                } else {
                    // With a nonzero code nothing is parsed or saved, yet the in-memory contacts
                    // are still cleared and reloaded from storage and extraData is set.
                    app.clearContacts();
                    app.sendBroadcastMsg("bcNotifyContacts");
                    app.getContactsList();
                    extraData = true;
                }
                if (null != taskListener) {
                    taskListener.taskSuc(cmd, ret, extraData);
                }
                // This success broadcast goes out on every reply that does not throw, whatever the
                // notifyUi field holds; extraData travels in the broadcast under the "notifyUi"
                // extra.
                app.sendBroadcastMsg("bcGetDevContactsSuc", "notifyUi", extraData);
            }

            @Override
            public void pushFail(String cmd, String serial, int ret, String errorMsg) {
                // A transport failure is reported through the same listener call and failure
                // broadcast as an exception while handling the reply.
                Log.i(TAG, "------------------------getDeviceContacts pushFail--errorMsg = " + errorMsg);
                if (null != taskListener) {
                    taskListener.taskFail(cmd, ret, errorMsg);
                }
                app.sendBroadcastMsg("bcGetDevContactsFail");
            }
        });
        return true;
    }
}
