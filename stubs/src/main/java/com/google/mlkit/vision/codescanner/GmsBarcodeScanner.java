// Stand-in for the ML Kit code scanner (play-services-code-scanner): the real scanner runs inside
// the Google Play services app with the camera, neither of which is here. This stand-in camera is an
// image file named by the setting (system property) "calvotor.scanner.image"; ZXing decodes the code
// in it. No image set, or no code found in it, ends the scan as cancelled (as when the user backs out
// of the camera); an image that cannot be read fails it with CODE_SCANNER_UNAVAILABLE.
package com.google.mlkit.vision.codescanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public class GmsBarcodeScanner {
    private static final String TAG = "GmsBarcodeScanner";
    public static final String IMAGE_SETTING = "calvotor.scanner.image";

    GmsBarcodeScanner() {
    }

    /**
     * The task comes back already finished (cancelled, failed or with its result) because all the
     * work runs on the calling thread, whereas ML Kit's task completes later, once its camera
     * screen closes.
     */
    public Task<Barcode> startScan() {
        CancellationTokenSource cancel = new CancellationTokenSource();
        TaskCompletionSource<Barcode> source = new TaskCompletionSource<>(cancel.getToken());
        String path = System.getProperty(IMAGE_SETTING, "");
        if (path.isEmpty() || !new File(path).isFile()) {
            Log.i(TAG, "no camera image set: scan cancelled");
            cancel.cancel();
            return source.getTask();
        }
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image == null) {
            source.setException(new MlKitException("Cannot read camera image " + path, MlKitException.CODE_SCANNER_UNAVAILABLE));
            return source.getTask();
        }
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
            source.setResult(new Barcode(new ZxingSource(result)));
        } catch (ReaderException e) {
            Log.i(TAG, "no code in camera image: scan cancelled");
            cancel.cancel();
        }
        return source.getTask();
    }

    /** A ZXing result seen as an ML Kit barcode. */
    private static final class ZxingSource implements BarcodeSource {
        private final Result result;

        ZxingSource(Result result) {
            this.result = result;
        }

        @Override
        public int getFormat() {
            switch (result.getBarcodeFormat()) {
                case QR_CODE: return Barcode.FORMAT_QR_CODE;
                case AZTEC: return Barcode.FORMAT_AZTEC;
                case CODABAR: return Barcode.FORMAT_CODABAR;
                case CODE_39: return Barcode.FORMAT_CODE_39;
                case CODE_93: return Barcode.FORMAT_CODE_93;
                case CODE_128: return Barcode.FORMAT_CODE_128;
                case DATA_MATRIX: return Barcode.FORMAT_DATA_MATRIX;
                case EAN_8: return Barcode.FORMAT_EAN_8;
                case EAN_13: return Barcode.FORMAT_EAN_13;
                case ITF: return Barcode.FORMAT_ITF;
                case PDF_417: return Barcode.FORMAT_PDF417;
                case UPC_A: return Barcode.FORMAT_UPC_A;
                case UPC_E: return Barcode.FORMAT_UPC_E;
                default: return Barcode.FORMAT_UNKNOWN;
            }
        }

        @Override
        public int getValueType() {
            String text = result.getText();
            return text.startsWith("http://") || text.startsWith("https://") ? Barcode.TYPE_URL : Barcode.TYPE_TEXT;
        }

        @Override
        public Rect getBoundingBox() {
            Point[] points = getCornerPoints();
            if (points.length == 0) {
                return null;
            }
            Rect box = new Rect(points[0].x, points[0].y, points[0].x, points[0].y);
            for (Point p : points) {
                box.union(p.x, p.y);
            }
            return box;
        }

        @Override
        public Point[] getCornerPoints() {
            ResultPoint[] found = result.getResultPoints() == null ? new ResultPoint[0] : result.getResultPoints();
            Point[] points = new Point[found.length];
            for (int i = 0; i < found.length; i++) {
                points[i] = new Point(Math.round(found[i].getX()), Math.round(found[i].getY()));
            }
            return points;
        }

        @Override
        public String getDisplayValue() {
            // Display and raw value are the same decoded text here, while ML Kit may give a
            // display value that differs from the raw one.
            return result.getText();
        }

        @Override
        public String getRawValue() {
            return result.getText();
        }

        @Override
        public byte[] getRawBytes() {
            return result.getRawBytes();
        }

        // The stand-in does not parse structured payloads.
        @Override
        public Barcode.CalendarEvent getCalendarEvent() {
            return null;
        }

        @Override
        public Barcode.ContactInfo getContactInfo() {
            return null;
        }

        @Override
        public Barcode.DriverLicense getDriverLicense() {
            return null;
        }

        @Override
        public Barcode.Email getEmail() {
            return null;
        }

        @Override
        public Barcode.GeoPoint getGeoPoint() {
            return null;
        }

        @Override
        public Barcode.Phone getPhone() {
            return null;
        }

        @Override
        public Barcode.Sms getSms() {
            return null;
        }

        @Override
        public Barcode.UrlBookmark getUrl() {
            return null;
        }

        @Override
        public Barcode.WiFi getWifi() {
            return null;
        }
    }
}
