/*
 * Holds the overtime callback and passes it a timed-out command and serial. With a null callback,
 * dealOverTimeMsg does nothing.
 */
package com.calvotor.task;

public class MsgProcessor {
    private OverTimeCallback overTimeCallback;

    public MsgProcessor(OverTimeCallback overTimeCallback) {
        this.overTimeCallback = overTimeCallback;
    }

    public void dealOverTimeMsg(String cmd, String serial) {
        if (null != overTimeCallback) {
            overTimeCallback.overTimeHandler(cmd, serial);
        }
    }

    public interface OverTimeCallback {
        void overTimeHandler(String cmd, String serial);
    }
}
