/*
 * Keeps a static registry of timeout tasks keyed by command and serial, all scheduled on one
 * shared Timer. startMsgTask registers a task and then schedules it, and stopMsgTask removes the
 * task and cancels it. A task whose delay passes runs its overtime callback and removes itself, so
 * stopping a cmd and serial before the delay ends keeps its callback from running.
 */
package com.calvotor.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MsgManager {
    private static final String TAG = "MsgManager";

    /**
     * One Timer means one background thread runs every overtime callback in turn, so a slow
     * callback delays all the others.
     */
    private static Timer timer = new Timer();
    private static Map<MsgKey, MsgTask> msgTasks = Collections.synchronizedMap(new HashMap<MsgKey, MsgTask>());

    public static void putMsgTask(MsgKey msgKey, MsgTask msgTask) {
        synchronized (msgTasks) {
            try {
                msgTasks.put(msgKey, msgTask);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops every task whose cmd is "login", whatever its serial, and reports whether at least one
     * was found.
     */
    public static boolean removeLoginTask() {
        boolean hadLoginTask = false;
        try {
            // iterate over a copy, since stopMsgTask removes entries from the map
            for (Map.Entry<MsgKey, MsgTask> entry : new ArrayList<>(msgTasks.entrySet())) {
                MsgKey msgKey = entry.getKey();
                if ("login".equals(msgKey.getCmd())) {
                    stopMsgTask(msgKey);
                    hadLoginTask = true;
                }
            }
        } catch (Exception e) {
        }
        return hadLoginTask;
    }

    public static MsgTask removeMsgTask(MsgKey msgKey) {
        synchronized (msgTasks) {
            MsgTask msgTask = null;
            try {
                msgTask = msgTasks.remove(msgKey);
            } catch (Exception e) {
            }
            return msgTask;
        }
    }

    public static void startMsgTask(String cmd, String serial, MsgProcessor.OverTimeCallback callback) {
        // The default timeout is 10000 ms, which is ten seconds.
        startMsgTask(cmd, serial, 10000L, callback);
    }

    public static void startMsgTask(String cmd, String serial, long deltaTime, MsgProcessor.OverTimeCallback callback) {
        MsgKey msgKey = new MsgKey(cmd, serial);
        MsgTask msgTask = new MsgTask(msgKey, deltaTime, callback);
        startMsgTask(msgKey, msgTask);
    }

    /**
     * The task is added to the map before it is scheduled, so even a zero-delay task finds its own
     * entry when it removes itself. java.util.Timer rejects a task that was already scheduled or
     * cancelled, so each MsgTask can be started only once.
     */
    public static void startMsgTask(MsgKey msgKey, MsgTask msgTask) {
        MsgManager.putMsgTask(msgKey, msgTask);
        timer.schedule(msgTask, msgTask.getDeltaTime());
    }

    /**
     * Returns false when the key has no entry, for example because the task already fired or was
     * stopped earlier.
     */
    public static boolean stopMsgTask(MsgKey msgKey) {
        TimerTask msgTask = removeMsgTask(msgKey);
        if (null != msgTask) {
            msgTask.cancel();
            return true;
        }
        return false;
    }

    public static boolean stopMsgTask(String cmd, String serial) {
        MsgKey msgKey = new MsgKey(cmd, serial);
        return stopMsgTask(msgKey);
    }

}
