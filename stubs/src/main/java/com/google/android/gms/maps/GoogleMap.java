// Stand-in for Google Maps (play-services-maps) GoogleMap: the served library needs the Google Play
// services app and never hands out a map here, so a plain stand-in renderer replaces it. It keeps
// its markers, circles, polylines and camera, draws them on a plain background projected around the
// camera target (Web Mercator, 256 dp world at zoom 0) and fires the click listeners.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    static final double TILE_SIZE = 256;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final double EARTH_CIRCUMFERENCE_M = 40075016.686;
    private static final int BACKGROUND = 0xFFE8E4DA;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable redraw;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int padLeft, padTop, padRight, padBottom;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GoogleMap(MapView view) {
        this.view = view;
        this.redraw = view::postInvalidate;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, redraw);
        circles.add(circle);
        redraw.run();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, redraw);
        polylines.add(polyline);
        redraw.run();
        return polyline;
    }

    /** Removes every marker, circle and polyline; the camera stays. */
    public void clear() {
        for (Marker m : markers) {
            m.remove();
        }
        for (Circle c : circles) {
            c.remove();
        }
        markers.clear();
        circles.clear();
        polylines.clear();
        redraw.run();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.move.apply(camera);
        camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)), next.tilt, next.bearing);
        redraw.run();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The stand-in does not animate: the camera jumps and the callback finishes at once. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setMapType(int type) {
        // Only recorded: draw always paints the same plain background, while the real map changes
        // its tiles by type.
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /** Recorded only: the stand-in has no location source to draw. */
    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked here, whereas the real call throws SecurityException
        // when neither location permission has been granted.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Called once the map view has a size; at once (posted) if it already has one. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            mainHandler.post(this::fireMapLoaded);
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padLeft = left;
        padTop = top;
        padRight = right;
        padBottom = bottom;
        redraw.run();
    }

    void fireMapLoaded() {
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    // ---- projection ----

    static double projectX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double projectY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double worldSize() {
        return TILE_SIZE * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    private float centerX() {
        return padLeft + (view.getWidth() - padLeft - padRight) / 2f;
    }

    private float centerY() {
        return padTop + (view.getHeight() - padTop - padBottom) / 2f;
    }

    float toScreenX(LatLng p) {
        return (float) (centerX() + (projectX(p.longitude) - projectX(camera.target.longitude)) * worldSize());
    }

    float toScreenY(LatLng p) {
        return (float) (centerY() + (projectY(p.latitude) - projectY(camera.target.latitude)) * worldSize());
    }

    LatLng fromScreen(float x, float y) {
        double wx = projectX(camera.target.longitude) + (x - centerX()) / worldSize();
        double wy = projectY(camera.target.latitude) + (y - centerY()) / worldSize();
        double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(lat, wx * 360.0 - 180.0);
    }

    private float metresToPixels(double metres, double latitude) {
        return (float) (metres / (EARTH_CIRCUMFERENCE_M * Math.cos(Math.toRadians(latitude))) * worldSize());
    }

    // ---- drawing and touch, called by MapView ----

    void draw(Canvas canvas) {
        float density = view.getResources().getDisplayMetrics().density;
        canvas.drawColor(BACKGROUND);
        // Circles are always painted under polylines here, whatever their order, while the real
        // map orders these shapes by z-index.
        for (Circle c : circles) {
            if (c.isRemoved() || !c.isVisible() || c.getCenter() == null) continue;
            float r = metresToPixels(c.getRadius(), c.getCenter().latitude);
            float x = toScreenX(c.getCenter()), y = toScreenY(c.getCenter());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.getFillColor());
            canvas.drawCircle(x, y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(c.getStrokeWidth());
            paint.setColor(c.getStrokeColor());
            canvas.drawCircle(x, y, r, paint);
        }
        for (Polyline line : polylines) {
            List<LatLng> points = line.getPoints();
            if (!line.isVisible() || points.size() < 2) continue;
            Path path = new Path();
            path.moveTo(toScreenX(points.get(0)), toScreenY(points.get(0)));
            for (int i = 1; i < points.size(); i++) {
                path.lineTo(toScreenX(points.get(i)), toScreenY(points.get(i)));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line.getWidth());
            paint.setColor(line.getColor());
            canvas.drawPath(path, paint);
        }
        for (Marker m : sortedMarkers()) {
            RectF box = markerBox(m, density);
            Bitmap icon = m.getIcon() == null ? null : m.getIcon().getBitmap(view.getContext());
            paint.setStyle(Paint.Style.FILL);
            if (icon != null) {
                canvas.drawBitmap(icon, null, box, paint);
            } else {
                paint.setColor(0xFFE53935);
                canvas.drawCircle(box.centerX(), box.centerY(), box.width() / 2, paint);
            }
            if (m.isInfoWindowShown() && m.getTitle() != null) {
                drawInfoWindow(canvas, m, box, density);
            }
        }
    }

    private void drawInfoWindow(Canvas canvas, Marker m, RectF box, float density) {
        paint.setTextSize(13 * density);
        String snippet = m.getSnippet() == null ? "" : m.getSnippet();
        float w = Math.max(paint.measureText(m.getTitle()), paint.measureText(snippet)) + 16 * density;
        float h = (snippet.isEmpty() ? 24 : 42) * density;
        RectF card = new RectF(box.centerX() - w / 2, box.top - h - 4 * density, box.centerX() + w / 2, box.top - 4 * density);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(card, 4 * density, 4 * density, paint);
        paint.setColor(0xFF212121);
        canvas.drawText(m.getTitle(), card.left + 8 * density, card.top + 17 * density, paint);
        if (!snippet.isEmpty()) {
            paint.setColor(0xFF616161);
            canvas.drawText(snippet, card.left + 8 * density, card.top + 35 * density, paint);
        }
    }

    private List<Marker> sortedMarkers() {
        List<Marker> list = new ArrayList<>();
        for (Marker m : markers) {
            if (!m.isRemoved() && m.getPosition() != null) list.add(m);
        }
        list.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        return list;
    }

    /** Where a marker is drawn: its icon's size, or a 16 dp dot, placed by its anchor. */
    private RectF markerBox(Marker m, float density) {
        Bitmap icon = m.getIcon() == null ? null : m.getIcon().getBitmap(view.getContext());
        float w = icon != null ? icon.getWidth() : 16 * density;
        float h = icon != null ? icon.getHeight() : 16 * density;
        float left = toScreenX(m.getPosition()) - w * m.getAnchorU();
        float top = toScreenY(m.getPosition()) - h * m.getAnchorV();
        return new RectF(left, top, left + w, top + h);
    }

    /** A tap on the topmost marker goes to the marker listener, any other tap to the map listener. */
    void onTap(float x, float y) {
        float density = view.getResources().getDisplayMetrics().density;
        List<Marker> list = sortedMarkers();
        for (int i = list.size() - 1; i >= 0; i--) {
            Marker m = list.get(i);
            if (markerBox(m, density).contains(x, y)) {
                // When no listener consumes the tap, only the info window opens; by default the
                // real map also moves the camera to the marker.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(m)) {
                    if (m.getTitle() != null) {
                        m.showInfoWindow();
                    }
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }
}
