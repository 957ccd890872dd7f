/*
 * Colours the status bar with colorResId; the flag is set first because the window paints the
 * status bar colour only when it draws system bar backgrounds.
 */
package com.calvotor.util;

import android.app.Activity;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * Colours the status bar.
 */
public class MyStatusBarUtil {

    public static void initSystemBar(Activity activity, int colorResId) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorResId));
    }
}
