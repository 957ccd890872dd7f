package com.calvotor.dialog;

/**
 * Receives the choices made in the dialogs of this package. Every method does nothing here, so a
 * caller overrides only the ones its dialog fires.
 */
public class MyDialogCallback {

	/** The sure button was pressed. */
	public void confirm() {
	}

	/** The sure button was pressed on a dialog that returns a text (edit text, chosen phone). */
	public void confirm(String str) {
	}

	/** The cancel button was pressed. */
	public void cancel() {
	}

	/** The back key was pressed while the dialog was showing. */
	public void back() {
	}

	/** TakePhotoDialog: take a new picture with the camera. */
	public void takePhoto() {
	}

	/** TakePhotoDialog: pick a picture from the album. */
	public void takeAlbum() {
	}
}
