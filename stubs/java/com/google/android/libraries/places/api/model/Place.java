// Stand-in for the Google Places SDK (a Google server service that cannot be reached here): only the
// members the app calls. Autocomplete finds no predictions and fetching a place fails.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public abstract class Place {

    public enum Field {
        ID,
        NAME,
        LAT_LNG
    }

    public abstract LatLng getLatLng();
}
