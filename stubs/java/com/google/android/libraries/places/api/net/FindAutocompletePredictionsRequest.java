// Stand-in for the Google Places SDK (a Google server service that cannot be reached here): only the
// members the app calls. It asks the backend replacement (the app's places_api_url) for autocomplete
// predictions and place details.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;

public final class FindAutocompletePredictionsRequest {

    private final RectangularBounds locationBias;
    private final String country;
    private final TypeFilter typeFilter;
    private final AutocompleteSessionToken sessionToken;
    private final String query;

    private FindAutocompletePredictionsRequest(Builder builder) {
        locationBias = builder.locationBias;
        country = builder.country;
        typeFilter = builder.typeFilter;
        sessionToken = builder.sessionToken;
        query = builder.query;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only the query and country can be read back; the library also exposes location bias, type
     * filter and session token.
     */
    public String getQuery() {
        return query;
    }

    public String getCountry() {
        return country;
    }

    public static final class Builder {

        private RectangularBounds locationBias;
        private String country;
        private TypeFilter typeFilter;
        private AutocompleteSessionToken sessionToken;
        private String query;

        public Builder setLocationBias(RectangularBounds locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setTypeFilter(TypeFilter typeFilter) {
            this.typeFilter = typeFilter;
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            this.sessionToken = sessionToken;
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
