// Stand-in for Google Places autocomplete (com.google.android.gms.location.places.ui, not served):
// the builder's Intent opens the stand-in search screen (PlaceAutocompleteActivity), which looks
// places up on the stand-in server; getPlace reads the picked place from its result Intent's extras.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public final class PlaceAutocomplete {
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_OVERLAY = 2;
    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    public static final String EXTRA_NAME = "place_name";
    public static final String EXTRA_LAT = "place_lat";
    public static final String EXTRA_LNG = "place_lng";

    private PlaceAutocomplete() {
    }

    public static Place getPlace(Context context, Intent data) {
        LatLng latLng = null;
        if (data.hasExtra(EXTRA_LAT) && data.hasExtra(EXTRA_LNG)) {
            latLng = new LatLng(data.getDoubleExtra(EXTRA_LAT, 0), data.getDoubleExtra(EXTRA_LNG, 0));
        }
        return new Place(data.getStringExtra(EXTRA_NAME), latLng);
    }

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(activity, PlaceAutocompleteActivity.class);
        }
    }
}
