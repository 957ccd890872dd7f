/*
 * Bound-service stub: onBind returns null, so no client can bind to it, and it defines no other
 * behaviour.
 */
package com.calvotor.watch;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class MyFirebaseInstanceService extends Service {

    private static final String TAG = "FirebaseInstanceService";


    private SWApplication swApplication;


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }
}
