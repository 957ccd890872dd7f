/*
 * Works out where the app's files go and manages them: getRoot picks the base directory,
 * getFolderWithName builds every folder path from it, and the other methods create folders, name,
 * copy, delete and save files there. Per-user login and bind-list text goes through
 * writeStringToFile and readUserFile, which can pass it through EncryptUtils. A file must be read
 * with the same decode flag it was written with, or its text comes back still encoded or fails to
 * decode.
 */
package com.calvotor.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's files live under <app external files dir>/SmartWatch/ (the internal files dir when
 * there is no external storage), one folder per kind: voice, chatImage, download, .avatar, and
 * user / bindDev for the per-user login and bind-list files.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";
    private static final String USER_FOLDER = "user";
    private static final String BIND_DEV_FOLDER = "bindDev";

    /**
     * If getExternalFilesDir returns null, files go under the internal files dir instead, so
     * anything written then is not found later once the external root is back.
     */
    private static File getRoot(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, Constant.AP_FOLDER);
    }

    /**
     * Path of the folder, ending with a separator so a file name can be appended.
     */
    public static String getFolderWithName(Context context, String name) {
        return new File(getRoot(context), name).getAbsolutePath() + File.separator;
    }

    public static boolean makeFolderWithName(Context context, String name) {
        File folder = new File(getRoot(context), name);
        // Checking isDirectory first makes an existing folder count as success, since mkdirs
        // returns false when there is nothing to create; a plain file with that name gives false.
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * The results are ignored, so a folder that could not be made shows up only when something is
     * written into it; the writers below create missing parent folders themselves.
     */
    public static void makeAllDirs(Context context) {
        makeFolderWithName(context, Constant.VOICE_FOLDER);
        makeFolderWithName(context, Constant.CHAT_IMAGE_FOLDER);
        makeFolderWithName(context, Constant.DOWNLOAD_FOLDER);
        makeFolderWithName(context, Constant.AVATAR_FOLDER);
        makeFolderWithName(context, USER_FOLDER);
        makeFolderWithName(context, BIND_DEV_FOLDER);
    }

    /**
     * Free external storage in KB, or -1 when no external storage is mounted.
     */
    public static long getFreeDiskSpace() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return -1;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The sizes are multiplied as longs, so large cards do not overflow, e.g. 1,000,000 free
        // blocks of 4096 bytes gives 4,096,000,000 bytes / 1024 = 4,000,000 KB. This measures the
        // shared external storage, not the folder getRoot returns.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024;
    }

    /**
     * userId_targetId_millis.amr
     */
    public static String createVoiceName(String userId, String targetId) {
        // The name is unique only per millisecond: two calls for the same pair within one
        // millisecond return the same name.
        return userId + "_" + targetId + "_" + System.currentTimeMillis() + Constant.VOICE_POSTFIX;
    }

    /**
     * userId_targetId_millis, with ".jpg" when withPostfix is set.
     */
    public static String createImageName(String userId, String targetId, boolean withPostfix) {
        String name = userId + "_" + targetId + "_" + System.currentTimeMillis();
        return withPostfix ? name + Constant.IMAGE_POSTFIX : name;
    }

    public static String getVoicePathWithName(Context context, String name) {
        return getFolderWithName(context, Constant.VOICE_FOLDER) + name;
    }

    public static boolean deleteFile(String path) {
        if (StringUtil.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // A missing file and a failed delete both return false.
        return file.exists() && file.delete();
    }

    /**
     * File path behind a file or MediaStore uri, or null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        // A file uri already holds the path; every other scheme is looked up through the DATA
        // column, and a provider without that column gives index -1 and so null.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] column = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, column, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int index = cursor.getColumnIndex(column[0]);
            if (index >= 0 && cursor.moveToFirst()) {
                return cursor.getString(index);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Copies src to dst; deleteSrc removes src afterwards, scan adds dst to the media store.
     */
    public static boolean copyFile(Context context, String src, String dst, boolean deleteSrc, boolean scan) {
        try {
            File dstFile = new File(dst);
            File parent = dstFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = new FileInputStream(src);
            OutputStream out;
            try {
                // The output is opened in its own try so that, if it fails, the input stream
                // already open is closed before the exception goes on; the finally below covers
                // only the copy loop.
                out = new FileOutputStream(dstFile);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The loop writes only the n bytes each read returned, since the last read usually
                // fills the buffer only partly.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            // The source is removed only after a complete copy, and a failed delete is not
            // reported.
            if (deleteSrc) {
                new File(src).delete();
            }
            if (scan) {
                // The scan is started without a callback, so true is returned before the media
                // store knows the file.
                MediaScannerConnection.scanFile(context, new String[]{dst}, null, null);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile: " + e.getMessage());
            return false;
        }
    }

    /**
     * Writes the bitmap as JPEG (PNG when the path ends in .png). recycle frees the bitmap
     * afterwards, scan adds the file to the media store. Returns Constant.SAVE_IMAGE_SUC or
     * SAVE_IMAGE_FAIL.
     */
    public static int saveBitmapToLocal(Context context, Bitmap bitmap, String filePath, boolean recycle, boolean scan) {
        if (bitmap == null || StringUtil.isEmpty(filePath)) {
            return Constant.SAVE_IMAGE_FAIL;
        }
        try {
            File file = new File(filePath);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Locale.US keeps the lower-casing the same on every device locale, so "photo.PNG"
            // also gives PNG.
            Bitmap.CompressFormat format = filePath.toLowerCase(Locale.US).endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            OutputStream out = new FileOutputStream(file);
            boolean ok;
            try {
                // The quality of 90 applies to JPEG; PNG is lossless and ignores it.
                ok = bitmap.compress(format, 90, out);
            } finally {
                out.close();
            }
            // The bitmap is recycled once the stream is closed, whether or not compress succeeded;
            // an IOException from opening or closing the file jumps to the catch and skips the
            // recycle.
            if (recycle) {
                bitmap.recycle();
            }
            if (!ok) {
                return Constant.SAVE_IMAGE_FAIL;
            }
            if (scan) {
                MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
            }
            return Constant.SAVE_IMAGE_SUC;
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapToLocal: " + e.getMessage());
            return Constant.SAVE_IMAGE_FAIL;
        }
    }

    /**
     * Saves into folder under name, or under "IMG_yyyyMMdd_HHmmss.jpg" when name is null.
     */
    public static int saveBitmapToLocal(Context context, Bitmap bitmap, String folder, String name, boolean scan) {
        if (name == null) {
            // The name only has seconds in it, so two unnamed saves into the same folder within
            // one second share a path. This overload never recycles the bitmap.
            name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + Constant.IMAGE_POSTFIX;
        }
        return saveBitmapToLocal(context, bitmap, new File(folder, name).getAbsolutePath(), false, scan);
    }

    /**
     * Reads the whole file as UTF-8; decode undoes the EncryptUtils encoding it was written with.
     */
    public static String readStringFromFile(File file, boolean decode) throws IOException {
        InputStream in = new FileInputStream(file);
        byte[] bytes;
        try {
            // The buffer is sized from the file length up front; a missing file has already thrown
            // FileNotFoundException from the line above, to the caller.
            bytes = new byte[(int) file.length()];
            int off = 0;
            // read may return fewer bytes than asked, so it is called until the buffer is full or
            // the stream ends.
            while (off < bytes.length) {
                int n = in.read(bytes, off, bytes.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
        } finally {
            in.close();
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Empty text is never decoded, as the writer never encodes empty text, so an empty file
        // reads back as "" with either flag. Reading with decode a file written without encode
        // makes decrypt throw IllegalArgumentException.
        return decode && text.length() > 0 ? EncryptUtils.decrypt(text) : text;
    }

    private static void writeStringToFile(File file, String text, boolean encode) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // A null text is written as an empty file.
        if (text == null) {
            text = "";
        }
        if (encode && text.length() > 0) {
            text = EncryptUtils.encrypt(text);
        }
        // FileOutputStream truncates an existing file, so the old content is replaced, not
        // appended to.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    public static String readUserInfoFile(Context context, String userId, boolean decode) throws IOException {
        return readUserFile(context, USER_FOLDER, userId, decode);
    }

    /**
     * The user's file in that folder; "" while no user id is stored (not yet logged in).
     */
    private static String readUserFile(Context context, String folder, String userId, boolean decode) throws IOException {
        // An empty id returns "" without touching the disk; a set id whose file does not exist
        // makes readStringFromFile throw FileNotFoundException.
        if (StringUtil.isEmpty(userId)) {
            return "";
        }
        return readStringFromFile(new File(getFolderWithName(context, folder) + userId), decode);
    }

    public static void writeUserInfoFile(Context context, String userId, String userInfo, boolean encode) throws IOException {
        // The file is named after the user id alone, so each user has one file, rewritten on every
        // call.
        writeStringToFile(new File(getFolderWithName(context, USER_FOLDER) + userId), userInfo, encode);
    }

    /**
     * Paths of every stored user info file.
     */
    public static List<String> getUserFileList(Context context) {
        List<String> list = new ArrayList<>();
        // listFiles returns null when the folder is missing or cannot be read, which gives an
        // empty list; subfolders are skipped.
        File[] files = new File(getFolderWithName(context, USER_FOLDER)).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    list.add(file.getAbsolutePath());
                }
            }
        }
        return list;
    }

    public static String readBindDevFile(Context context, String userId, boolean decode) throws IOException {
        return readUserFile(context, BIND_DEV_FOLDER, userId, decode);
    }

    public static void writeBindDevFile(Context context, String userId, String devices, boolean encode) throws IOException {
        // Same layout as the user info file, but in bindDev, so a user's info and bind list keep
        // separate files of the same name.
        writeStringToFile(new File(getFolderWithName(context, BIND_DEV_FOLDER) + userId), devices, encode);
    }
}
