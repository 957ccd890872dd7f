/*
 * Adds itself as a zero-width, full-height window that neither takes touches nor focus, so the
 * height the system gives it follows changes in the window area. onSizeChanged compares each new
 * height with the previous one. When the change is larger than a 200dp threshold, it reports the
 * keyboard as hidden (height grew) or shown (height shrank), passing the difference. The report
 * goes to the listener when one is set, otherwise out as a local broadcast through SWApplication.
 * Screen height is re-read on orientation change, and removeFkm takes the window down again.
 */
package com.calvotor.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.calvotor.watch.SWApplication;

public class FloatKeyboardMonitor extends View {

	private static final String TAG = "float.KeyboardMonitor";
	private static final boolean DEBUG = false;

	private final WindowManager windowManager;
	private final WindowManager.LayoutParams layoutParams;

	// 屏幕高度
	private int screenHeight = 0;
	// 软键盘高度
	private int softKeyboardHeight = 0;
	private int oldOrientation = Configuration.ORIENTATION_UNDEFINED;

	public MyInputMethodListener myInputMethodListener;

	private Context mContext;

	// 显示软键盘监听器
	public interface MyInputMethodListener {
		void inputMethodHide(int height);

		void inputMethodShow(int height);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// oldOrientation starts as UNDEFINED, so the first configuration change always refreshes
		// the height; later ones refresh only when the orientation really changes.
		if(oldOrientation != newConfig.orientation) {
			setScreenHeight(getContext());
			oldOrientation = newConfig.orientation;
		}
	}

	public FloatKeyboardMonitor(Context context, MyInputMethodListener listener) {
		super(context);
		mContext = context;

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// 初始化WindowManager.LayoutParams
		layoutParams = new WindowManager.LayoutParams();
		// Width 0 keeps the window invisible, while MATCH_PARENT height is what lets onSizeChanged
		// see vertical resizes.
		layoutParams.width = 0;
		layoutParams.x = 0;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		// These flags keep the window from taking touches or input focus away from the app
		// underneath it.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
		layoutParams.format = PixelFormat.TRANSPARENT;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		// A failed add is only printed; construction carries on and the heights are still
		// computed.
		try {
			windowManager.addView(this, layoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setScreenHeight(context);
		setSoftKeyboardHeight(context);
		setMyInputMethodListener(listener);
	}

	private void setScreenHeight(Context context) {
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
	}

	// 将200dp换算到px得到更适合各种屏幕的软键盘高度
	private void setSoftKeyboardHeight(Context context) {
		int tmpKeyboardHeight = 200;

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Rounds dp to px, e.g. density 2.75 gives 200 * 2.75 + 0.5 = 550.5, stored as 550 px.
		softKeyboardHeight = (int) (tmpKeyboardHeight * dm.density + 0.5f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.i(TAG, "screenHeight=" + screenHeight + ";w=" + w + ";h=" + h + ";oldw=" + oldw + ";oldh=" + oldh);

		// 高度变化超过软键盘高度, 认为是键盘
		if(oldh > 0 && Math.abs(h-oldh) > softKeyboardHeight) {
			int gap = Math.abs(h-oldh);
			// h == oldh cannot reach here because the gap already exceeds the threshold.
			if(h >= oldh) { // 键盘消失
				if(myInputMethodListener != null) {
					myInputMethodListener.inputMethodHide(gap);
				} else {
					// With no listener, receivers get the gap under the "inputMethodHeight" extra
					// of this action.
					Intent intent = new Intent("bcInputMethodHide");
					intent.putExtra("inputMethodHeight", gap);
					try {
						// Failures while broadcasting are logged and swallowed, so layout
						// continues.
						SWApplication.getInstance().lbm.sendBroadcast(intent);
					} catch(Exception e) {
						Log.e(TAG, "--------onSizeChanged(...) incresing. Exception:" + e.getMessage());
					}
				}
			} else { // 键盘弹出
				if(myInputMethodListener != null) {
					myInputMethodListener.inputMethodShow(gap);
				} else {
					Intent intent = new Intent("bcInputMethodShow");
					intent.putExtra("inputMethodHeight", gap);
					try {
						SWApplication.getInstance().lbm.sendBroadcast(intent);
					} catch(Exception e) {
						Log.e(TAG, "--------onSizeChanged(...) decresing. Exception:" + e.getMessage());
					}
				}
			}
		} else {
			if(h > screenHeight - softKeyboardHeight) {
			}
		}
	}

	/**
	 * Removing a view that was never added throws; the exception is only printed.
	 */
	public void removeFkm() {
		try {
			windowManager.removeView(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMyInputMethodListener(MyInputMethodListener myInputMethodListener) {
		this.myInputMethodListener = myInputMethodListener;
	}
}
