// Stand-in for Google Maps (play-services-maps) BitmapDescriptor: the served library needs the
// Google Play services app to draw a map, so a plain stand-in renderer replaces it.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** A marker image: a bitmap, or a drawable resource turned into a bitmap when first drawn. */
public final class BitmapDescriptor {
    private final int resId;
    private Bitmap bitmap;

    BitmapDescriptor(int resId, Bitmap bitmap) {
        this.resId = resId;
        this.bitmap = bitmap;
    }

    /** Null when the resource cannot be drawn. */
    public Bitmap getBitmap(Context context) {
        if (bitmap == null && resId != 0) {
            try {
                Drawable d = context.getResources().getDrawable(resId, context.getTheme());
                float density = context.getResources().getDisplayMetrics().density;
                int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : Math.round(24 * density);
                int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : Math.round(24 * density);
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                d.setBounds(0, 0, w, h);
                d.draw(new Canvas(bitmap));
            } catch (RuntimeException e) {
                return null;
            }
        }
        return bitmap;
    }
}
