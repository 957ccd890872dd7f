// Stand-in for Google Maps (play-services-maps) Circle: the served library needs the Google Play
// services app to draw a map, so a plain stand-in renderer replaces it.
package com.google.android.gms.maps.model;

/** A circle of a radius in metres kept by the stand-in GoogleMap. */
public final class Circle {
    private final Runnable redraw;
    private LatLng center;
    private double radius;
    private final int strokeColor;
    private final int fillColor;
    private final float strokeWidth;
    private boolean visible = true;
    private boolean removed;

    public Circle(CircleOptions options, Runnable redraw) {
        this.redraw = redraw;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng latLng) {
        center = latLng;
        redraw.run();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double metres) {
        radius = metres;
        redraw.run();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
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
