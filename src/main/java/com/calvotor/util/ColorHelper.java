package com.calvotor.util;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

/**
 * Greys out an icon whose feature is locked and restores its colours when unlocked.
 */
public class ColorHelper {

    public static void setLocked(boolean locked, ImageView view) {
        if (view == null) {
            return;
        }
        if (locked) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            view.setColorFilter(new ColorMatrixColorFilter(matrix));
            view.setImageAlpha(128);
        } else {
            view.clearColorFilter();
            view.setImageAlpha(255);
        }
    }
}
