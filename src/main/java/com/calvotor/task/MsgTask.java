/*
 * A TimerTask that, once its delay passes, hands its command and serial to the overtime callback
 * and then drops its own entry from MsgManager.
 */
package com.calvotor.task;

import java.util.TimerTask;

public class MsgTask extends TimerTask {
    private MsgKey msgKey;
    private long deltaTime;
    private MsgProcessor msgProcessor;

    public MsgTask(MsgKey msgKey, long deltaTime, MsgProcessor.OverTimeCallback callback) {
        this.msgKey = msgKey;
        this.deltaTime = deltaTime;
        msgProcessor = new MsgProcessor(callback);
    }

    public long getDeltaTime() {
        return deltaTime;
    }

    public MsgKey getMsgKey() {
        return msgKey;
    }

    @Override
    public void run() {
        // The callback runs before the entry is removed, so if the callback calls stopMsgTask for
        // this key, it still finds the entry and returns true.
        msgProcessor.dealOverTimeMsg(msgKey.getCmd(), msgKey.getSerial());
        MsgManager.removeMsgTask(msgKey);
        cancel();
    }

    /**
     * deltaTime is read only when MsgManager schedules the task, so changing it afterwards does
     * not move a scheduled run.
     */
    public void setDeltaTime(long deltaTime) {
        this.deltaTime = deltaTime;
    }

    public void setMsgKey(MsgKey msgKey) {
        this.msgKey = msgKey;
    }
}
