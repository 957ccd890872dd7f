// Stand-in for the ML Kit code scanner (play-services-code-scanner): the real scanner runs inside
// the Google Play services app with the camera, neither of which is here. Options for the stand-in
// scanner; the callers set none.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
    private GmsBarcodeScannerOptions() {
    }

    public static class Builder {
        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
