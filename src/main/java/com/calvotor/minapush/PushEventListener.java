/*
 * Callbacks for MINA session events: connect, received and sent messages, disconnect, idle and
 * exceptions, each given the session.
 */
package com.calvotor.minapush;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public interface PushEventListener {
	
	/**
	 * Push 连接成功
	 * **/
	public void onPushConnected(IoSession iosession);

	/**
	 * Push 接受到消息回调
	 * **/
	public void onPushMessageReceived(IoSession session, Object msg);

	/**
	 * Push 断开连接回调
	 * **/
	public void onPushDisConnected(IoSession iosession);
	
	/**
	 * Called after a message has been written to the session.
	 */
	public void onPushMessageSent(IoSession session, Object message);
	
	/**
	 * Push 后台空闲回调
	 * **/
	public void onPushSessionIdle(IoSession session, IdleStatus status);
	 
	/**
	 * Receives the error raised on the session.
	 */
	public void onPushExceptionCaught(IoSession session, Throwable cause);
}
