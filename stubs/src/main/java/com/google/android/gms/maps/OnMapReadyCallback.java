// Stand-in for Google Maps (play-services-maps) OnMapReadyCallback: the served library needs the
// Google Play services app to draw a map, so a plain stand-in renderer replaces it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
