// Stand-in for the Google Places SDK (a Google server service that cannot be reached here): only the
// members the app calls. It asks the backend replacement (the app's places_api_url) for autocomplete
// predictions and place details.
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
