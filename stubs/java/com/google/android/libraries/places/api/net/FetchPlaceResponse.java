// Stand-in for the Google Places SDK (a Google server service that cannot be reached here): only the
// members the app calls. Autocomplete finds no predictions and fetching a place fails.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

public abstract class FetchPlaceResponse {

    public abstract Place getPlace();
}
