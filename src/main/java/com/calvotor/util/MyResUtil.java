package com.calvotor.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.calvotor.watch.R;

import java.io.File;

/**
 * Resources and screen metrics.
 */
public class MyResUtil {

    /**
     * Id of the drawable with that name, 0 if there is none.
     */
    public static int getPicId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static Drawable getDrawableFromId(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static Bitmap getBitmapFromId(Context context, int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap == null) {
            bitmap = MyImageUtil.drawable2Bitmap(getDrawableFromId(context, resId));
        }
        return bitmap;
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * A 48 dp avatar for a map marker, already measured and laid out so its drawing cache can be
     * taken at once. It shows the avatar saved for id (ReplaceImageByCrop.getAvatarUri) if there
     * is one, otherwise the default head of a watch (isDevice) or of a user.
     */
    public static RelativeLayout createAvatarForGMap(Activity activity, boolean isDevice, String id) {
        int size = (int) (48 * getScreenDensity(activity));
        RelativeLayout layout = new RelativeLayout(activity);
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap avatar = null;
        if (!StringUtil.isEmpty(id)) {
            File file = new File(ReplaceImageByCrop.getAvatarUri(activity, id).getPath());
            if (file.exists()) {
                avatar = BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        }
        if (avatar != null) {
            imageView.setImageBitmap(avatar);
        } else {
            imageView.setImageResource(isDevice ? R.drawable.head_default_yellow : R.drawable.head_default_user);
        }
        layout.addView(imageView, new RelativeLayout.LayoutParams(size, size));
        int spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        layout.measure(spec, spec);
        layout.layout(0, 0, size, size);
        return layout;
    }
}
