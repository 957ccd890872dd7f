/*
 * Callbacks used by the push tasks: failure carries an error type and message, and success carries
 * the reply code and the extraData flag.
 */
package com.calvotor.task;

public interface TaskInterface {

    void taskFail(String cmd, int errorType, String errorMsg);

    void taskSuc(String cmd, int ret, boolean extraData);
}
