// Stand-in for Google Maps (play-services-maps) CameraUpdateFactory: the served library needs the
// Google Play services app to draw a map, so a plain stand-in renderer replaces it.
package com.google.android.gms.maps;

import android.content.res.Resources;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(current -> position);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(current -> new CameraPosition(current.target, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(current -> new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    /** Centres the bounds and picks the largest zoom at which they fit in width x height less padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(current -> {
            double worldAtZoom0 = GoogleMap.TILE_SIZE * Resources.getSystem().getDisplayMetrics().density;
            double dx = GoogleMap.projectX(bounds.northeast.longitude) - GoogleMap.projectX(bounds.southwest.longitude);
            double dy = GoogleMap.projectY(bounds.southwest.latitude) - GoogleMap.projectY(bounds.northeast.latitude);
            double scale = Math.min((width - 2.0 * padding) / (dx * worldAtZoom0), (height - 2.0 * padding) / (dy * worldAtZoom0));
            double fit = Math.log(scale) / Math.log(2);
            float zoom = Double.isNaN(fit) ? current.zoom : (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, fit));
            return new CameraPosition(bounds.getCenter(), zoom, current.tilt, current.bearing);
        });
    }
}
