package com.calvotor.minapush;

import com.calvotor.watch.R;

/**
 * Text for a failure code when the reply carries none. Server codes: -1 error, -2 bind request
 * sent to the manager, -3 wrong activation code, -4 not found, -5 not allowed, -6 not logged in,
 * -7 wrong phone or password, -8/-9/-10 forced logout (login elsewhere, account removed, login
 * expired), -12 watch offline. The codes from -1000 down, and -11, are the client's own.
 */
public class ResultCode {

	public static int getRMsgWithCode(int code) {
		switch (code) {
			case -2:
				return R.string.rc_bind_request_sent;
			case -3:
				return R.string.rc_wrong_activation_code;
			case -4:
				return R.string.rc_not_found;
			case -5:
				return R.string.rc_no_permission;
			case -6:
				return R.string.rc_not_logged_in;
			case -7:
				return R.string.rc_wrong_password;
			case -8:
				return R.string.rc_logged_in_elsewhere;
			case -9:
				return R.string.rc_account_removed;
			case -10:
				return R.string.rc_login_expired;
			case -11:
				return R.string.USERNAME_PASSWORD_NULL;
			case -12:
				return R.string.rc_watch_offline;
			case -1000:
				return R.string.CONNECT_FAILED;
			case -1001:
				return R.string.NO_NETWORK;
			case -1002:
				return R.string.LOGIN_FAILED;
			case -1003:
				return R.string.rc_logged_in_elsewhere;
			case -1005:
				return R.string.CONNECT_CLOSED;
			case -1008:
				return R.string.rc_request_timeout;
			case -1009:
				return R.string.LOGIN_TIMEOUT;
			default:
				return R.string.rc_error;
		}
	}
}
