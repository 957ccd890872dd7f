package com.calvotor.minapush;

import android.util.Log;

import com.calvotor.util.MyTimeUtils;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * The one socket to the server (ServerConfig host and port). A frame is one UTF-8 text line holding
 * MyTimeUtils.encrypt(json); incoming frames reach the PushEventListener as the raw line, and the
 * listener decrypts them. Heartbeats go out after 60 s idle; no answer within 30 s closes the
 * session.
 */
public class PushManager {

	private static final String TAG = PushManager.class.getSimpleName();
	private static final int MAX_LINE = 1024 * 1024;
	private static final long CONNECT_TIMEOUT = 10000L;
	private static final int HEARTBEAT_INTERVAL = 60;
	private static final int HEARTBEAT_TIMEOUT = 30;

	private static PushManager instance;

	private NioSocketConnector connector;
	private volatile IoSession session;
	private volatile PushEventListener pushEventListener;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	/**
	 * Builds the connector once (again only after it was disposed).
	 */
	public synchronized void openPush() {
		if (connector != null && !connector.isDisposed()) {
			return;
		}
		connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
		TextLineCodecFactory codec = new TextLineCodecFactory(StandardCharsets.UTF_8,
				LineDelimiter.UNIX, LineDelimiter.AUTO);
		codec.setDecoderMaxLineLength(MAX_LINE);
		codec.setEncoderMaxLineLength(MAX_LINE);
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		KeepAliveFilter keepAlive = new KeepAliveFilter(new ClientKeepAliveMessageFactoryImp(),
				IdleStatus.BOTH_IDLE, KeepAliveRequestTimeoutHandler.CLOSE,
				HEARTBEAT_INTERVAL, HEARTBEAT_TIMEOUT);
		keepAlive.setForwardEvent(true);
		connector.getFilterChain().addLast("heartbeat", keepAlive);
		connector.setHandler(new PushHandler());
	}

	public void setPushEventListener(PushEventListener listener) {
		this.pushEventListener = listener;
	}

	/**
	 * Blocks until connected or failed, so it must not run on the main thread.
	 */
	public boolean connect() {
		if (isConnected()) {
			return true;
		}
		openPush();
		try {
			ConnectFuture future = connector.connect(new InetSocketAddress(ServerConfig.getHost(), ServerConfig.getPort()));
			future.awaitUninterruptibly(CONNECT_TIMEOUT + 1000L);
			if (!future.isConnected()) {
				Log.e(TAG, "------connect failed: " + future.getException());
				return false;
			}
			session = future.getSession();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "------connect exception: " + e.getMessage());
			return false;
		}
	}

	public boolean isConnected() {
		IoSession s = session;
		return s != null && s.isConnected() && !s.isClosing();
	}

	/**
	 * Encrypts the JSON and queues it; false when there is no connection or encryption fails.
	 */
	public boolean sendMessage(String msg) {
		IoSession s = session;
		if (msg == null || s == null || !s.isConnected() || s.isClosing()) {
			return false;
		}
		try {
			s.write(MyTimeUtils.encrypt(msg));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "------send failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Closes the session at once; the listener then gets onPushDisConnected.
	 */
	public void disConnect() {
		IoSession s = session;
		session = null;
		if (s != null) {
			s.closeNow();
		}
	}

	private class PushHandler extends IoHandlerAdapter {

		@Override
		public void sessionOpened(IoSession s) {
			if (pushEventListener != null) {
				pushEventListener.onPushConnected(s);
			}
		}

		@Override
		public void sessionClosed(IoSession s) {
			if (session == s) {
				session = null;
			}
			if (pushEventListener != null) {
				pushEventListener.onPushDisConnected(s);
			}
		}

		@Override
		public void sessionIdle(IoSession s, IdleStatus status) {
			if (pushEventListener != null) {
				pushEventListener.onPushSessionIdle(s, status);
			}
		}

		@Override
		public void messageReceived(IoSession s, Object message) {
			if (pushEventListener != null) {
				pushEventListener.onPushMessageReceived(s, message);
			}
		}

		@Override
		public void messageSent(IoSession s, Object message) {
			if (pushEventListener != null) {
				pushEventListener.onPushMessageSent(s, message);
			}
		}

		@Override
		public void exceptionCaught(IoSession s, Throwable cause) {
			if (pushEventListener != null) {
				pushEventListener.onPushExceptionCaught(s, cause);
			}
		}
	}
}
