package com.calvotor.watch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvotor.util.MyToast;
import com.calvotor.util.SPUtil;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: creates the manifest's content providers, starts the app from the
 * manifest's launcher intent, plays sounds, creates the push service that the app starts and binds, and builds each activity that the app starts.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public Activity current;
	private PushService push;
	private int startId;

	public Host() {
		// A new process for each test: no broadcast manager left from an earlier one, no FileProvider roots
		// (an earlier test's folders) in its static cache, no MyToast view on an earlier test's window manager.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		for (String field : new String[] {"myToast", "mToastView", "textView", "mWdm"}) {
			ReflectionHelpers.setStaticField(MyToast.class, field, null);
		}
		try {
			for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
				Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
		push = Robolectric.buildService(PushService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), push.onBind(null));
	}

	public PushService push() {
		return push;
	}

	public Activity launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			current = Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		pump();
		return current;
	}

	/**
	 * From the program's start, as a returning user (consents given, introduction seen): the login screen
	 * with this phone and password, then the home screen.
	 */
	public MainActivity login(String phone, String password) {
		SPUtil.setBoolean(app, "agreementPrivacyPolicy", true);
		SPUtil.setBoolean(app, "agreementTOS", true);
		SPUtil.setBoolean(app, "introduceScene", true);
		launch();
		next(StartActivity.class);
		idleFor(2300);
		LoginActivity login = next(LoginActivity.class);
		((IntlPhoneInput) login.findViewById(R.id.loginphoneinput)).setNumber(phone);
		((EditText) login.findViewById(R.id.txtpassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return next(MainActivity.class);
	}

	/** Runs what is due on the main thread and hands the services their start commands. */
	public void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (PushService.class.getName().equals(service.getComponent().getClassName())) {
				push.onStartCommand(service, 0, ++startId);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given time pass on the main thread. */
	public void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}

	/**
	 * The next activity that the app starts (waiting up to 20 s for the socket), built and shown; fails if
	 * it is not of the given class. Intents for other apps are passed over.
	 */
	public <T extends Activity> T next(Class<T> cls) {
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			Intent intent;
			while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null) {
					found[0] = intent;
				}
			}
			return found[0] != null;
		}, 20000);
		if (found[0] == null || !cls.getName().equals(found[0].getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + ", started: " + found[0]);
		}
		return cls.cast(start(found[0]));
	}

	/** Waits for work of other threads (the socket) until the condition holds; false on time-out. */
	public boolean waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return false;
	}
}
