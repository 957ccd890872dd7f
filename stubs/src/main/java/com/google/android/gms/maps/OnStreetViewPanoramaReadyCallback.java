// Stand-in for Google Maps (play-services-maps) OnStreetViewPanoramaReadyCallback: the served
// library needs the Google Play services app, so a plain stand-in replaces it.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
