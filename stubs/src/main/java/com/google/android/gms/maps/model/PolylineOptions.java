// Stand-in for Google Maps (play-services-maps) PolylineOptions: the served library needs the
// Google Play services app to draw a map, so a plain stand-in renderer replaces it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width = 10f;
    int color = 0xFF000000;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions width(float pixels) {
        width = pixels;
        return this;
    }

    public PolylineOptions color(int argb) {
        color = argb;
        return this;
    }
}
