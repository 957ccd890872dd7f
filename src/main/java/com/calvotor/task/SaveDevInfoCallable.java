/*
 * Writes one key and value into a device's stored record and returns true unless the update
 * throws. Unlike the push-based tasks, it sets no app, push service or listener and sends no
 * broadcast.
 */
package com.calvotor.task;

import com.calvotor.watch.SWApplication;

public class SaveDevInfoCallable extends BaseCallabel {
    private static final String TAG = "SaveDevInfoCallable";

    private String deviceId;
    private String key;
    private Object value;
    public SaveDevInfoCallable(String deviceId, String key, Object value) {
        this.deviceId = deviceId;
        this.key = key;
        this.value = value;
    }

    @Override
    public Boolean call() throws Exception {
        SWApplication.getMyDbUtils().updateDeviceKey(deviceId, key, value);
        return true;
    }
}
