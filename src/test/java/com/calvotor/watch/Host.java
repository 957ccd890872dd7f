package com.calvotor.watch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvotor.minapush.PushApi;
import com.calvotor.minapush.PushManager;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.util.AppManager;
import com.calvotor.util.MyToast;
import com.calvotor.util.SPUtil;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.xutils.cache.LruDiskCache;
import org.xutils.db.DbManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: creates the manifest's content providers, starts the app from the
 * manifest's launcher intent, plays sounds, creates the push service that the app starts and binds, and builds each activity that the app starts
 * (destroying it once it finishes).
 */
public class Host {
	private static final Class<?> EVENT_HANDLER = ReflectionHelpers.loadClass(Host.class.getClassLoader(), "org.xutils.view.EventListenerManager$DynamicHandler");
	public final Application app = RuntimeEnvironment.getApplication();
	public Activity current;
	private static PushService last;
	private PushService push;
	private int startId;
	private volatile Throwable crash;
	private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

	public Host() {
		// A new process for each test: no broadcast manager, toast, dialog or activity stack left from an
		// earlier one.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		for (String field : new String[] {"myToast", "mToastView", "textView", "mWdm", "mParams"}) {
			ReflectionHelpers.setStaticField(MyToast.class, field, null);
		}
		ReflectionHelpers.setStaticField(MyToast.class, "mHandler", new Handler(Looper.getMainLooper()));
		ReflectionHelpers.setStaticField(TaskDialog.class, "instance", null);
		ReflectionHelpers.setStaticField(AppManager.class, "instance", null);
		// Nor the language that the app set: a new process starts with the system's.
		Configuration system = Resources.getSystem().getConfiguration();
		Locale.setDefault(system.getLocales().get(0));
		app.getResources().updateConfiguration(system, null);
		try {
			// A new process: no socket or listener left from an earlier test, no activity start pending.
			PushManager.getInstance().setPushEventListener(null);
			PushManager.getInstance().disConnect();
			// The earlier test's process has ended: its push service's work (which writes through the newest
			// service) is done before this test's service starts.
			ExecutorService work = last == null ? null : ReflectionHelpers.getField(last, "executorService");
			if (work != null) {
				work.shutdownNow();
				work.awaitTermination(10, TimeUnit.SECONDS);
			}
			((Map<?, ?>) ReflectionHelpers.getStaticField(PushApi.class, "mPushInterfaceMap")).clear();
			while (shadowOf(app).getNextStartedActivity() != null) {
			}
			// A fresh app process per test: FileProvider's static cache would keep an earlier test's folders.
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
			// Nor xUtils' disk caches and databases, which would stay in the earlier test's data folder.
			((Map<?, ?>) ReflectionHelpers.getStaticField(LruDiskCache.class, "DISK_CACHE_MAP")).clear();
			((Map<?, ?>) ReflectionHelpers.getStaticField(DbManagerImpl.class, "DAO_MAP")).clear();
			for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
				Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// The crash reporter ends the process on an uncaught exception; here that would end every test, so
		// the crash fails this test instead.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			crash = e;
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
		push = Robolectric.buildService(PushService.class).create().get();
		last = push;
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class), push.onBind(null));
	}

	/**
	 * The phone's phone book, as Android's contacts provider: one contact (id 1) with these numbers, which
	 * only an app granted READ_CONTACTS may read.
	 */
	public void phoneBook(String... numbers) {
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new QueryProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				if (!uri.getPath().startsWith("/data/phones")) {
					MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
					contact.addRow(new Object[] {1, 1});
					return contact;
				}
				if (app.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
					throw new SecurityException("Permission Denial: reading contacts requires " + Manifest.permission.READ_CONTACTS);
				}
				MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
				for (String number : "1".equals(args[0]) ? numbers : new String[0]) {
					phones.addRow(new Object[] {number});
				}
				return phones;
			}
		});
	}

	/** A provider that only answers queries, as the system's picture store and phone book do for the app. */
	public abstract static class QueryProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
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
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			shown.add(controller);
			current = controller.get();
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
		LoginActivity login = loginScreen();
		((IntlPhoneInput) login.findViewById(R.id.loginphoneinput)).setNumber(phone);
		((EditText) login.findViewById(R.id.txtpassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return next(MainActivity.class);
	}

	/**
	 * As login, for a user with a watch: the home screen once it has the focused watch, as a person goes on
	 * only then (until then the app's screens ask the server about a watch with no id).
	 */
	public MainActivity loginWithWatch(String phone, String password) {
		MainActivity main = login(phone, password);
		SWApplication swApp = (SWApplication) app;
		if (!waitUntil(() -> swApp.getDeviceModel() != null && !swApp.getDeviceModel().deviceId.isEmpty(), 10000)) {
			throw new AssertionError("the home screen has no focused watch");
		}
		return main;
	}

	/**
	 * Ends the app (its screens and socket) and starts it again from the launcher in a new process, as a
	 * user still logged in: the new process's host, on the home screen.
	 */
	public Host restart() {
		current.finish();
		push.getPushManager().disConnect();
		if (!waitUntil(() -> SWApplication.getInstance().connectStatus == -1, 10000)) {
			throw new AssertionError("the socket stays open");
		}
		Host later = new Host();
		later.launch();
		later.next(StartActivity.class);
		later.idleFor(2300);
		later.next(MainActivity.class);
		return later;
	}

	/** From the program's start, as a returning user who is not logged in: the login screen. */
	public LoginActivity loginScreen() {
		SPUtil.setBoolean(app, "agreementPrivacyPolicy", true);
		SPUtil.setBoolean(app, "agreementTOS", true);
		SPUtil.setBoolean(app, "introduceScene", true);
		launch();
		next(StartActivity.class);
		idleFor(2300);
		return next(LoginActivity.class);
	}

	/**
	 * Runs what is due on the main thread, hands the services their start commands and destroys the
	 * activities that finished.
	 */
	public void pump() {
		if (crash != null) {
			throw new AssertionError("the app crashed", crash);
		}
		// A person's taps are further apart than the 300 ms within which xUtils drops a second click.
		ReflectionHelpers.setStaticField(EVENT_HANDLER, "lastClickTime", 0L);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (PushService.class.getName().equals(service.getComponent().getClassName())) {
				push.onStartCommand(service, 0, ++startId);
			}
		}
		for (Iterator<ActivityController<? extends Activity>> it = shown.iterator(); it.hasNext(); ) {
			ActivityController<? extends Activity> controller = it.next();
			if (controller.get().isDestroyed()) {
				it.remove();
			} else if (controller.get().isFinishing()) {
				it.remove();
				controller.pause().stop().destroy();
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

	/** Waits until the socket has answered every request that the app sent, and runs the answers. */
	public void awaitAnswers() {
		Map<?, ?> waiting = ReflectionHelpers.getStaticField(PushApi.class, "mPushInterfaceMap");
		waitUntil(waiting::isEmpty, 10000);
		pump();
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
