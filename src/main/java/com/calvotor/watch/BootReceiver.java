/*
 * Restarts the app's background services when certain broadcasts arrive. onReceive matches the
 * action against boot completion, user present, connectivity change, package restart and the app's
 * own serviceDestroy action. Each match calls startService, which starts PushService and both
 * Firebase services. Other actions are ignored, and exceptions are logged rather than thrown.
 */
package com.calvotor.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.calvotor.util.StringUtil;

import java.util.ArrayList;

public class BootReceiver extends BroadcastReceiver {

	public static final String TAG = BootReceiver.class.getSimpleName();

	public static ArrayList<EventHandler> mListeners = new ArrayList<EventHandler>();

	public static EventHandler mListener = null;

	public interface EventHandler {
		public void onNetChange();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, "----------action = " + action);
		// Broadcasts without an action are dropped before any matching.
		if (StringUtil.isEmpty(action)) {
			return;
		}

		try {
			if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
				startService(context);
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				startService(context);
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				startService(context);
			} else if ("android.intent.action.PACKAGE_RESTARTED".equals(action)) {
				startService(context);
			} else if ("com.calvotor.childwatchw.serviceDestroy".equals(action)) {
				startService(context);
			} 
		} catch (Exception e) {
			// Catching here means a refused start, such as the IllegalStateException newer Android
			// versions throw for background starts, does not crash the receiver.
			Log.e(TAG, "----------action exception " + e.getMessage());
		}
	}

	public void startService(Context context) {
		Intent serverService = new Intent(context, PushService.class);
		Intent firebaseInstanceService = new Intent(context, MyFirebaseInstanceService.class);
		Intent firebaseMessageingService = new Intent(context, MyFirebaseMessagingService.class);

		serverService.setAction("startService");
		firebaseInstanceService.setAction("startService");
		firebaseMessageingService.setAction("startService");

		// Services start in this order. If an earlier start throws, the later ones are skipped and
		// the exception reaches onReceive's catch.
		context.startService(serverService);
		context.startService(firebaseInstanceService);
		context.startService(firebaseMessageingService);
	}

}
