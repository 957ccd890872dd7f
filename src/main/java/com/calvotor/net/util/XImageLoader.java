/*
 * Builds three shared ImageOptions once and sends avatar and picture loads through the xUtils
 * image loader, picking the options by kind of image. The options are static and filled lazily by
 * initOptions, which each method that reads them calls first, so no instance is needed before use.
 * An avatar with an empty id skips the network and shows its default drawable directly.
 */
package com.calvotor.net.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.calvotor.minapush.ServerConfig;
import com.calvotor.util.StringUtil;
import com.calvotor.watch.R;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Shows avatars and chat pictures through xUtils' image loader. Avatars come from
 * ServerConfig.getAvatarSmallUrl(id) (lists) and getAvatarMiddleUrl(id) (files); a missing one
 * shows the default head.
 */
public class XImageLoader {

	/**
	 * userOptions and babyOptions differ only in their loading and failure drawable; all three
	 * stay null until initOptions runs.
	 */
	private static ImageOptions userOptions;
	private static ImageOptions babyOptions;
	private static ImageOptions imageOptions;

	public XImageLoader() {
		initOptions();
	}

	/**
	 * imageOptions is built last, so once it is non-null the other two are built as well and later
	 * calls return at once.
	 */
	private static synchronized void initOptions() {
		if (imageOptions != null) {
			return;
		}
		userOptions = new ImageOptions.Builder()
				.setLoadingDrawableId(R.drawable.head_default_user)
				.setFailureDrawableId(R.drawable.head_default_user)
				.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
				.build();
		babyOptions = new ImageOptions.Builder()
				.setLoadingDrawableId(R.drawable.head_default_yellow)
				.setFailureDrawableId(R.drawable.head_default_yellow)
				.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
				.build();
		imageOptions = new ImageOptions.Builder()
				.setLoadingDrawableId(R.drawable.image_default_transparent)
				.setFailureDrawableId(R.drawable.image_default_transparent)
				.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
				.build();
	}

	public static void displayUserAvatar(ImageView view, String id) {
		displayAvatar(view, id, R.drawable.head_default_user);
	}

	public static void displayBabyAvatar(ImageView view, String deviceId) {
		displayAvatar(view, deviceId, R.drawable.head_default_yellow);
	}

	/**
	 * defaultId also picks the options: head_default_user selects userOptions, and any other id
	 * selects babyOptions. A null view is ignored.
	 */
	private static void displayAvatar(ImageView view, String id, int defaultId) {
		if (view == null) {
			return;
		}
		if (StringUtil.isEmpty(id)) {
			view.setImageResource(defaultId);
			return;
		}
		// Only reached with a non-empty id, so the empty case never needs the options.
		initOptions();
		x.image().bind(view, ServerConfig.getAvatarSmallUrl(id),
				defaultId == R.drawable.head_default_user ? userOptions : babyOptions);
	}

	/**
	 * Fetches the avatar file of id (onCache first when a copy is kept).
	 */
	public static Callback.Cancelable loadAvatarFile(String id, Callback.CacheCallback<File> callback) {
		initOptions();
		// Always uses userOptions, whatever kind of id is passed.
		return x.image().loadFile(ServerConfig.getAvatarMiddleUrl(id), userOptions, callback);
	}

	public static void displayListImage(ImageView view, String url, Callback.CommonCallback<Drawable> callback) {
		initOptions();
		// A null callback falls back to the plain three-argument bind.
		if (callback == null) {
			x.image().bind(view, url, imageOptions);
		} else {
			x.image().bind(view, url, imageOptions, callback);
		}
	}

	public static ImageOptions getImageOptions() {
		initOptions();
		return imageOptions;
	}
}
