/*
 * FragmentActivity base that registers each screen with AppManager and removes it again in
 * onDestroy. Subclasses can bind to PushService through the shared serviceConnection; only a
 * PushService.PushBinder replaces pushService and sets serviceBound. Binding and unbinding are
 * logged, and unbinding an unregistered connection is caught.
 */
package com.calvotor.watch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.calvotor.util.AppManager;

public class BaseFragmentActivity extends FragmentActivity {
	private String TAG=BaseFragmentActivity.class.getSimpleName();
	protected PushService pushService;
	protected SWApplication app;
	protected boolean serviceBound;

	protected ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Logs every binder that connects, including ones that are not a
			// PushService.PushBinder.
			Log.i(TAG,"-----------ServiceConnected-service = " + service.toString());
			if (service instanceof PushService.PushBinder) {
				pushService = ((PushService.PushBinder) service).getService();
				serviceBound = true;
			}

		}

		public void onServiceDisconnected(ComponentName arg0) {
			pushService = null;
			serviceBound = false;
		}

	};

	protected void bindPushService() {
		// serviceBound turns true only in onServiceConnected, after bindService returns.
		if (serviceBound) return;
		Intent service = new Intent(BaseFragmentActivity.this, PushService.class);
		Log.i(TAG,"-------------bind service");
		bindService(service, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
	}

	protected void unbindPushService() {
		try {
			if (serviceBound) {
				Log.i(TAG,"-------------unbind service");
				unbindService(serviceConnection);
				serviceBound = false;
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG,"-------------Service wasn't bound!");
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (SWApplication)getApplication();
		// Starts from the application's push service until a bound connection replaces it.
		pushService = app.getPushService();
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
    }

}
