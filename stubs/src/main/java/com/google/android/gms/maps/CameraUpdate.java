// Stand-in for Google Maps (play-services-maps) CameraUpdate: the served library needs the Google
// Play services app to draw a map, so a plain stand-in renderer replaces it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

/** A camera move: turns the current camera position into the new one. */
public final class CameraUpdate {
    final UnaryOperator<CameraPosition> move;

    CameraUpdate(UnaryOperator<CameraPosition> move) {
        this.move = move;
    }
}
