package com.calvotor.dialog;

import android.content.Context;
import android.widget.Button;

import com.calvotor.watch.R;

/**
 * Title, text, a sure and a cancel button. The layout may be swapped for
 * R.layout.widget_dialog_twobtn_reverse, which holds the same ids.
 */
public class TwoBtnDialog extends MyBaseDialog {

	public TwoBtnDialog(Context context, MyDialogCallback callback) {
		this(context, R.layout.widget_dialog_twobtn, R.style.mdialog, callback);
	}

	public TwoBtnDialog(Context context, int layout, MyDialogCallback callback) {
		this(context, layout, R.style.mdialog, callback);
	}

	public TwoBtnDialog(Context context, int layout, int style, MyDialogCallback callback) {
		super(context, style);
		this.setContentView(layout);
		this.callback = callback;
		listen(R.id.dialog_btn_sure, R.id.dialog_btn_cancel);
	}

	/** A resource id of 0 leaves that button's text unchanged. */
	public void setBtnText(int sureRes, int cancelRes) {
		if (sureRes != 0)
			((Button) findViewById(R.id.dialog_btn_sure)).setText(sureRes);
		if (cancelRes != 0)
			((Button) findViewById(R.id.dialog_btn_cancel)).setText(cancelRes);
	}
}
