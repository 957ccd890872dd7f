/*
 * AppCompat base for screens. It registers with AppManager and binds to PushService the same way
 * as the plain base activity, and it also handles the display language. onCreate remembers the
 * current default language. applyLanguage loads the saved "language" preference into the default
 * locale and the resources. onResume restarts the screen whenever the resources' language no
 * longer matches the remembered one. A granted contacts permission reopens the phone picker.
 */
package com.calvotor.watch;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.calvotor.util.AppManager;
import com.calvotor.util.Constant;
import com.calvotor.util.MyTelephonyManager;

import java.util.Locale;

public class BaseAppCompatActivity extends AppCompatActivity {
    public String TAG = BaseAppCompatActivity.class.getSimpleName();
    protected Activity activity;
    protected PushService pushService;
    protected SWApplication app;
    protected boolean serviceBound;
    /**
     * The language this screen was built with; onResume compares it with the language the
     * resources currently use.
     */
    protected String language;

    protected ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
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
		if (serviceBound) return;
        Intent service = new Intent(this, PushService.class);

		bindService(service, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
	}

	protected void unbindPushService() {
		try {
			if (serviceBound) {
				unbindService(serviceConnection);
				serviceBound = false;
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG,"-------------Service wasn't bound!");
		}
	}
    /**
     * Reads the "language" preference, falling back to the current default language. It sets both
     * the JVM default locale and the locale of the resources.
     */
    protected void applyLanguage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With no saved preference, the current default language is kept.
        language = prefs.getString("language", Locale.getDefault().getLanguage());

        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration conf = resources.getConfiguration();
        conf.setLocale(locale);
        resources.updateConfiguration(conf, dm);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Resources resources = getResources();
        // The new configuration is pushed into the resources before super runs, so anything
        // reading resources during that call sees it.
        resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
        super.onConfigurationChanged(newConfig);
    }
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
        // Starts as the JVM default language; applyLanguage overwrites it with the saved
        // preference.
        language = Locale.getDefault().getLanguage();
        app = (SWApplication)getApplication();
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
        // 检查语言设置是否发生变化
        if (!getResources().getConfiguration().locale.getLanguage().equals(language)) {
            // 语言设置已变化，重启Activity
            language=getResources().getConfiguration().locale.getLanguage();
            // Restarts with the same intent so the new instance gets the same extras. The field is
            // updated first so this instance does not detect the change again.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
        super.onResume();
    }

	/** Once READ_CONTACTS, asked for by MyTelephonyManager.choseLocalPhone, is granted, the phone book opens. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The result arrays are empty when the request is interrupted, hence the length check
		// before reading the first result.
		if (requestCode == Constant.LOCAL_PHONE_REQUEST && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			MyTelephonyManager.choseLocalPhone(this);
		}
	}

}
