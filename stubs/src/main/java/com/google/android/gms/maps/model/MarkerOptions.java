// Stand-in for Google Maps (play-services-maps) MarkerOptions: the served library needs the Google
// Play services app to draw a map, so a plain stand-in renderer replaces it.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    String title;
    String snippet;
    float zIndex;
    boolean draggable;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }

    public MarkerOptions title(String text) {
        title = text;
        return this;
    }

    public MarkerOptions snippet(String text) {
        snippet = text;
        return this;
    }

    public MarkerOptions zIndex(float z) {
        zIndex = z;
        return this;
    }

    public MarkerOptions draggable(boolean value) {
        draggable = value;
        return this;
    }
}
