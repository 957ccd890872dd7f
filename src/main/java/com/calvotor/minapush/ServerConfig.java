package com.calvotor.minapush;

import com.calvotor.util.Constant;

/**
 * Where the server is: a setting that points at this machine. The host, the socket port and the
 * HTTP port can be changed with the system properties calvotor.server.host, calvotor.server.port
 * and calvotor.http.port.
 */
public class ServerConfig {

	public static String getHost() {
		return System.getProperty("calvotor.server.host", "127.0.0.1");
	}

	public static int getPort() {
		return Integer.getInteger("calvotor.server.port", 18600);
	}

	/**
	 * Base of every HTTP request and of the file URLs, without a trailing slash.
	 */
	public static String getHttpUrl() {
		return "http://" + getHost() + ":" + Integer.getInteger("calvotor.http.port", 18680);
	}

	/**
	 * Avatar of a user, device or phone contact, for example http://127.0.0.1:18680/avatar/U1.jpg.
	 */
	public static String getAvatarUrl(String id) {
		return getHttpUrl() + "/avatar/" + id + Constant.HEAD_POSTFIX;
	}

	public static String getAvatarSmallUrl(String id) {
		return getAvatarUrl(id) + Constant.AVATAR_SMALL;
	}

	public static String getAvatarMiddleUrl(String id) {
		return getAvatarUrl(id) + Constant.AVATAR_MIDDLE;
	}
}
