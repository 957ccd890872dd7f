package com.calvotor.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calvotor.util.AppManager;
import com.calvotor.watch.R;

/**
 * One progress/tips dialog for the whole app, shown over the activity passed in or, for any other
 * context (a service), over the current activity.
 * startProgress/startTips show a text, with or without a spinner, until success() or a later call
 * replaces it. startGapTips/successGapTips show a text that closes by itself after a gap (2 s
 * unless given) and then call TaskDialogCallback.dismiss(). Each call cancels whatever an earlier
 * one still had pending. Calls from other threads are run on the main thread.
 */
public class TaskDialog {
	private static final String TAG = TaskDialog.class.getSimpleName();
	private static final long GAP_TIME = 2000L;
	private static TaskDialog instance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Context mContext;
	private WaitDialog mDialog;

	public interface TaskDialogCallback {
		void dismiss();
	}

	public static synchronized TaskDialog getInstance(Context context) {
		if (instance == null) {
			instance = new TaskDialog();
		}
		instance.mContext = context;
		return instance;
	}

	private TaskDialog() {
	}

	public void startProgress(int tipsRes) {
		startProgress(text(tipsRes));
	}

	public void startProgress(String tips) {
		show(0, tips, true, 0, null, false);
	}

	public void startTips(int tipsRes) {
		show(0, text(tipsRes), false, 0, null, false);
	}

	public void startGapTips(int tipsRes) {
		startGapTips(text(tipsRes));
	}

	public void startGapTips(String tips) {
		show(0, tips, false, GAP_TIME, null, false);
	}

	/**
	 * @param passThrough true lets touches reach the activity under the tip while it shows
	 */
	public void startGapTips(int tipsRes, boolean passThrough) {
		show(0, text(tipsRes), false, GAP_TIME, null, passThrough);
	}

	public void startGapTips(String tips, TaskDialogCallback callback) {
		show(0, tips, false, GAP_TIME, callback, false);
	}

	public void startGapTips(int tipsRes, long gapTime, TaskDialogCallback callback) {
		show(0, text(tipsRes), false, gapTime, callback, false);
	}

	/**
	 * Shows the tip after delay ms, for gapTime ms.
	 */
	public void startGapTips(long delay, String tips, long gapTime, TaskDialogCallback callback, boolean passThrough) {
		show(delay, tips, false, gapTime, callback, passThrough);
	}

	/** Closes the dialog now. */
	public void success() {
		mHandler.removeCallbacksAndMessages(null);
		runOnMain(new Runnable() {
			@Override
			public void run() {
				closeDialog();
			}
		});
	}

	public void successGapTips(int tipsRes) {
		successGapTips(text(tipsRes));
	}

	public void successGapTips(String tips) {
		show(0, tips, false, GAP_TIME, null, false);
	}

	public void successGapTips(int tipsRes, TaskDialogCallback callback) {
		show(0, text(tipsRes), false, GAP_TIME, callback, false);
	}

	public void successGapTips(String tips, TaskDialogCallback callback) {
		show(0, tips, false, GAP_TIME, callback, false);
	}

	public void successGapTips(int tipsRes, long gapTime, TaskDialogCallback callback) {
		show(0, text(tipsRes), false, gapTime, callback, false);
	}

	public void successGapTips(String tips, long gapTime, TaskDialogCallback callback) {
		show(0, tips, false, gapTime, callback, false);
	}

	/** Changes the text of the showing dialog and leaves everything else as it is. */
	public void updateTips(int tipsRes) {
		final String tips = text(tipsRes);
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null && mDialog.isShowing())
					mDialog.setContent(tips);
			}
		});
	}

	private String text(int res) {
		return mContext.getString(res);
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mHandler.post(r);
	}

	private void show(long delay, final String tips, final boolean progress, final long gapTime,
			final TaskDialogCallback callback, final boolean passThrough) {
		final Context context = mContext;
		mHandler.removeCallbacksAndMessages(null);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				showNow(context, tips, progress, passThrough);
				if (gapTime > 0) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							closeDialog();
							if (callback != null)
								callback.dismiss();
						}
					}, gapTime);
				}
			}
		};
		if (delay > 0)
			mHandler.postDelayed(r, delay);
		else
			runOnMain(r);
	}

	private void showNow(Context context, String tips, boolean progress, boolean passThrough) {
		Activity activity = context instanceof Activity ? (Activity) context
				: AppManager.getAppManager().currentActivity();
		if (activity == null || activity.isFinishing()) {
			Log.w(TAG, "-------no activity to show tips: " + tips);
			closeDialog();
			return;
		}
		if (mDialog == null || mDialog.getOwnerActivity() != activity) {
			closeDialog();
			mDialog = new WaitDialog(activity, null);
			mDialog.setOwnerActivity(activity);
		}
		mDialog.setContent(tips);
		mDialog.findViewById(R.id.dialog_progress).setVisibility(progress ? View.VISIBLE : View.GONE);
		Window window = mDialog.getWindow();
		int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		if (passThrough)
			window.addFlags(flags);
		else
			window.clearFlags(flags);
		if (!mDialog.isShowing())
			mDialog.show();
	}

	private void closeDialog() {
		if (mDialog == null)
			return;
		try {
			mDialog.dismiss();
		} catch (Exception e) {
			// the activity it belonged to is already gone
			Log.e(TAG, "-------dismiss: " + e.getMessage());
		}
		mDialog = null;
	}
}
