// Stand-in for Google Maps (play-services-maps) StreetViewPanorama: the served library needs the
// Google Play services app and street imagery, so a plain stand-in keeps the position and shows it
// as text.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public final class StreetViewPanorama {
    private TextView view;
    private LatLng position;

    void attach(TextView textView) {
        view = textView;
        show();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
        show();
    }

    private void show() {
        if (view != null && position != null) {
            view.setText(String.format(Locale.US, "%.6f, %.6f", position.latitude, position.longitude));
        }
    }
}
