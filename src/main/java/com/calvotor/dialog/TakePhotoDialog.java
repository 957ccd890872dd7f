package com.calvotor.dialog;

import android.content.Context;
import android.view.View;

import com.calvotor.watch.R;

/**
 * Asks where a picture comes from: camera (takePhoto) or album (takeAlbum). Either choice, and
 * cancel, closes the dialog.
 */
public class TakePhotoDialog extends MyBaseDialog {

	public TakePhotoDialog(Context context, MyDialogCallback callback) {
		super(context, R.style.mdialog);
		this.setContentView(R.layout.widget_dialog_takephoto);
		this.callback = callback;
		listen(R.id.dialog_btn_photo, R.id.dialog_btn_album, R.id.dialog_btn_cancel);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dialog_btn_photo || id == R.id.dialog_btn_album) {
			dismiss();
			if (callback != null) {
				if (id == R.id.dialog_btn_photo)
					callback.takePhoto();
				else
					callback.takeAlbum();
			}
		} else {
			super.onClick(v);
		}
	}
}
