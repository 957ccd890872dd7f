// Stand-in for Google Maps (play-services-maps) Polyline: the served library needs the Google Play
// services app to draw a map, so a plain stand-in renderer replaces it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line through points kept by the stand-in GoogleMap; setPoints copies the list. */
public final class Polyline {
    private final Runnable redraw;
    private List<LatLng> points;
    private final float width;
    private final int color;
    private boolean visible = true;

    public Polyline(PolylineOptions options, Runnable redraw) {
        this.redraw = redraw;
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> newPoints) {
        points = new ArrayList<>(newPoints);
        redraw.run();
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
        redraw.run();
    }
}
