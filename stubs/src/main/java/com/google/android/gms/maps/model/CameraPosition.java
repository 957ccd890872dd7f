// Stand-in for Google Maps (play-services-maps) CameraPosition: the served library needs the
// Google Play services app to draw a map, so a plain stand-in renderer replaces it.
package com.google.android.gms.maps.model;

/** Where the camera looks: its target point and zoom level (tilt and bearing are kept, not drawn). */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
