// Stand-in for Google Maps (play-services-maps) Marker: the served library needs the Google Play
// services app to draw a map, so a plain stand-in renderer replaces it.
package com.google.android.gms.maps.model;

/** A marker kept by the stand-in GoogleMap; every change asks the map to redraw. */
public final class Marker {
    private final Runnable redraw;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;
    private String snippet;
    private final float zIndex;
    private float anchorU = 0.5f, anchorV = 1f;
    private boolean infoWindowShown;
    private boolean removed;

    public Marker(MarkerOptions options, Runnable redraw) {
        this.redraw = redraw;
        position = options.position;
        icon = options.icon;
        title = options.title;
        snippet = options.snippet;
        zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
        redraw.run();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor descriptor) {
        icon = descriptor;
        redraw.run();
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        redraw.run();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String text) {
        title = text;
        redraw.run();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String text) {
        snippet = text;
        redraw.run();
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        // Other markers keep their info windows open here, while the real map shows only one info
        // window at a time.
        infoWindowShown = true;
        redraw.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        redraw.run();
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        removed = true;
        redraw.run();
    }
}
