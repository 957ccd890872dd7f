package com.calvotor.swipebacklayout.lib;

import android.app.Activity;
import android.os.Build;

public class Utils {

	private Utils() {
	}

	/**
	 * Makes the activity's window translucent, so the activity under it shows while the content
	 * is swiped away. Before API 30 there is no public call for this and the window stays opaque.
	 */
	public static void convertActivityToTranslucent(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			activity.setTranslucent(true);
		}
	}
}
