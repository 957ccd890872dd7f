// Stand-in for Google Maps (play-services-maps) CircleOptions: the served library needs the Google
// Play services app to draw a map, so a plain stand-in renderer replaces it.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    int strokeColor = 0xFF000000;
    int fillColor;
    float strokeWidth = 10f;

    public CircleOptions center(LatLng latLng) {
        center = latLng;
        return this;
    }

    /** Radius in metres. */
    public CircleOptions radius(double metres) {
        radius = metres;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }
}
