package com.calvotor.dialog;

import android.content.Context;

import com.calvotor.watch.R;

/**
 * TwoBtnDialog on the reversed layout (sure button first).
 */
public class TwoReverseDialog extends TwoBtnDialog {

	public TwoReverseDialog(Context context, MyDialogCallback callback) {
		super(context, R.layout.widget_dialog_twobtn_reverse, callback);
	}
}
