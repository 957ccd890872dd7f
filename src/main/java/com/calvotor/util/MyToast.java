/*
 * Shows a text message in a custom overlay view added straight through the WindowManager, then
 * removes it after a delay. The inflated view, its TextView, layout params, window manager and
 * handler are static and reused across calls. The public methods lead to showToast, which calls
 * getInstance to prepare them, sets the text and the duration flag, then calls show(). show()
 * cancels any pending removal, detaches the view if it is attached, adds it again and schedules
 * its removal. If adding fails, the message falls back to a standard Toast on the main activity.
 */
package com.calvotor.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media.R;

import com.calvotor.watch.MainActivity;

public class MyToast {
	private static String TAG = "MyToast";
	private static MyToast myToast;
	private Toast mToast;
	private static WindowManager.LayoutParams mParams;
	private static View mToastView;
	private static TextView textView;
	private static WindowManager mWdm;
	private static boolean mShowTime;
	private static Handler mHandler = new Handler();
	private static Context mContext;

	/**
	 * Posted by show() to take the overlay down when its time is up; a failed removal, as when the
	 * view is not attached, is only logged.
	 */
	private static Runnable run = new Runnable() {
		@Override
		public void run() {
			try {
				mWdm.removeView(mToastView);
			} catch (Exception e) {
				Log.e("MyToast", e.getMessage());
			}
		}
	};

	/**
	 * Creates the singleton on first use, and on every call makes sure the view, window manager
	 * and params exist before anything is shown.
	 */
	public static MyToast getInstance(Context context, ViewGroup parent) {
		if (myToast == null) {
			myToast = new MyToast();
		}
		myToast.getToast(context, parent);
		return myToast;
	}

	private MyToast() {

	}

	private void getToast(Context context, ViewGroup parent) {
		if (mToast == null) {
			mToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		}

		// The view is inflated once and then reused, so later calls with a different parent keep
		// the first inflation.
		if ((mToastView == null) || (textView == null)) {
			mToastView = LayoutInflater.from(context).inflate(com.calvotor.watch.R.layout.toast_layout, parent, false);
			textView = (TextView) mToastView.findViewById(R.id.text);
		}

		mToast.setView(mToastView);
		if (mWdm == null) {
			mWdm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}
		setParams(context);
	}

	private void setParams(Context context) {
		// Params are built only once, so density is read from the first context alone. For
		// example, a density of 2.0 puts the view 120 pixels above the bottom.
		if (null == mParams) {
			mParams = new WindowManager.LayoutParams();
			mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			mParams.format = PixelFormat.TRANSLUCENT;
			mParams.windowAnimations = com.calvotor.watch.R.style.toast_anim_view; // 添加动画
			mParams.type = WindowManager.LayoutParams.TYPE_TOAST;

			mParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			mParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
			mParams.y = (int) (60 * context.getResources().getDisplayMetrics().density);

		}
	}


	private void show(){
		try {
			// Cancelling the timer and detaching the old view lets a new message replace the one
			// showing instead of adding a second window.
			mHandler.removeCallbacks(run);
		} catch (Exception e) {
			Log.e("MyToast", e.getMessage());
		}
		try {
			mWdm.removeView(mToastView);
		} catch (Exception e) {
			Log.e("MyToast", e.getMessage());
		}


		try {
			mWdm.addView(mToastView, mParams);
			// A long message stays 3500 ms, a short one 2000 ms.
			mHandler.postDelayed(run, mShowTime ? 3500 : 2000);

		} catch (Exception e) {
			Log.e("MyToast", e.getMessage());
			e.printStackTrace();
			//无法使用WindowManager显示的时候,退化到使用系统的android.widget.Toast显示提示信息
			Toast.makeText(AppManager.getAppManager().getActivity(MainActivity.class), textView.getText(), Toast.LENGTH_LONG).show();
		}


	}

	public static void showLongToast(Context context, String msg, ViewGroup parent) {
		showToast(context, msg, true, parent);
	}

	public static void showShortToast(Context context, String msg, ViewGroup parent) {
		showToast(context, msg, false, parent);
	}

	private static void showToast(Context context,
									 CharSequence msg, boolean longTime, ViewGroup parent) {


		try {
			mContext = context;
			// The application context is passed on, so the static fields do not keep a reference
			// to the caller's context.
			getInstance(context.getApplicationContext(), parent);
			textView.setText(msg);
			mShowTime = longTime;
			myToast.show();
			Log.d(TAG, msg.toString());
		} catch (Exception e) {
			Log.e("MyToast", e.getMessage());
			e.printStackTrace();
		}

	}

	public static void showLongToast(Context context, int resId, ViewGroup parent) {
		showToast(context, resId, true, parent);
	}

	public static void showShortToast(Context context, int resId, ViewGroup parent) {
		showToast(context, resId, false, parent);
	}

	private static void showToast(Context context,
								  int resId, boolean longTime, ViewGroup parent) {

		try {
			mContext=context;
			// A resource id of zero is a hide request: it cancels the timer and removes the view
			// without showing any text.
			if (resId == 0) {
				try {
					mHandler.removeCallbacks(run);
				} catch (Exception e) {
					Log.e("MyToast", e.getMessage());
				}
				try {
					mWdm.removeView(mToastView);
				} catch (Exception e) {
					Log.e("MyToast", e.getMessage());
				}
				return;
			} else {
				getInstance(context.getApplicationContext(), parent);
				textView.setText(resId);
			}

			mShowTime = longTime;
			myToast.show();

		} catch (Exception e) {
			Log.e("MyToast", e.getMessage());
			e.printStackTrace();
		}
	}
}
