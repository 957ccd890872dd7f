package com.calvotor.dialog;

import android.content.Context;

import com.calvotor.watch.R;

/**
 * Title, text and one sure button. The callback may be null when the dialog only informs.
 */
public class OneBtnDialog extends MyBaseDialog {

	public OneBtnDialog(Context context, MyDialogCallback callback) {
		super(context, R.style.mdialog);
		this.setContentView(R.layout.widget_dialog_onebtn);
		this.callback = callback;
		listen(R.id.dialog_btn_sure);
	}
}
