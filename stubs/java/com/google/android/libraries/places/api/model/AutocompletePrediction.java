// Stand-in for the Google Places SDK (a Google server service that cannot be reached here): only the
// members the app calls. It asks the backend replacement (the app's places_api_url) for autocomplete
// predictions and place details.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public abstract class AutocompletePrediction {

    public abstract String getPlaceId();

    public abstract SpannableString getFullText(CharacterStyle matchStyle);
}
