package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calvotor.model.AllMessageModel;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** What runs without a screen: socket notifications, the boot receiver, Firebase messages. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * JUnit 4 builds a new instance for each test method, so every test gets its own Host.
	 */
	private final Host host = new Host();

	@Test
	public void bootStartsThePushService() {
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the queued broadcast on the main looper. Without this idle the receiver has not run
		// and no started service is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the first service start recorded by the shadow application without removing it.
		Intent service = shadowOf(host.app).peekNextStartedService();
		assertEquals(PushService.class.getName(), service.getComponent().getClassName());
		assertEquals("startService", service.getAction());
	}

	@Test
	public void aMessageWhileInTheBackgroundIsNotifiedWithItsCount() {
		String phone = StandInServer.newUser("Secret123");
		String imei = StandInServer.newImei();
		StandInServer.newWatch(imei, "123456", "Leo", phone);
		host.login(phone, "Secret123");
		// The app's only listed process is marked IMPORTANCE_CACHED, so the app sees itself as in
		// the background, the case this test covers.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(host.app.getPackageName(), 0, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "m", "Hello mum");
		// The first message must give exactly one notification before the second is sent, so the
		// second can be checked as an update of it.
		assertTrue(host.waitUntil(() -> shadowOf(manager).size() == 1, 10000));
		StandInServer.call("POST", "/admin/watchMessage", "imei", imei, "m", "Come home");
		assertTrue(host.waitUntil(() -> text(shadowOf(manager).getAllNotifications()).contains("Come home"), 10000));
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// Two messages share one notification, and its number counts them: here 2.
		assertEquals(2, notification.number);
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The text must begin with notification_msg_count formatted with "2", so the count the
		// user reads matches number.
		assertTrue(text(shadowOf(manager).getAllNotifications()).startsWith(String.format(host.app.getString(R.string.notification_msg_count), "2")));
	}

	@Test
	public void aFirebaseDataMessageIsStoredAndNotified() {
		String phone = StandInServer.newUser("Secret123");
		host.login(phone, "Secret123");
		// Built through Robolectric so onCreate has run before onMessageReceived is called
		// directly, with no Firebase transport involved.
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		service.onMessageReceived(new RemoteMessage.Builder("watch@fcm").addData("group", "SYSTEM").addData("datetime", "1700000000")
				.addData("sender", "Server").addData("body", "Maintenance tonight").addData("title", "Notice").build());
		// A null database manager leaves stored null, so the assertion below fails instead of
		// findAll throwing.
		List<AllMessageModel> stored = SWApplication.getMyDbUtils().getDbManager() == null ? null : findAll();
		assertTrue(stored != null && stored.stream().anyMatch(m -> "Maintenance tonight".equals(m.getContent())));
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Notice", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	/**
	 * Any exception from the database lookup becomes an AssertionError, so the test needs no
	 * exception handling of its own.
	 */
	private static List<AllMessageModel> findAll() {
		try {
			return SWApplication.getMyDbUtils().getDbManager().findAll(AllMessageModel.class);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns the text of the first notification only, or "" when there is none, so contains and
	 * startsWith work before any notification exists. String.valueOf turns a missing text into
	 * "null".
	 */
	private static String text(List<Notification> notifications) {
		return notifications.isEmpty() ? "" : String.valueOf(notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
