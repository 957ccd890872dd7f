// Stand-in for the ML Kit code scanner (play-services-code-scanner): the real scanner runs inside
// the Google Play services app with the camera, neither of which is here.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public final class GmsBarcodeScanning {
    private GmsBarcodeScanning() {
    }

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner();
    }
}
