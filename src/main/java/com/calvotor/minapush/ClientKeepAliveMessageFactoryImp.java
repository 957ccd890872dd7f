/*
 * Supplies keep-alive heartbeats for an Apache MINA session. The request is the JSON {"q":"h"}
 * encrypted through MyTimeUtils. An incoming message counts as a request only if it decrypts to
 * exactly that text, and as a response if it decrypts to JSON whose r field is "h".
 */
package com.calvotor.minapush;

import com.calvotor.util.MyTimeUtils;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.json.JSONObject;

public class ClientKeepAliveMessageFactoryImp implements
		KeepAliveMessageFactory {
	private static final String TAG = "ClientKeepAliveMessageFactoryImp";
	@Override
	public Object getRequest(IoSession session) {
		String hb = "{\"q\":\"h\"}";
		try {
			// If encryption throws, the plain heartbeat text is sent.
			hb = MyTimeUtils.encrypt(hb);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hb;
	}

	@Override
	public boolean isRequest(IoSession session, Object message) {
		String code = "{\"q\":\"h\"}";
		if (message != null && message instanceof String) {
			try {
				String msg = MyTimeUtils.decrypt(message.toString());
				if (msg.equals(code)) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean isResponse(IoSession session, Object message) {
		if (message != null) {
			try {
				String msg = MyTimeUtils.decrypt(message.toString());
				JSONObject json = new JSONObject(msg);
				if (json.optString("r").equals("h")) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public Object getResponse(IoSession session, Object request) {
		// Returning null means heartbeat requests received from the peer get no reply from this
		// side.
		return null;
	}
}
