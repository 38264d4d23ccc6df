// Stand-in for the Google Places SDK (a Google server service that cannot be reached here): only the
// members the app calls. It asks the backend replacement (the app's places_api_url) for autocomplete
// predictions and place details.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FetchPlaceRequest {

    private final String placeId;
    private final List<Place.Field> placeFields;

    private FetchPlaceRequest(String placeId, List<Place.Field> placeFields) {
        this.placeId = placeId;
        this.placeFields = placeFields;
    }

    /**
     * Fields are kept but unreadable; the library's getPlaceFields returns them.
     */
    public static FetchPlaceRequest newInstance(String placeId, List<Place.Field> placeFields) {
        return new FetchPlaceRequest(placeId, placeFields);
    }

    public String getPlaceId() {
        return placeId;
    }
}
