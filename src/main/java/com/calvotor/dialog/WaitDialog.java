/*
 * Shows the given layout as a dialog that ignores the back key, cancel requests and touches
 * outside it, so it stays until code dismisses it; the two-argument constructor supplies the wait
 * layout and style.
 */
package com.calvotor.dialog;

import android.content.Context;

import com.calvotor.watch.R;

/**
 * Custom Progress Dialog.
 * 
 */
public class WaitDialog extends MyBaseDialog {
	private static final String TAG = WaitDialog.class.getSimpleName();

	public WaitDialog(Context context,MyDialogCallback onSureListener) {
		this(context,R.layout.widget_dialog_wait,R.style.mdialog,onSureListener);
	}

	private void init(MyDialogCallback callback) {
		this.callback = callback;
		this.setBackDismiss(false);
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
	}

	public WaitDialog(Context context, int layout, int style, MyDialogCallback onSureListener) {
		super(context, style);
		this.setContentView(layout);

		init(onSureListener);
	}
	
}
