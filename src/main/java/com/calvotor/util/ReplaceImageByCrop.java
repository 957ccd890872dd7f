package com.calvotor.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Picture sources for avatars and chat images. Results come back to the activity with request
 * codes 1001 (album, picked uri in the result data), 1002 (camera, picture at in_uri) and 1003
 * (crop, picture at out_uri). in_uri and out_uri stay file uris, so getPath() gives the file;
 * other apps are handed content uris of the app's FileProvider.
 */
public class ReplaceImageByCrop {

    private static final String TAG = "ReplaceImageByCrop";
    private static final String AUTHORITY = "com.calvotor.watch.fileprovider";
    private static final int REQUEST_ALBUM = 1001;
    private static final int REQUEST_CAMERA = 1002;
    private static final int REQUEST_CROP = 1003;

    /** Where the camera writes its picture. */
    public static Uri in_uri;
    /** Where the crop writes its picture (or the picked uri, set by the caller). */
    public static Uri out_uri;

    /**
     * File uri of the avatar of id: .avatar/<id>.jpg.
     */
    public static Uri getAvatarUri(Context context, String id) {
        FileUtil.makeFolderWithName(context, Constant.AVATAR_FOLDER);
        return Uri.fromFile(new File(FileUtil.getFolderWithName(context, Constant.AVATAR_FOLDER) + id + Constant.HEAD_POSTFIX));
    }

    /**
     * File uri of a chat picture: chatImage/<name>.jpg.
     */
    public static Uri getChatImageUri(Context context, String name) {
        FileUtil.makeFolderWithName(context, Constant.CHAT_IMAGE_FOLDER);
        return Uri.fromFile(new File(FileUtil.getFolderWithName(context, Constant.CHAT_IMAGE_FOLDER) + name + Constant.IMAGE_POSTFIX));
    }

    /**
     * A uri another app may use: a file uri becomes the FileProvider's content uri.
     */
    private static Uri shareable(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return FileProvider.getUriForFile(context, AUTHORITY, new File(uri.getPath()));
        }
        return uri;
    }

    private static void start(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app for " + intent.getAction());
        }
    }

    /**
     * Crops in to a width x height square-ratio picture written to out (out_uri).
     */
    public static void startCrop(Activity activity, Uri in, int width, int height, Uri out) {
        out_uri = out;
        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri output = shareable(activity, out);
        intent.setDataAndType(shareable(activity, in), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", "JPEG");
        intent.setClipData(ClipData.newRawUri("output", output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(activity, intent, REQUEST_CROP);
    }

    public static class CallAlbum {
        /**
         * Picks a picture from the gallery.
         */
        public static void startForResult(Activity activity) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            start(activity, intent, REQUEST_ALBUM);
        }
    }

    public static class CallCamera {
        /**
         * Takes a picture into uri (kept in in_uri).
         */
        public static void startForResult(Activity activity, Uri uri) {
            in_uri = uri;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, shareable(activity, uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            start(activity, intent, REQUEST_CAMERA);
        }
    }
}
