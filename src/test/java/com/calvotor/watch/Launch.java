/*
 * Starts the launcher activity under Robolectric with native graphics and lets queued main-thread
 * work finish. It then draws the decor view into one bitmap, draws a dialog that is still showing
 * centred on top, prints each view tree's visible texts and saves the bitmap.
 */
package com.calvotor.watch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of starting the app (README): starts the activity that the manifest's MAIN/LAUNCHER
 * intent resolves to, as Android would, then writes the screen to target/screen.png and its visible
 * texts to standard output. Run with `mvn test -Dtest=Launch` (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and becoming visible. Idling
		// the looper afterwards runs work the activity posted, such as a dialog shown later.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// createBitmap rejects a zero width or height, so a decor view that was never laid out
		// still yields a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		System.out.println("screen: " + cls.getSimpleName());
		printTexts(root);
		if (dialog != null && dialog.isShowing()) {
			View top = dialog.getWindow().getDecorView();
			canvas.save();
			// Centres the dialog: a 1080-wide screen and an 800-wide dialog give an x offset of
			// 140. save and restore keep the shift from reaching anything drawn later.
			canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
			canvas.restore();
			System.out.println("dialog:");
			printTexts(top);
		}
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect. The target directory has to
			// exist, or opening the stream fails.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("png: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// isShown is false if this view or any ancestor is not visible, so a hidden branch is
		// skipped whole.
		if (!view.isShown()) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their labels and contents are printed;
		// empty texts are not.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
