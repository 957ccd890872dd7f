package com.calvotor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Image sizes and conversions.
 */
public class MyImageUtil {

    /**
     * Width and height of the image file, read without decoding it; {0, 0} when unreadable.
     */
    public static int[] getImageWH(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    /**
     * Size in pixels of a chat picture of w x h: scaled, keeping its ratio, so that its longer side
     * is maxWdp dp.
     */
    public static int[] generateChatListWH(Context context, int w, int h, int maxWdp) {
        float max = maxWdp * context.getResources().getDisplayMetrics().density;
        w = Math.max(w, 1);
        h = Math.max(h, 1);
        float scale = max / Math.max(w, h);
        return new int[]{Math.round(w * scale), Math.round(h * scale)};
    }

    public static Bitmap drawable2Bitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(drawable.getIntrinsicWidth(), 1);
        int h = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
