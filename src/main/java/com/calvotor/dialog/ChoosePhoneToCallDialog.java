package com.calvotor.dialog;

import android.content.Context;

/**
 * ChoosePhoneDialog whose chosen number is to be called.
 */
public class ChoosePhoneToCallDialog extends ChoosePhoneDialog {

	public ChoosePhoneToCallDialog(Context context, MyDialogCallback callback) {
		super(context, callback);
	}
}
