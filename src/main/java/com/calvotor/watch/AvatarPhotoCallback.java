/*
 * Handles the two choices of the avatar photo dialog for a DeviceInfoActivity. An album pick
 * starts the album intent at once. A camera shot first checks the CAMERA permission; without it,
 * the code asks for camera and storage permission and stops there. With it, the code creates a
 * temp image file, wraps it in a content URI and starts the camera with that URI.
 */
package com.calvotor.watch;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.calvotor.dialog.MyDialogCallback;
import com.calvotor.dialog.TaskDialog;
import com.calvotor.util.ReplaceImageByCrop;

import java.io.File;
import java.io.IOException;

class AvatarPhotoCallback extends MyDialogCallback {
    final DeviceInfoActivity deviceActivity;

    /**
     * The activity reference gives access to its Activity instance, its file helper and its
     * permission request code.
     */
    AvatarPhotoCallback(DeviceInfoActivity deviceInfoActivity) {
        super();
        deviceActivity = deviceInfoActivity;
    }

    @Override
    public void takeAlbum() {
        ReplaceImageByCrop.CallAlbum.startForResult(deviceActivity.activity);
    }

    @Override
    public void takePhoto() {
        if (ContextCompat.checkSelfPermission(deviceActivity.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            // The camera is not started here; DeviceInfoActivity.onRequestPermissionsResult starts
            // it under PERMISSION_CAMERA once both permissions are granted.
            ActivityCompat.requestPermissions(deviceActivity.activity,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, DeviceInfoActivity.PERMISSION_CAMERA);
        } else {
            File file = null;
            try {
                file = deviceActivity.createImageFile("temp");
            } catch (IOException e) {
                // Returning here keeps a null file away from getUriForFile.
                TaskDialog.getInstance(deviceActivity.activity).startGapTips(R.string.avatar_create_error);
                return;
            }
            String packageName = deviceActivity.getApplicationContext().
                    getApplicationContext().getPackageName();
            // FileProvider.getUriForFile throws IllegalArgumentException if this authority is not
            // a configured provider or the file lies outside its paths.
            Uri uri = FileProvider.getUriForFile(deviceActivity.activity, "com.calvotor.watch.fileprovider", file);
            ReplaceImageByCrop.CallCamera.startForResult(deviceActivity.activity, uri);
        }
    }
}
