package com.calvotor.watch;

import com.calvotor.minapush.ServerConfig;
import com.calvotor.util.StringUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Sets up what a test needs on the running stand-in server (stubs/server) through its HTTP side. */
public class StandInServer {
	private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

	/** A fresh number, e.g. 0033612345678, that no other test uses (06 1x: a valid French mobile, unlike 06 39, 06 90). */
	public static String newPhone() {
		return String.format("003361%07d", (System.nanoTime() / 1000 + SEQ.incrementAndGet()) % 10000000);
	}

	/** Registers an account as the app does (SMS code, then register); returns its phone. */
	public static String newUser(String password) {
		String phone = newPhone();
		JSONObject verify = call("GET", "/verify", "phone", phone);
		JSONObject sms = call("GET", "/sms/last", "phone", phone);
		JSONObject r = call("POST", "/register", "phone", phone, "password", StringUtil.getMd5(password),
				"serial", verify.optString("serial"), "code", sms.optString("code"));
		if (r.optInt("errno", -1) != 0) {
			throw new AssertionError("register: " + r);
		}
		return phone;
	}

	/** A new watch with its IMEI and activation code; admin is a phone, or null for none. */
	public static String newWatch(String imei, String acode, String name, String admin) {
		JSONObject r = admin == null ? call("POST", "/admin/newWatch", "imei", imei, "acode", acode, "name", name)
				: call("POST", "/admin/newWatch", "imei", imei, "acode", acode, "name", name, "admin", admin, "rel", "1", "tname", "Mom");
		return r.optString("id");
	}

	/** A fresh 15-digit IMEI. */
	public static String newImei() {
		return String.format("8675%011d", (System.nanoTime() / 1000 + SEQ.incrementAndGet()) % 100000000000L);
	}

	public static JSONObject call(String method, String path, String... params) {
		try {
			StringBuilder query = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				query.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			String url = ServerConfig.getHttpUrl() + path + ("GET".equals(method) ? "?" + query : "");
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			if ("POST".equals(method)) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(query.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			String text = body.toString("UTF-8");
			return text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("text", text).put("status", c.getResponseCode());
		} catch (Exception e) {
			throw new AssertionError(path, e);
		}
	}
}
