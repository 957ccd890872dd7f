/*
 * A dialog with one edit field, sure and cancel. The sure button is handled here so it can pass
 * the field's text. Cancel and any other click go to the base onClick.
 */
package com.calvotor.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.calvotor.watch.R;

/**
 * Title, one edit field, sure and cancel. Sure hands the field's text to confirm(String).
 */
public class OneEditDialog extends MyBaseDialog {

	public OneEditDialog(Context context, MyDialogCallback callback) {
		super(context, R.style.mdialog);
		this.setContentView(R.layout.widget_dialog_oneedit);
		this.callback = callback;
		listen(R.id.dialog_btn_sure, R.id.dialog_btn_cancel);
	}

	public EditText getEditText() {
		return (EditText) findViewById(R.id.dialog_edit);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialog_btn_sure) {
			if (sureDismissSelf)
				dismiss();
			// The text is read after dismiss; it may be empty, never null.
			if (callback != null)
				callback.confirm(getEditText().getText().toString());
		} else {
			super.onClick(v);
		}
	}
}
