package com.calvotor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calvotor.watch.R;

/**
 * Base of the app's dialogs. The layout's R.id.titleText shows the title and R.id.dialog_content
 * the text; R.id.dialog_btn_sure and R.id.dialog_btn_cancel report to the callback through
 * onClick, which a subclass registers on the buttons it has. Each button, and the back key, also
 * closes the dialog unless switched off with the setters below.
 */
public class MyBaseDialog extends Dialog implements View.OnClickListener {
	protected MyDialogCallback callback;
	protected boolean backDismiss = true;
	protected boolean sureDismissSelf = true;
	protected boolean cancelDismissSelf = true;

	public MyBaseDialog(Context context, int style) {
		super(context, style);
	}

	/** Registers this dialog as click listener of each given view the layout holds. */
	protected void listen(int... ids) {
		for (int id : ids) {
			View v = findViewById(id);
			if (v != null)
				v.setOnClickListener(this);
		}
	}

	public void setBackDismiss(boolean backDismiss) {
		this.backDismiss = backDismiss;
	}

	public void setSureDismissSelf(boolean sureDismissSelf) {
		this.sureDismissSelf = sureDismissSelf;
	}

	public void setCancelDismissSelf(boolean cancelDismissSelf) {
		this.cancelDismissSelf = cancelDismissSelf;
	}

	@Override
	public void setTitle(int titleRes) {
		((TextView) findViewById(R.id.titleText)).setText(titleRes);
	}

	public void setTitle(String title) {
		((TextView) findViewById(R.id.titleText)).setText(title);
	}

	public void setContent(String content) {
		((TextView) findViewById(R.id.dialog_content)).setText(content);
	}

	public void setContent(int contentRes) {
		((TextView) findViewById(R.id.dialog_content)).setText(contentRes);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dialog_btn_sure) {
			if (sureDismissSelf)
				dismiss();
			if (callback != null)
				callback.confirm();
		} else if (id == R.id.dialog_btn_cancel) {
			if (cancelDismissSelf)
				dismiss();
			if (callback != null)
				callback.cancel();
		}
	}

	/**
	 * The callback hears the back key first. The dialog then closes only if back dismissal is on
	 * and it is cancelable.
	 */
	@Override
	public void onBackPressed() {
		if (callback != null)
			callback.back();
		if (backDismiss)
			super.onBackPressed();
	}
}
