package com.calvotor.minapush;

/**
 * PushApi calls at most one of these per pending request, posted to its handler. A timeout arrives
 * as pushFail with -1008.
 */
public interface PushInterface {

	/**
	 * 正常返回的请求
	 * 
	 * @param cmd
	 *            请求码
	 * @param serial
	 *            请求顺序的唯一标示
	 * @param code
	 *            错误码
	 * @param data
	 *            错误信息
	 * @param response
	 *            返回消息
	 * **/
	public void pushSuc(String cmd, String serial, int code, String data,
			String response);

	/**
	 * 出错情况
	 * 
	 * @param q
	 *            请求码
	 * @param o
	 *            请求顺序的唯一标示
	 * @param errorCode
	 *            错误码
	 * @param error_msg
	 *            错误信息
	 * **/
	public void pushFail(String q, String o, int errorCode, String error_msg);

}
