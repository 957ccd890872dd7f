/*
 * Callbacks for tasks that report success with a single result object, or failure with a command,
 * an error type and a message.
 */
package com.calvotor.task;

public interface SimpleTaskInterface {
    void taskFail(String cmd, int errorType, String errorMsg);

    void taskSuc(Object obj);
}
